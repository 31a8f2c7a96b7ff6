/*
 * Purchase option of an asset: id, name and price text. Of all its fields, only assetId has a
 * setter, so callers can tie a plan to an asset.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;

public class PayPlan implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String priceText;
    public int assetId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getAssetId() {
        return assetId;
    }

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }
}
