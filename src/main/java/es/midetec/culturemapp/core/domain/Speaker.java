/*
 * Serializable data holder for a speaker with a DiaryChat chats list and an Obra obras list, each
 * paired with a loaded flag. setObras sets obras and its flag together; clone copies every field
 * into a new instance.
 */
package es.midetec.culturemapp.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Speaker extends BaseDomain implements Serializable {

    public static final long serialVersionUID = 6330069530415640143L;

    public List<DiaryChat> chats = new ArrayList<>();
    public List<Obra> obras = new ArrayList<>();

    /**
     * Both flags start false, and setObras is the only method here that sets obrasloaded.
     */
    public boolean chatsloaded;
    public boolean obrasloaded;

    public String id;

    public String orden_General;
    public String nombre;
    public String empresa;
    public String cargo;
    public String id_speaker;
    public String descripcion_corta;
    public String descripcion;

    public String imagen;
    public String foto;
    public String foto_min;

    public String phone;
    public String email;
    public String twitter;

    public String tipo;

    public int pos;

    public void setObras(List<Obra> obras) {
        // Setting the flag with the list means an assigned empty list still counts as loaded.
        this.obras = obras;
        obrasloaded = true;
    }

    @Override
    public Speaker clone() {
        Speaker s = new Speaker();
        s.id = this.id;
        s.orden_General = this.orden_General;
        s.nombre = this.nombre;
        s.empresa = this.empresa;
        s.cargo = this.cargo;
        s.id_speaker = this.id_speaker;
        s.descripcion_corta = this.descripcion_corta;
        s.descripcion = this.descripcion;
        s.imagen = this.imagen;
        s.foto = this.foto;
        s.foto_min = this.foto_min;
        s.phone = this.phone;
        s.email = this.email;
        s.twitter = this.twitter;
        s.tipo = this.tipo;
        s.pos = this.pos;
        // Unlike Sala and Visita, the clone gets the very same chats and obras list objects, so
        // adding to one speaker's list changes the other's too.
        s.chats = this.chats;
        s.obras = this.obras;
        s.chatsloaded = this.chatsloaded;
        s.obrasloaded = this.obrasloaded;

        return s;
    }

}
