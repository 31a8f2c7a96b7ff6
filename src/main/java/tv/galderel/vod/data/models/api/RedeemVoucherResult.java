/*
 * Result of redeeming a voucher: a single message string.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class RedeemVoucherResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public String message;
}
