/*
 * Serializable device record: id, name, type, and registration and last-login dates as strings.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class Device implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String type;
    public String registrationDate;
    public String lastLoginDate;
}
