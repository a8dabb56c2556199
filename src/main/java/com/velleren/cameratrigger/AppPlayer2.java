package com.velleren.cameratrigger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Pages through the images of one record folder (extra "folder"), one MyImageFragment a page.
 * Frames are named by number, so "9.jpg" comes before "10.jpg". An empty folder shows one page
 * with the placeholder picture.
 */
public class AppPlayer2 extends FragmentActivity {
	private File[] mFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MyImageFragment sizes its bitmap from the display and decodes icons with these.
		AppShared.gResources = getResources();
		AppShared.gDisplay = getWindowManager().getDefaultDisplay();

		File folder = new File(getIntent().getStringExtra("folder"));
		setTitle(folder.getName());
		mFiles = folder.listFiles(AppShared.ImageFileListFilter);
		if (mFiles == null) {
			mFiles = new File[0];
		}
		Arrays.sort(mFiles, new Comparator<File>() {
			public int compare(File lhs, File rhs) {
				String l = lhs.getName().split("\\.")[0];
				String r = rhs.getName().split("\\.")[0];
				if (UtilGeneralHelper.IsNumeric(l) && UtilGeneralHelper.IsNumeric(r)) {
					return Long.valueOf(l).compareTo(Long.valueOf(r));
				}
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});

		// The pager needs an id to keep its fragments.
		ViewPager pager = new ViewPager(this);
		pager.setId(ViewCompat.generateViewId());
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return MyImageFragment.newInstance(mFiles.length > 0 ? mFiles[position] : null);
			}

			@Override
			public int getCount() {
				return Math.max(1, mFiles.length);
			}
		});
		setContentView(pager);
	}
}
