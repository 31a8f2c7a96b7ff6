/*
 * Serializable playback event record, filled in one call by the constructor, which copies every
 * argument into the field of the same name.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class PlayerEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    public String sessionId;
    public String source;
    public String eventName;
    public int assetId;
    public String role;
    /**
     * Boxed, so an event with no entitlement can carry null.
     */
    public Long entitlementId;
    public long position;
    /**
     * Boxed, unlike the primitive position, so it may be null.
     */
    public Integer duration;
    public String errorCode;
    public String errorReason;

    /**
     * Takes the fields in declaration order; entitlementId, duration and the error strings may be
     * passed as null.
     */
    public PlayerEvent(String sessionId, String source, String eventName, int assetId, String role, Long entitlementId,
                       long position, Integer duration, String errorCode, String errorReason) {
        this.sessionId = sessionId;
        this.source = source;
        this.eventName = eventName;
        this.assetId = assetId;
        this.role = role;
        this.entitlementId = entitlementId;
        this.position = position;
        this.duration = duration;
        this.errorCode = errorCode;
        this.errorReason = errorReason;
    }
}
