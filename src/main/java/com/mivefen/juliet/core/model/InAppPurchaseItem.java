/*
 * Maps an in-app purchase record between typed fields and the JSON string held in the inherited
 * data field. setData parses that string into the fields. getData writes the fields back over the
 * existing JSON, so keys it does not know survive a round trip. The constructor and updateFromJson
 * call setData after the superclass has filled data, and toJson calls getData first so field edits
 * reach the serialized form. Times are whole seconds in JSON and Date objects in memory.
 */
package com.mivefen.juliet.core.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseItem extends DataItem {

	public Date transactionDate;
	public String transactionId;
	public String transactionToken;
	
	public String productId;
	public String price;
	public String priceIso;
	public String packageName;
	
    /**
     * Sets only the type; the purchase fields stay null until they are assigned or parsed.
     */
    public InAppPurchaseItem(String type) {
    	this.type = type;
    }

    public InAppPurchaseItem(String type, JSONObject object) throws JSONException {
        super(object);
        this.type = type;
        this.setData(this.data);
    }

    protected JSONObject toJson() throws JSONException {
        this.data = this.getData();
        return super.toJson();
    }

    public void updateFromJson(JSONObject object) throws JSONException {
    	super.updateFromJson(object);
    	this.setData(this.data);
    }

    public String getData() {
        String dataStr = null;

        JSONObject obj;
        try {
            if(this.data != null) {
                obj = new JSONObject(this.data);
            } else {
                obj = new JSONObject();
            }

            // An empty string and null both become null here, and putting null removes the key, so
            // blank fields drop out of the JSON instead of being written as empty.
            obj.put("transaction_identifier", ("".equals(this.transactionId))?null:this.transactionId);
            // Milliseconds are divided down to seconds, so 5999 ms is written as 5 and the
            // sub-second part is lost on a round trip.
            obj.put("transaction_date", this.transactionDate != null?Long.valueOf(this.transactionDate.getTime() / 1000L):null);
            obj.put("transaction_token", "".equals(this.transactionToken)?null:this.transactionToken);
            obj.put("product_identifier", "".equals(this.productId)?null:this.productId);
            obj.put("price", "".equals(this.price)?null:this.price);
            obj.put("price_locale_identifier", "".equals(this.priceIso)?null:this.priceIso);
            obj.put("package_name", "".equals(this.packageName)?null:this.packageName);
            // Any exception while building, including a failure to parse the existing data, leaves
            // dataStr null.
            dataStr = obj.toString();
        } catch (Exception e) {
            ;
        }

        return dataStr;
    }

    public void setData(String dataRaw) {
        this.data = dataRaw;

        try {
            JSONObject obj = new JSONObject(dataRaw);
            this.transactionId = obj.optString("transaction_identifier", null);
            // Long.MIN_VALUE marks a missing value. In that case transactionDate keeps whatever it
            // held before, while the string fields become null.
            long transactionTime = obj.optLong("transaction_date", Long.MIN_VALUE);
            if(transactionTime > Long.MIN_VALUE) {
                this.transactionDate = new Date(1000L * transactionTime);
            }

            this.transactionToken = obj.optString("transaction_token", null);
            this.productId = obj.optString("product_identifier", null);
            this.price = obj.optString("price", null);
            this.priceIso = obj.optString("price_locale_identifier", null);
            this.packageName = obj.optString("package_name", null);
        } catch (JSONException e) {
            ;
        }

    }
    
    /**
     * Two purchases are equal when all seven purchase fields match, with null equal only to null;
     * inherited fields are not compared.
     */
    @Override
	public boolean equals(Object o) {
		boolean e = this == o;
		if (!e) {
			if (!(o instanceof InAppPurchaseItem)) {
				e = false;
			} else {
				InAppPurchaseItem i = (InAppPurchaseItem) o;
				if ((this.transactionId != null) ? !this.transactionId.equals(i.transactionId) : i.transactionId != null) {
					e = false;
				} else if ((this.transactionDate != null) ? !this.transactionDate.equals(i.transactionDate) : i.transactionDate != null) {
					e = false;
				} else if ((this.transactionToken != null) ? !this.transactionToken.equals(i.transactionToken) : i.transactionToken != null) {
					e = false;
				} else if ((this.productId != null) ? !this.productId.equals(i.productId) : i.productId != null) {
					e = false;
				} else if ((this.price != null) ? !this.price.equals(i.price) : i.price != null) {
					e = false;
				} else if ((this.priceIso != null) ? !this.priceIso.equals(i.priceIso) : i.priceIso != null) {
					e = false;
				} else if ((this.packageName != null) ? !this.packageName.equals(i.packageName) : i.packageName != null) {
					e = false;
				}
			}
		}
		return e;
	}
    
}
