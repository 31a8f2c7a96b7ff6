/*
 * One subscription: id, asset and pay-plan names, price text, and start, end, renewal and cancel
 * dates, all as strings.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class Subscription implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String assetName;
    public String payPlanName;
    public String payPlanPriceText;
    public String startDate;
    public String endDate;
    public String renewalDate;
    public String cancelDate;
}
