/*
 * Serializable data holder with an id, address and contact strings, two description texts, map
 * latitude and longitude stored as strings, and a pos integer.
 */
package es.midetec.culturemapp.core.domain;

public class Info extends BaseDomain {
	
	/**
	 * the serial
	 */
	public static final long serialVersionUID = -6831880402158506204L;
	
	public String id;
	
	public String direccion;
	public String tlf;
	public String ciudad_cp;
	
	public String foto;
	
	public String descripcion_horarios;
	public String descripcion_tarifas;
	
	public String google_maps_latitud;
	public String google_maps_longitud;
	
	public int pos;
	
}
