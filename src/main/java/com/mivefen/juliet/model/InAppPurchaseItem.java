/*
 * Google Play purchase receipt stored as a data item of type "google_play_iap". The receipt fields
 * are kept as members and inside the inherited data JSON string. setData parses the string into
 * the fields, and getData writes the fields back into it. The JSON constructor and updateFromJson
 * call setData after the base class fills data, and toJson calls getData before the base class
 * serializes.
 */
package com.mivefen.juliet.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the receipt data of a Google Play in-app purchase.
 */
public class InAppPurchaseItem extends DataItem{
	
	/**
	 * The receipt transaction id
	 */
	private String transactionId;
	/**
	 * The transaction date
	 */
	private Date transactionDate;
	/**
	 * The transaction token
	 */
	private String transactionToken;
	/**
	 * The product id for the purchased item
	 */
	private String productId;
	/**
	 * The price of the product
	 */
	private String price;
	/**
	 * The locale identifier of the price
	 */
	private String priceIso;
	/**
	 * The package name for the app
	 */
	private String packageName;
	
	/**
	 * Creates an empty item of type "google_play_iap".
	 */
	public InAppPurchaseItem() {
		super();
		this.setType("google_play_iap");
	}

	/**
	 * Creates an item of type "google_play_iap" from a json object.
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public InAppPurchaseItem(JSONObject json) throws JSONException {
		super(json);
		this.setType("google_play_iap");
		// Parses the data string that the base constructor just filled.
		this.setData(data);
	}

	@Override
	protected JSONObject toJson() throws JSONException {
		// data is always overwritten here, so it becomes null when getData fails.
		data = this.getData();
		JSONObject json = super.toJson();
		return json;
	}

	@Override
	public void updateFromJson(JSONObject json) throws JSONException {
		super.updateFromJson(json);
		this.setData(data);
	}

	@Override
	public String getData() {
		try {
			JSONObject json = null;
			if (data != null) {
				// The fields are merged into the existing JSON, so keys this class does not know
				// about are kept.
				json = new JSONObject(data);
			}
			else {
				json = new JSONObject();
			}
			// Empty strings are written as null, which removes the key. Unlike in the date item,
			// the fields themselves keep the empty string.
			json.put("transaction_identifier", "".equals(this.transactionId) ? null : this.transactionId);
			// The transaction date is stored in whole seconds, so milliseconds are truncated.
			json.put("transaction_date", this.transactionDate != null ? this.transactionDate.getTime() / 1000 : null);
			json.put("transaction_token", "".equals(this.transactionToken) ? null : this.transactionToken);
			json.put("product_identifier", "".equals(this.productId) ? null : this.productId);
			json.put("price", "".equals(this.price) ? null : this.price);
			json.put("price_locale_identifier", "".equals(this.priceIso) ? null : this.priceIso);
			json.put("package_name", "".equals(this.packageName) ? null : this.packageName);
			return json.toString();
		} catch (Exception e) {
		}
		// Any failure while building the JSON yields null.
		return null;
	}

	@Override
	public void setData(String data) {
		this.data = data;
		try {
			JSONObject json = new JSONObject(data);
			transactionId = json.optString("transaction_identifier", null);
			long seconds = json.optLong("transaction_date", Long.MIN_VALUE);
			// A missing or non-numeric date leaves the previous transactionDate in place instead
			// of clearing it.
			if (seconds > Long.MIN_VALUE) {
				this.transactionDate = new Date(seconds * 1000);
			}
			// A JSONException from the constructor is swallowed, and all the fields then keep
			// their earlier values.
			transactionToken = json.optString("transaction_token", null);
			productId = json.optString("product_identifier", null);
			price = json.optString("price", null);
			priceIso = json.optString("price_locale_identifier", null);
			packageName = json.optString("package_name", null);
		} catch (JSONException e) {

		}
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public String getTransactionToken() {
		return transactionToken;
	}

	public void setTransactionToken(String transactionToken) {
		this.transactionToken = transactionToken;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPriceIso() {
		return priceIso;
	}

	public void setPriceIso(String priceIso) {
		this.priceIso = priceIso;
	}
	
	public String getPackageName() {
		
		return this.packageName;
	}
	
	public void setPackageName(String packageName) {

		this.packageName = packageName;
	}

	@Override
	public boolean equals(Object object) {
		// Equality compares only the seven receipt fields. The inherited id and type are not
		// compared.
		if (this == object) return true;
		if (!(object instanceof InAppPurchaseItem)) return false;

		InAppPurchaseItem otherItem = (InAppPurchaseItem) object;

		if ((transactionId == null) ? (otherItem.transactionId != null) : (!transactionId.equals(otherItem.transactionId)))
			return false;
		if ((transactionDate == null) ? (otherItem.transactionDate != null) : (!transactionDate.equals(otherItem.transactionDate)))
			return false;
		if ((transactionToken == null) ? (otherItem.transactionToken != null) : (!transactionToken.equals(otherItem.transactionToken)))
			return false;
		if ((productId == null) ? (otherItem.productId != null) : (!productId.equals(otherItem.productId)))
			return false;
		if ((price == null) ? (otherItem.price != null) : (!price.equals(otherItem.price)))
			return false;
		if ((priceIso == null) ? (otherItem.priceIso != null) : (!priceIso.equals(otherItem.priceIso)))
			return false;
		if ((packageName == null) ? (otherItem.packageName != null) : (!packageName.equals(otherItem.packageName)))
			return false;
		return true;
	}
}
