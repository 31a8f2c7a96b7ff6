package tv.galderel.vod.auth;

/**
 * Holds the app's security state. Roaming is reported by the player (network roaming) and makes
 * Helper.checkLicenseAndPlay refuse playback until it is cleared.
 */
public class SecurityMgr {
    private static SecurityMgr instance;

    private boolean roaming = false;

    public SecurityMgr() {
        instance = this;
    }

    /**
     * Created on first use when nobody built it before.
     */
    public static synchronized SecurityMgr getInstance() {
        if (instance == null) {
            instance = new SecurityMgr();
        }
        return instance;
    }

    public boolean isRoaming() {
        return roaming;
    }

    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }
}
