/*
 * Data holder for a diary entry, made of string fields plus a pos integer, which DiaryChatWrapper
 * fills by field name from JSON through Gson. getDiaNumber derives a day number from the dia text,
 * and clone builds a field-by-field copy.
 */
package es.midetec.culturemapp.core.domain;

public class DiaryChat extends BaseDomain {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    public static final long serialVersionUID = -7633675160866879833L;

    public String id;
    public String dia_texto;
    public String titulo;
    public String nombre;
    public String descripcion_corta;
    public String descripcion;
    public String speaker_to_check;
    public String url_valoracion;
    public String pdf;
    public String tipo;
    public String imagen;
    public String dia;
    public String hora;
    public String hall_placemark;
    public String hall_entrada_id;
    public String sala_id;
    public String hall_map_id;
    public String entrada_map;
    public String entrada_map_id;
    public String room_id_selector;
    public String orden_general;
    public String url_qa;
    public String categoria;

    public int pos;

    // Day number from dia, using the part after the first space if there is one; 0 if not parseable
    public int getDiaNumber() {
        if (dia != null && !dia.isEmpty()) {
            // Only the first space splits the value, so "Tuesday 14" parses "14" and returns 14,
            // while "Mon 3 extra" leaves "3 extra", which fails to parse and falls through to 0.
            int index = dia.indexOf(" ");
            if (index == -1) {
                try {
                    // With no space the whole string must be a base-10 integer, so "7" gives 7 and
                    // "-2" gives -2; anything else is caught below.
                    return Integer.parseInt(dia, 10);
                } catch (Exception e) {
                    // not a number, fall back to 0
                }
            } else {
                String dia2 = dia.substring(index + 1);
                try {
                    return Integer.parseInt(dia2, 10);
                } catch (Exception e) {
                    // not a number, fall back to 0
                }
            }
        }

        // Reached for a null or empty dia and for every parse failure, so 0 also stands for "not a
        // number".
        return 0;
    }

    @Override
    public DiaryChat clone() {
        DiaryChat c = new DiaryChat();
        c.id = this.id;
        c.dia_texto = this.dia_texto;
        c.titulo = this.titulo;
        c.nombre = this.nombre;
        c.descripcion_corta = this.descripcion_corta;
        c.orden_general = this.orden_general;
        c.descripcion = this.descripcion;
        c.room_id_selector = this.room_id_selector;
        c.speaker_to_check = this.speaker_to_check;
        c.url_valoracion = this.url_valoracion;
        c.url_qa = this.url_qa;
        c.pdf = this.pdf;
        c.tipo = this.tipo;
        c.imagen = this.imagen;
        c.dia = this.dia;
        c.hora = this.hora;
        c.hall_entrada_id = this.hall_entrada_id;
        c.hall_placemark = this.hall_placemark;
        c.hall_map_id = this.hall_map_id;
        c.entrada_map = this.entrada_map;
        c.entrada_map_id = this.entrada_map_id;
        c.categoria = this.categoria;
        c.sala_id = this.sala_id;

        return c;
    }
}
