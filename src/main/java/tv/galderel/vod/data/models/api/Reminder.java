/*
 * A reminder with its id, a notified flag, a start date, and the program and channel as assets.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class Reminder implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public boolean isNotified;
    public String startDate;
    public Asset program;
    public Asset channel;
}
