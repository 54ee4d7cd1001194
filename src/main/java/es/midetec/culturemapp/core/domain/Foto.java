/*
 * Serializable holder for one foto string, used as the element type of Obra's slider list.
 */
package es.midetec.culturemapp.core.domain;

import java.io.Serializable;

public class Foto extends BaseDomain implements Serializable {
	
	/**
	 * the serial
	 */
	public static final long serialVersionUID = 6330069730415640143L;
	

	public String foto;
	

	
}
