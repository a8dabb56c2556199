// Stand-in for Play services' com.google.android.gms.drive.query.Query: an item matches when it passes every
// Filter.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final List<Filter> mFilters;

    private Query(List<Filter> filters) {
        mFilters = filters;
    }

    // Used by the stand-in DriveFolder.
    public boolean matches(Metadata metadata) {
        for (Filter filter : mFilters) {
            if (!filter.matches(metadata)) return false;
        }
        return true;
    }

    public static class Builder {
        private final List<Filter> mFilters = new ArrayList<Filter>();

        public Builder addFilter(Filter filter) {
            mFilters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(mFilters);
        }
    }
}
