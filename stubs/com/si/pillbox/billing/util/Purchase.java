// Stand-in for the in-app billing helper's purchase class, which the tree lacks (see IabHelper):
// an owned item, known by its SKU.
package com.si.pillbox.billing.util;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
