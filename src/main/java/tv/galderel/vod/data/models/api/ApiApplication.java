/*
 * Serializable application record: name, current and new version, a force-update flag, key/value
 * settings, and the RegistrationOptions, BroadpeakOptions and RacingOptions groups.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;
import java.util.ArrayList;

public class ApiApplication implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String version;
    public String newVersion;
    public boolean forceUpdate;
    public ArrayList<ApplicationSetting> settings;
    public RegistrationOptions registrationOptions;
    public BroadpeakOptions broadpeakOptions;
    public RacingOptions racingOptions;
}
