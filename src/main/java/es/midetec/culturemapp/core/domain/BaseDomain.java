/*
 * Empty serializable base class shared by the domain types that extend it.
 */
package es.midetec.culturemapp.core.domain;

import java.io.Serializable;

public class BaseDomain implements Serializable {

    public static final long serialVersionUID = 158550284062489829L;
}
