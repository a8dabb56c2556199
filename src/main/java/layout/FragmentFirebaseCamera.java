/*
 * Displays the signed-in account and this device's number and token, and passes a click on the
 * unregister button to the hosting activity. newInstance puts the id and token in the arguments
 * bundle. onCreate reads them back and, when the id is still negative, takes both from
 * FirebaseShared.CurrentDevice. The host activity must implement OnFragmentInteractionListener:
 * onAttach enforces this, and onDetach drops the reference.
 */
package layout;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velleren.cameratrigger.FirebaseShared;
import com.velleren.cameratrigger.R;

/**
 * Shown by FirebaseSplash when this device is registered as a camera: the account, this device,
 * and the button that unregisters it.
 */
public class FragmentFirebaseCamera extends Fragment {
    private static final String ARG_DEVICE_ID = "device_id";
    private static final String ARG_DEVICE_TOKEN = "device_token";

    /**
     * -1 stands for no known device. It stays -1 only when the arguments give none and
     * CurrentDevice is null.
     */
    private int mDeviceId = -1;
    private String mDeviceToken = "";
    private OnFragmentInteractionListener mListener;

    public FragmentFirebaseCamera() {
    }

    /** deviceId -1 (and token "") means this device as FirebaseShared.CurrentDevice holds it. */
    public static FragmentFirebaseCamera newInstance(int deviceId, String deviceToken) {
        FragmentFirebaseCamera fragment = new FragmentFirebaseCamera();
        Bundle args = new Bundle();
        args.putInt(ARG_DEVICE_ID, deviceId);
        args.putString(ARG_DEVICE_TOKEN, deviceToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read in onCreate and not kept as constructor fields, because the framework
        // recreates the fragment through the empty constructor and restores only the bundle.
        if (getArguments() != null) {
            mDeviceId = getArguments().getInt(ARG_DEVICE_ID, -1);
            mDeviceToken = getArguments().getString(ARG_DEVICE_TOKEN, "");
        }
        // For example, newInstance(-1, "") with CurrentDevice.Id 7 shows "Camera #7" and that
        // device's token.
        if (mDeviceId < 0 && FirebaseShared.CurrentDevice != null) {
            mDeviceId = FirebaseShared.CurrentDevice.Id;
            mDeviceToken = FirebaseShared.CurrentDevice.DeviceToken;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firebase_camera, container, false);

        ((TextView) view.findViewById(R.id.textViewAccount)).setText(FirebaseShared.GsAccountName + "\n" + FirebaseShared.FbUserEmail);
        ((TextView) view.findViewById(R.id.textViewDevice)).setText((mDeviceId < 0) ? "This device is not on the server's list"
                : "Camera #" + mDeviceId + "\n" + mDeviceToken);

        view.findViewById(R.id.buttonUnregisterCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No URI is passed; the activity does the unregistering. A click while detached
                // finds mListener null and does nothing.
                if (mListener != null) mListener.onFragmentUnregisterCamera(null);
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
            // Attaching to a host that is not a listener fails here at once, not later on a click.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentUnregisterCamera(Uri uri);
    }
}
