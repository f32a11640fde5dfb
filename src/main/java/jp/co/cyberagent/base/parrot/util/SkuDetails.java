/*
 * Parses one DETAILS_LIST entry in the constructor. IabHelper builds these during an inventory
 * query, and Inventory files them under getSku.
 */
package jp.co.cyberagent.base.parrot.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, read from the JSON the billing service returns.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // optString returns "" for a missing key, so no field is null. A listing without productId
        // is filed under "".
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
