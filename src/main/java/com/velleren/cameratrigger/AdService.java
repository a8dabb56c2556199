package com.velleren.cameratrigger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Ad views shared by the screens.
 */
public class AdService {

	/**
	 * A banner ad; the screens put it into their ad container with a fragment transaction.
	 */
	public static class BannerFragment extends Fragment {

		public static BannerFragment newInstance() {
			return new BannerFragment();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			AdView adView = new AdView(getActivity());
			adView.setAdUnitId(AppShared.AdId);
			adView.setAdSize(AdSize.BANNER);
			adView.loadAd(new AdRequest.Builder().build());
			return adView;
		}
	}
}
