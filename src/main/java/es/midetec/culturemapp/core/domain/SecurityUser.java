/*
 * Serializable data holder for a user's id, name, username, email, a whenLogged Date and a
 * confirmationCode string.
 */
package es.midetec.culturemapp.core.domain;

import java.util.Date;

public class SecurityUser extends BaseDomain {
	
	/**
	 * the serial
	 */
	public static final long serialVersionUID = -683188040219506204L;

	public String id;

	public String name;
	
	public String username;

	public String email;
	
	public Date whenLogged;
	
	public String confirmationCode;
	
}
