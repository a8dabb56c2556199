// Stand-in for Play services' com.google.android.gms.common.api.Scope: an OAuth scope (its name is not kept).
package com.google.android.gms.common.api;

public class Scope {
    public Scope(String scopeUri) {
    }
}
