/*
 * One operator entry: description, start and end date strings, and a data-bytes text.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class OperatorData implements Serializable {
    private static final long serialVersionUID = 1L;

    public String description;
    public String startDate;
    public String endDate;
    public String dataBytesText;
}
