/*
 * Inflates two buttons and reports which one was pressed to the host activity as the text "camera"
 * or "remote". The host must implement OnFragmentInteractionListener: onAttach binds it and
 * onDetach clears it. The fragment keeps no state of its own, so newInstance has nothing to put in
 * arguments.
 */
package layout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velleren.cameratrigger.R;

/**
 * Shown by FirebaseSplash while this device has no mode: the user picks "camera" or "remote",
 * and the activity registers the device so.
 */
public class FragmentFirebaseRegisterDevice extends Fragment {
    private OnFragmentInteractionListener mListener;

    public FragmentFirebaseRegisterDevice() {
    }

    /** The two texts are the fragment template's parameters; the screen needs neither. */
    public static FragmentFirebaseRegisterDevice newInstance(String param1, String param2) {
        return new FragmentFirebaseRegisterDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firebase_register_device, container, false);

        view.findViewById(R.id.buttonRegisterCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is null between onDetach and the next onAttach, so a late click is
                // ignored.
                if (mListener != null) mListener.onFragmentRegisterDeviceInteraction("camera");
            }
        });
        view.findViewById(R.id.buttonRegisterRemote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onFragmentRegisterDeviceInteraction("remote");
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
            // A host that cannot take the mode is rejected at attach time.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /** mode is "camera" or "remote". */
        void onFragmentRegisterDeviceInteraction(String mode);
    }
}
