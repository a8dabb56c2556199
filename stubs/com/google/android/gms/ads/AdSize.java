// Stand-in for Play services' com.google.android.gms.ads.AdSize: the size asked of a banner (the placeholder
// keeps the banner height whatever it is given).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
