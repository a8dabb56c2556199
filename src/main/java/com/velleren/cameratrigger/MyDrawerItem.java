package com.velleren.cameratrigger;

/**
 * One row of a navigation drawer: the logo row (icon and app name), a section header (text
 * only) or an item (text and icon).
 */
public class MyDrawerItem {
	public static final int TYPE_LOGO = 0;
	public static final int TYPE_HEADER = 1;
	public static final int TYPE_ITEM = 2;

	private int mType;
	private String mItemName;
	private int mImgResID;

	public MyDrawerItem(int imgResID, String name) {
		mType = TYPE_LOGO;
		mImgResID = imgResID;
		mItemName = name;
	}

	public MyDrawerItem(String headerName) {
		mType = TYPE_HEADER;
		mItemName = headerName;
	}

	public MyDrawerItem(String itemName, int imgResID) {
		mType = TYPE_ITEM;
		mItemName = itemName;
		mImgResID = imgResID;
	}

	public int getType() {
		return mType;
	}

	public String getItemName() {
		return mItemName;
	}

	public void setItemName(String itemName) {
		mItemName = itemName;
	}

	public int getImgResID() {
		return mImgResID;
	}

	public void setImgResID(int imgResID) {
		mImgResID = imgResID;
	}
}
