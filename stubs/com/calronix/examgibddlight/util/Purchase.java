/*
 * Stand-in for an in-app billing purchase (see IabHelper).
 */
package com.calronix.examgibddlight.util;

public class Purchase {
    public String sku;

    /**
     * Takes the SKU directly, while the real class parses purchase JSON.
     */
    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
