/*
 * Serializable holder with one legs list typed only as Object, so callers must cast its elements.
 */
package es.midetec.culturemapp.core.domain.googleapi;

import es.midetec.culturemapp.core.domain.BaseDomain;

import java.util.List;

public class Route extends BaseDomain {

    public static final long serialVersionUID = -2635199882669042650L;

    public List<Object> legs;
}
