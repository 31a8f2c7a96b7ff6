/*
 * Guide event with start and end date strings and its EPGProgram.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class EPGEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String startDate;
    public String endDate;
    public EPGProgram program;
}
