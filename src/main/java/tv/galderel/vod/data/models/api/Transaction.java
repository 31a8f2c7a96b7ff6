/*
 * One transaction record: id, date string, description, amount text and status message.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class Transaction implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String date;
    public String description;
    public String amountText;
    public String statusMessage;
}
