// Stand-in for Play services' com.google.android.gms.ads.AdListener: ad events; the stand-in ads never load, so
// none is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
