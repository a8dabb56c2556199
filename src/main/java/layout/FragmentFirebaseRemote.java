/*
 * Lists the devices of the account, marks the row of this device, and passes the refresh and
 * unregister buttons on to the host activity. The id and token travel through the arguments bundle
 * and are read in onCreate. The adapter is made in onCreateView and given to the host on each
 * refresh, so the host can reload FirebaseShared.ServerUserDevices and then tell the adapter to
 * redraw. The host must implement OnFragmentInteractionListener, which onAttach checks.
 */
package layout;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velleren.cameratrigger.FirebaseShared;
import com.velleren.cameratrigger.R;

import java.util.ArrayList;

/**
 * Shown by FirebaseSplash when this device is registered as a remote: the devices of the account
 * (refreshed by the activity through onCameraListRefresh) and the button that unregisters this
 * device.
 */
public class FragmentFirebaseRemote extends Fragment {
    private static final String ARG_DEVICE_ID = "device_id";
    private static final String ARG_DEVICE_TOKEN = "device_token";

    /**
     * This id and token pair is compared with each listed device to find the row of this device.
     * -1 and "" match no server device unless one has those values.
     */
    private int mDeviceId = -1;
    private String mDeviceToken = "";
    private DeviceListAdapter mDeviceListAdapter;
    private OnFragmentInteractionListener mListener;

    public FragmentFirebaseRemote() {
    }

    /** deviceId and deviceToken name this device in the list; -1 and "" when it is not on it. */
    public static FragmentFirebaseRemote newInstance(int deviceId, String deviceToken) {
        FragmentFirebaseRemote fragment = new FragmentFirebaseRemote();
        Bundle args = new Bundle();
        args.putInt(ARG_DEVICE_ID, deviceId);
        args.putString(ARG_DEVICE_TOKEN, deviceToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDeviceId = getArguments().getInt(ARG_DEVICE_ID, -1);
            mDeviceToken = getArguments().getString(ARG_DEVICE_TOKEN, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firebase_remote, container, false);

        ((TextView) view.findViewById(R.id.textViewAccount)).setText(FirebaseShared.GsAccountName + "\n" + FirebaseShared.FbUserEmail);

        // A new adapter comes with each view. The one passed to onCameraListRefresh is always the
        // one the current list shows.
        mDeviceListAdapter = new DeviceListAdapter(inflater);
        ListView listView = (ListView) view.findViewById(R.id.listViewDevices);
        // The empty view shows whenever getCount is 0, and that includes a null device list.
        listView.setEmptyView(view.findViewById(R.id.textViewNoDevices));
        listView.setAdapter(mDeviceListAdapter);

        view.findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onCameraListRefresh(mDeviceListAdapter);
            }
        });
        view.findViewById(R.id.buttonUnregisterRemote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null is passed because the URI parameter carries nothing here.
                if (mListener != null) mListener.onFragmentUnregisterRemote(null);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentUnregisterRemote(Uri uri);

        void onCameraListRefresh(DeviceListAdapter deviceListAdapter);
    }

    /**
     * The account's devices. It reads FirebaseShared.ServerUserDevices on every call, because
     * LoadUserDeviceList replaces that list; notifyDataSetChanged shows a reloaded one.
     */
    public class DeviceListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        DeviceListAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            ArrayList<FirebaseShared.FcmDevice> devices = FirebaseShared.ServerUserDevices;
            // A null list counts as no devices, so the list can show before the first load.
            return (devices == null) ? 0 : devices.size();
        }

        @Override
        public FirebaseShared.FcmDevice getItem(int position) {
            // The list is read afresh on each call. ListView asks only for positions below
            // getCount, so a null list is never indexed.
            return FirebaseShared.ServerUserDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The server's device id serves as the stable row id.
            return getItem(position).Id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and both texts are set again for the new position.
            View view = (convertView != null) ? convertView : mInflater.inflate(R.layout.layout_firebase_device_list_item, parent, false);
            FirebaseShared.FcmDevice device = getItem(position);
            // Id and token must both match. A device with id 3 but another token is not marked. A
            // match shows, for example, "Phone (this device)" over the mode text and "#3".
            boolean thisDevice = device.Id == mDeviceId && device.DeviceToken.equals(mDeviceToken);
            ((TextView) view.findViewById(R.id.textViewDeviceName)).setText(device.DeviceName + (thisDevice ? " (this device)" : ""));
            ((TextView) view.findViewById(R.id.textViewDeviceMode)).setText(device.DeviceMode + " #" + device.Id);
            return view;
        }
    }
}
