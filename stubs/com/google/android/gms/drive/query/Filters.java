// Stand-in for Play services' com.google.android.gms.drive.query.Filters: makes Filters (an equal title).
package com.google.android.gms.drive.query;

public class Filters {
    public static Filter eq(String field, String value) {
        return new Filter(value);
    }
}
