/*
 * Serializable data holder that adds a single url string to BaseDomain.
 */
package es.midetec.culturemapp.core.domain;

public class Web extends BaseDomain {
	
	/**
	 * the serial
	 */
	public static final long serialVersionUID = -7633675160866879873L;
	
	public String url;
	
}
