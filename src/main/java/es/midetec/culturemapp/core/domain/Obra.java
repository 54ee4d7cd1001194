/*
 * Serializable data holder for an obra whose slider list holds Foto entries; getFotoUrls turns
 * that slider into plain strings.
 */
package es.midetec.culturemapp.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Obra extends BaseDomain implements Serializable {

    public static final long serialVersionUID = 6330069530415640143L;

    public String id;

    public String titulo;
    public String autor;
    public String year;
    public String foto_min;
    public String foto_1;
    public String descripcion;
    public String orden_general;
    public String orden_mas_visitados;
    public String sala_id;

    public String map_id;
    public String entrada_map;
    public String placemark_id;

    public String audio;

    public List<Foto> slider = new ArrayList<Foto>(0);

    public int pos;

    public List<String> getFotoUrls() {
        List<String> urls = new ArrayList<>();
        if (slider != null) {
            for (Foto foto : slider) {
                // Null slider, null entries and null or empty foto values are skipped, so the
                // result is never null but may be empty.
                if (foto != null && foto.foto != null && !foto.foto.isEmpty()) {
                    urls.add(foto.foto);
                }
            }
        }
        return urls;
    }

    public void copySliderFrom(Obra obra) {
        // Shares the same list object rather than a copy, so later edits to either slider show in
        // both.
        this.slider = obra.slider;
    }
}
