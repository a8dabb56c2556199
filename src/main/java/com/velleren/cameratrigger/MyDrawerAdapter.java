/*
 * Binds MyDrawerItem rows into one shared row layout that holds a logo block, a header text and an
 * item block; each bind shows the block for the item's type and hides the other two. Because one
 * layout serves every type, a recycled view can be reused for any row.
 */
package com.velleren.cameratrigger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Draws the drawer rows. The row layout holds the three row kinds; each row shows the one that
 * matches its item and hides the other two.
 */
public class MyDrawerAdapter extends ArrayAdapter<MyDrawerItem> {
	private Context mContext;
	private int mLayoutResID;
	private List<MyDrawerItem> mItems;

	public MyDrawerAdapter(Context context, int layoutResID, List<MyDrawerItem> items) {
		super(context, layoutResID, items);
		mContext = context;
		mLayoutResID = layoutResID;
		mItems = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated with attachToRoot false, because the list adds the returned view to the
			// parent itself.
			view = LayoutInflater.from(mContext).inflate(mLayoutResID, parent, false);
		}

		MyDrawerItem item = mItems.get(position);
		View logoLayout = view.findViewById(R.id.layoutDrawerLogo);
		TextView header = (TextView) view.findViewById(R.id.textViewDrawerHeader);
		View itemLayout = view.findViewById(R.id.layoutDrawerItem);
		// All three blocks are set on every call, because convertView may come from a row of
		// another type and would otherwise keep its old block visible.
		logoLayout.setVisibility(item.getType() == MyDrawerItem.TYPE_LOGO ? View.VISIBLE : View.GONE);
		header.setVisibility(item.getType() == MyDrawerItem.TYPE_HEADER ? View.VISIBLE : View.GONE);
		itemLayout.setVisibility(item.getType() == MyDrawerItem.TYPE_ITEM ? View.VISIBLE : View.GONE);

		if (item.getType() == MyDrawerItem.TYPE_LOGO) {
			((ImageView) view.findViewById(R.id.imageViewDrawerLogo)).setImageResource(item.getImgResID());
			((TextView) view.findViewById(R.id.textViewDrawerLogo)).setText(item.getItemName());
		} else if (item.getType() == MyDrawerItem.TYPE_HEADER) {
			header.setText(item.getItemName());
		} else {
			((ImageView) view.findViewById(R.id.imageViewDrawerItem)).setImageResource(item.getImgResID());
			((TextView) view.findViewById(R.id.textViewDrawerItem)).setText(item.getItemName());
		}
		return view;
	}
}
