// Stand-in for Play services' com.google.android.gms.drive.widget.DataBufferAdapter: a list adapter over its
// items (the app adds none); subclasses make the row views.
package com.google.android.gms.drive.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataBufferAdapter<T> extends BaseAdapter {
    private final Context mContext;
    private final List<T> mItems = new ArrayList<T>();

    public DataBufferAdapter(Context context, int resource) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
