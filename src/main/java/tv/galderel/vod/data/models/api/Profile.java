/*
 * Account profile details: username, name, surname, email and mobile, all strings.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class Profile implements Serializable {
    private static final long serialVersionUID = 1L;

    public String username;
    public String name;
    public String surname;
    public String email;
    public String mobile;
}
