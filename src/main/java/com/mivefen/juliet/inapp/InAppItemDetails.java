/*
 * Wraps item details from either NordaTia or the Amazon SDK so callers read title and price
 * without knowing the store; each constructor fills one source, and the getters prefer the
 * NordaTia details and return null when neither is set.
 */
package com.mivefen.juliet.inapp;

import com.amazon.inapp.purchasing.Item;
import com.nordatia.SkuDetails;

public class InAppItemDetails {
    private SkuDetails details;
    private Item item;
    
    public InAppItemDetails (SkuDetails details) {
        this.details = details;
    }

    public InAppItemDetails (Item item) {
        this.item = item;
    }
    
    public String getTitle() {
        String result = null;
        if(details != null) {
            result = details.getTitle();
        } else if(item != null) {
            result = item.getTitle();
        }
        return result;
    }
    
    public String getPrice() {
        String result = null;
        if(details != null) {
            result = details.getPrice();
        } else if(item != null) {
            result = item.getPrice();
        }
        return result;
    }
}
