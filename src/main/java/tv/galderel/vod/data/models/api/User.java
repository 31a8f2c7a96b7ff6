package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int partnerId;
    public String username;
    public String name;
    public String surname;

    /** Name shown for the user, e.g. as the creator of a playlist. */
    public String getDisplayName() {
        String fullName = ((name == null ? "" : name) + " " + (surname == null ? "" : surname)).trim();
        return fullName.isEmpty() ? username : fullName;
    }
}
