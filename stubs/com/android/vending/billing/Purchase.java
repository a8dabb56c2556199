// Stand-in for the billing sample's com.android.vending.billing.Purchase: a bought item (the stand-in helper
// never makes one).
package com.android.vending.billing;

public class Purchase {
    private String mSku;

    public String getSku() {
        return mSku;
    }
}
