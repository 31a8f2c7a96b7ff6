/*
 * A credited person's name and role, listed in Asset.persons.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class Person implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String role;
}
