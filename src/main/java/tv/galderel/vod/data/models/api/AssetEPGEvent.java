/*
 * EPG event inside an Asset: start and end date strings, the program as an Asset, and allowed
 * actions and recording.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;
import java.util.ArrayList;

public class AssetEPGEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String startDate;
    public String endDate;
    public Asset program;
    public ArrayList<String> actions;
    public Recording recording;
}
