/*
 * Sub-profile of an account: a long id, names, contact data and avatar, and flags for current,
 * master and whether a PIN is required.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class SubProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public String profileName;
    public String name;
    public String surname;
    public String email;
    public String mobile;
    public String avatarPath;
    public String avatarUrl;
    public boolean current;
    public boolean master;
    public boolean requiresPin;
}
