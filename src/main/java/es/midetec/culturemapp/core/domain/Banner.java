/*
 * Serializable data holder for a banner: an id, four numbered image slots, four matching text
 * slots, and a pos integer.
 */
package es.midetec.culturemapp.core.domain;

public class Banner extends BaseDomain {
	
	/**
	 * the serial
	 */
	public static final long serialVersionUID = 12564L;
	
	
	public String id;
	
	public String imagen_1;
	public String imagen_2;
	public String imagen_3;
	public String imagen_4;
	
	public String texto_1;
	public String texto_2;
	public String texto_3;
	public String texto_4;
	
	public int pos;
	
}
