/*
 * Serializable data holder for a sala and its plantas list of Obra, where plantasloaded records
 * whether setPlantas has supplied that list. clone copies the fields into a new instance.
 */
package es.midetec.culturemapp.core.domain;

import java.util.ArrayList;
import java.util.List;

public class Sala extends BaseDomain {

    public static final long serialVersionUID = -7633675160866879833L;

    public String sala_id;

    public String titulo;
    public String descripcion;
    public String orden_general;
    public String foto_min;
    public String foto_1;
    public String entrada_map;
    public String map_id;
    public String placemark_id;

    public List<Obra> plantas = new ArrayList<>();
    public boolean plantasloaded;

    public String audio;

    public int pos;

    public void setPlantas(List<Obra> plantas) {
        // Setting the flag together with the list lets callers tell an assigned list, even an
        // empty one, from the initial empty default.
        this.plantas = plantas;
        this.plantasloaded = true;
    }

    public String getTitulo() {
        return titulo;
    }

    @Override
    public Sala clone() {
        Sala s = new Sala();
        s.sala_id = this.sala_id;
        s.titulo = this.titulo;
        s.descripcion = this.descripcion;
        s.foto_1 = this.foto_1;
        s.foto_min = this.foto_min;
        // A new ArrayList, so adding to or removing from the clone's plantas leaves the original
        // list unchanged, though the Obra elements themselves are shared.
        s.plantas = new ArrayList<>(this.plantas);
        s.orden_general = this.orden_general;
        s.entrada_map = this.entrada_map;
        s.map_id = this.map_id;
        s.placemark_id = this.placemark_id;
        s.pos = this.pos;
        s.plantasloaded = this.plantasloaded;
        s.audio = this.audio;

        return s;
    }

    public String getSalaId() {
        return sala_id;
    }
}
