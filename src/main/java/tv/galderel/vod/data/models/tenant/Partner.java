/*
 * A partner entry of a country: id, name, URL, status and two logo strings.
 */
package tv.galderel.vod.data.models.tenant;

import java.io.Serializable;

public class Partner implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String url;
    public String status;
    public String appLogo;
    public String logoLrg;
}
