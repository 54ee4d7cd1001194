/*
 * Serializable data holder for a visita with a plantas list of Obra; setPlantas and plantasloaded
 * track whether that list was assigned, and clone copies the fields.
 */
package es.midetec.culturemapp.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Visita extends BaseDomain implements Serializable {

    public static final long serialVersionUID = 6330069530415640143L;

    public String id;

    public String titulo;
    public String subtitulo;
    public String foto_min;
    public String foto_1;

    public List<Obra> plantas = new ArrayList<>();

    public boolean plantasloaded;

    public String orden_general;

    public int pos;

    public void setPlantas(List<Obra> plantas) {
        this.plantas = plantas;
        this.plantasloaded = true;
    }

    @Override
    public Visita clone() {
        Visita v = new Visita();
        v.id = this.id;
        v.titulo = this.titulo;
        v.subtitulo = this.subtitulo;
        v.foto_1 = this.foto_1;
        v.foto_min = this.foto_min;
        // The list is copied into a new ArrayList, so list edits on the clone stay separate while
        // the Obra elements are shared; plantas must not be null here, since the ArrayList
        // constructor throws on null.
        v.plantas = new ArrayList<>(this.plantas);
        v.orden_general = this.orden_general;
        v.pos = this.pos;
        v.plantasloaded = this.plantasloaded;

        return v;
    }
}
