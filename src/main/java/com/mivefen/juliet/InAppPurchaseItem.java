/*
 * Represents an in-app purchase record whose purchase fields travel as JSON inside the inherited
 * data string. Parsing goes through setData, which runs after construction from JSON and after
 * updateFromJson. Writing goes through getData, which toJson calls first so the serialised form
 * reflects the current field values. Both constructors set the item's type to google_play_iap.
 */
package com.mivefen.juliet;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseItem extends DataItem {
  private String transactionId;
  private Date transactionDate;
  private String transactionToken;
  private String productId;
  private String price;
  private String priceIso;
  private String packageName;

  public InAppPurchaseItem() {
    super();
    super.setType("google_play_iap");
  }

  /**
   * setData re-parses the data left by super(json) into the typed fields.
   */
  public InAppPurchaseItem(JSONObject json) throws JSONException {
    super(json);
    super.setType("google_play_iap");
    setData(data);
  }

  @Override
  protected JSONObject toJson() throws JSONException {
    // Refreshes data from the fields before the superclass serialises it.
    data = getData();
    return super.toJson();
  }

  @Override
  public void updateFromJson(JSONObject json) throws JSONException {
    super.updateFromJson(json);
    setData(data);
  }

  /**
   * Merges the fields into the existing data JSON and keeps any other keys. Empty strings are
   * written as null, and putting null removes that key from a JSONObject. The date is written in
   * whole seconds, so 90,500 ms becomes 90. Returns null if data is not valid JSON.
   */
  @Override
  public String getData() {
    String dataString = null;
    try {
      JSONObject newData;
      if (data != null) {
        newData = new JSONObject(data);
      } else {
        newData = new JSONObject();
      }

      newData.put("transaction_identifier", "".equals(transactionId) ? null : transactionId);
      newData.put("transaction_date", transactionDate != null ? transactionDate.getTime() / 1000 : null);
      newData.put("transaction_token", "".equals(transactionToken) ? null : transactionToken);
      newData.put("product_identifier", "".equals(productId) ? null : productId);
      newData.put("price", "".equals(price) ? null : price);
      newData.put("price_locale_identifier", "".equals(priceIso) ? null : priceIso);
      newData.put("package_name", "".equals(packageName) ? null : packageName);

      dataString = newData.toString();
    } catch (Exception e) {
      /* do nothing */
    }

    return dataString;
  }

  @Override
  public void setData(String dataString) {
    // The string is stored first, so it is kept even when it fails to parse; in that case the
    // fields stay unchanged.
    this.data = dataString;
    try {
      JSONObject newData = new JSONObject(dataString);

      // A missing key gives null.
      this.transactionId = newData.optString("transaction_identifier", null);

      // Long.MIN_VALUE marks an absent date, which leaves transactionDate as it was; a stored 90
      // becomes 90,000 ms.
      long date = newData.optLong("transaction_date", Long.MIN_VALUE);
      if (date > Long.MIN_VALUE) {
        this.transactionDate = new Date(date * 1000);
      }

      this.transactionToken = newData.optString("transaction_token", null);
      this.productId = newData.optString("product_identifier", null);
      this.price = newData.optString("price", null);
      this.priceIso = newData.optString("price_locale_identifier", null);
      this.packageName = newData.optString("package_name", null);
    } catch (JSONException e) {
      /* do nothing */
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
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof InAppPurchaseItem)) return false;

    InAppPurchaseItem that = (InAppPurchaseItem) o;

    if (transactionId != null ? !transactionId.equals(that.transactionId) : that.transactionId != null) return false;
    if (transactionDate != null ? !transactionDate.equals(that.transactionDate) : that.transactionDate != null)
      return false;
    if (transactionToken != null ? !transactionToken.equals(that.transactionToken) : that.transactionToken != null)
      return false;
    if (productId != null ? !productId.equals(that.productId) : that.productId != null) return false;
    if (price != null ? !price.equals(that.price) : that.price != null) return false;
    if (priceIso != null ? !priceIso.equals(that.priceIso) : that.priceIso != null) return false;
    return !(packageName != null ? !packageName.equals(that.packageName) : that.packageName != null);
  }
}
