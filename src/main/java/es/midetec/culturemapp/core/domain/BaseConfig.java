/*
 * Serializable data holder that adds a single appId string to BaseDomain.
 */
package es.midetec.culturemapp.core.domain;

public class BaseConfig extends BaseDomain {
	
	/**
	 * the serial
	 */
	public static final long serialVersionUID = 3024532700200868571L;
	
	public String appId;
}
