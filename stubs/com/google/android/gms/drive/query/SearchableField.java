// Stand-in for Play services' com.google.android.gms.drive.query.SearchableField: the fields a Filter can test
// (the title only).
package com.google.android.gms.drive.query;

public class SearchableField {
    public static final String TITLE = "title";
}
