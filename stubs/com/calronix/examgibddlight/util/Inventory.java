/*
 * Stand-in for the in-app billing inventory (see IabHelper): it holds the purchases by SKU, and
 * the stand-in helper never adds one.
 */
package com.calronix.examgibddlight.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    public Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
