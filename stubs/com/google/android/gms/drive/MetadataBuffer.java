// Stand-in for Play services' com.google.android.gms.drive.MetadataBuffer: the items a query found; release()
// has nothing to free here.
package com.google.android.gms.drive;

import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> mItems;

    MetadataBuffer(List<Metadata> items) {
        mItems = items;
    }

    @Override
    public Iterator<Metadata> iterator() {
        return mItems.iterator();
    }

    public void release() {
    }
}
