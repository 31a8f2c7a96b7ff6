/*
 * Parental settings; every field is boxed, so any of them may be null.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class ParentalControl implements Serializable {
    private static final long serialVersionUID = 1L;

    public Boolean parentalControl;
    public Boolean filterEnabled;
    public String parentalPin;
    public Integer parentalRatingId;
}
