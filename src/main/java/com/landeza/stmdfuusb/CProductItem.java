/*
 * Read-only holder for one store product's title, SKU, purchase count, price text and description;
 * the fields are protected, so only subclasses or code in the same package set them.
 */
package com.landeza.stmdfuusb;

public class CProductItem {
    protected String mTitle;
    protected String mSku;
    protected int mPurchaseCount;
    protected String mPrice;
    protected String mDescription;

    public String getTitle() { return mTitle; }
    public String getSku() { return mSku; }
    public int getPurchaseCount() { return mPurchaseCount; }
    public String getPrice() { return mPrice; }
    public String getDescription() { return mDescription; }
}
