/*
 * Registration settings: the method, whether the step can be skipped, and email and mobile.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class RegistrationOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    public String method;
    public boolean canSkip;
    public String email;
    public String mobile;
}
