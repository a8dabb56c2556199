/*
 * Keeps the shared network flags current. Start registers a connectivity receiver on the
 * application context and runs CheckNetwork once, and each later broadcast runs it again.
 * CheckNetwork gets the ConnectivityManager through mContext, so it needs Start to have set that
 * context first. Stop unregisters the receiver and clears the context.
 */
package com.velleren.cameratrigger.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velleren.cameratrigger.appx.Shared;

/**
 * Follows the CONNECTIVITY_ACTION broadcast: the active network goes into
 * Shared.gAppStatus.NetworkStatus, and Shared.gNetworkStatusEvent hears ConnectivityType(type name)
 * when connected, ConnectivityAction otherwise. Start also reports the network as it is then.
 */
public class NetworkStatusService {

	public interface NetworkStatusEvent {
		void ConnectivityAction();
		void ConnectivityType(String typeName);
	}

	private Context mContext = null;

	private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CheckNetwork();
		}
	};

	public NetworkStatusService() {
	}

	public void Start() {
		try {
			mContext = Shared.gContext.getApplicationContext();
			mContext.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			CheckNetwork();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void Stop() {
		try {
			if (mContext != null) {
				mContext.unregisterReceiver(mNetworkReceiver);
				mContext = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void CheckNetwork() {
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// No active network (null) counts as disconnected.
			boolean connected = info != null && info.isConnected();

			Shared.gAppStatus.NetworkStatus.Connected = connected;
			// The type name is read only when connected, because info may be null otherwise.
			Shared.gAppStatus.NetworkStatus.TypeName = connected ? info.getTypeName() : "";

			// The fields are written before the listener runs, so it sees the new state.
			if (Shared.gNetworkStatusEvent != null) {
				if (connected)
					Shared.gNetworkStatusEvent.ConnectivityType(info.getTypeName());
				else
					Shared.gNetworkStatusEvent.ConnectivityAction();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
