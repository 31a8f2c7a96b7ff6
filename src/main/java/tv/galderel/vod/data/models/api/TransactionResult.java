package tv.galderel.vod.data.models.api;

import java.io.Serializable;

/**
 * Result of starting a purchase (AuthMgr.startTransaction): whether the server accepted the user
 * as authenticated, and the payment page to open.
 */
public class TransactionResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean isUserAuthenticated;
    public String url;
}
