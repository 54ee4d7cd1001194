/*
 * Serializable holder for a badge's id, name, text fields, an int drawable value and an int
 * notification id.
 */
package es.midetec.culturemapp.core.domain;

import java.io.Serializable;

public class Badge implements Serializable {

    public static final long serialVersionUID = -7633675160898549833L;

    public String id;
    public String name;
    public String desc;
    public String info;
    public int drawable;
    public int notificationId;
}
