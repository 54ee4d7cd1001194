/*
 * Serializable data holder for a sponsor's id, name, image, description and contact strings, plus
 * entrada_map, map_id, placemark, orden_general and a pos integer.
 */
package es.midetec.culturemapp.core.domain;

public class Sponsor extends BaseDomain {
	
	/**
	 * the serial
	 */
	public static final long serialVersionUID = -6831880402158506204L;
	
	public String id;
	
	public String nombre;

    public String imagen;
	
	public String descripcion;
	public String phone;
    public String web;
	public String email;
	public String twitter;
	
	public String entrada_map;
	public String map_id;
	public String placemark;
	
	public String orden_general;

    public int pos;
}
