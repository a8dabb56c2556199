/*
 * Runs the app's sign-in screen. A Google sign-in is turned into a Firebase credential, the
 * signed-in user is looked up on the app's server or registered there, and a fragment is then
 * chosen from the saved device mode. State is shared through static fields of FirebaseShared: the
 * Firebase user, device token, server user id, device list, current device and device mode.
 * Background threads fill these fields, and the UI thread reads them when it picks a fragment. The
 * fragments call back through the listener interfaces to register, unregister or refresh devices,
 * and each of those calls ends by reloading the fragment or the device list.
 */
package com.velleren.cameratrigger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;

import layout.FragmentFirebaseCamera;
import layout.FragmentFirebaseRegisterDevice;
import layout.FragmentFirebaseRemote;

import static com.velleren.cameratrigger.FirebaseShared.*;

/**
 * Acts as the host for three fragment listener interfaces and as the Google API client's
 * connection-failure listener. It swaps fragments into R.id.layout_fragment according to whether a
 * user is signed in and what device mode is stored.
 */
public class FirebaseSplash extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener,
        FragmentFirebaseRegisterDevice.OnFragmentInteractionListener,
        FragmentFirebaseCamera.OnFragmentInteractionListener,
        FragmentFirebaseRemote.OnFragmentInteractionListener {
    /**
     * Tags the Google sign-in intent, so that onActivityResult can tell its result apart from
     * other activity results.
     */
    private static final int RC_SIGN_IN = 9001;
    private FirebaseAuth mAuth;
    /**
     * Holds only the most recently shown dialog. It is read and written only inside runnables
     * posted to the UI thread.
     */
    private ProgressDialog progressDialog;

    /**
     * While true, the next auth-state callback only resets this flag to false and skips both the
     * UI update and the fragment reload.
     */
    public static boolean doNotReload = false;
    /**
     * Set in onCreate and read by the background tasks and callbacks. The most recently created
     * instance of this activity replaces any earlier value.
     */
    private static Context mContext;
    private static Activity mActivity;
    private FirebaseAuth.AuthStateListener mAuthListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firebase_splash);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mActivity = this;
        mContext = this;
        // Publishes this activity's Resources to shared code, so that code outside an activity can
        // reach strings and drawables.
        GResources = getResources();

        // Assign Click Listeners
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);
        // Clears the stored authorization before preferences are loaded, so that each launch
        // starts from the preference values and a fresh sign-in state.
        ResetAuthorization();

        // load values from preference
        LoadPreferences(this);

        // Configure Google Sign In
        GoogleSignInOptions gsa = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestProfile()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and routes connection failures to onConnectionFailed. The client is kept in
        // FirebaseShared.GaClient so that signIn and signOut can use it.
        GaClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this,this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gsa)
                .build();

        // Initialize FirebaseAuth
        mAuth = FirebaseAuth.getInstance();

        // Firebase calls this listener once when it is registered in onStart, and again on every
        // sign-in or sign-out, so it handles both a restored session and a fresh login. It always
        // refreshes FbUser and FbRefreshToken before deciding whether to reload anything.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth fba) {
                FbUser = fba.getCurrentUser();
                FbRefreshToken = FirebaseInstanceId.getInstance().getToken();

                if (doNotReload) {
                    doNotReload = false;
                } else {
                    if (FbUser != null) {
                        // signed-in
                        Log.i("DBG", "onAuthStateChanged: sign-in: "+FbUser.getUid());

                        // A server lookup is needed when no server user id is known (null, empty
                        // or "-1") or when ServerUser has not been loaded. Otherwise the cached
                        // values are used and the fragment loads straight away on the UI thread.
                        if (ServerUserId == null || ServerUserId.equalsIgnoreCase("") || ServerUserId.equalsIgnoreCase("-1") || ServerUser == null) {
                            // Server calls block, so they run on a separate thread. The UI update
                            // is posted back to the main thread only after the user information
                            // has been stored.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // get user id from the server; one lookup at a time, so the
                                    // sign-in thread finds the user this one registered
                                    synchronized (FirebaseSplash.class) {
                                        String responseJson = GetUser(FbUser.getEmail());
                                        // A response counts as a found user only when it is a
                                        // non-empty string that begins with "{". A null, empty,
                                        // "null" or non-object reply leads to registering the user
                                        // instead.
                                        if (responseJson==null || responseJson.equals("") || responseJson.equalsIgnoreCase("null") || responseJson.startsWith("{") == false)
                                            responseJson = RegisterUser(FbUser.getEmail(),FbUser.getUid(),(GsAccount==null)?"-1":GsAccount.getId());
                                        // update internal user id and device token
                                        FirebaseShared.FcmUser user = GetServerUser(responseJson);
                                        UpdateUserInformation(FirebaseSplash.this, user);
                                    }
                                    // update ui
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateUi(FbUser);
                                            loadFragment();
                                        }
                                    });
                                }
                            });
                            thread.start();
                        } else {
                            updateUi(FbUser);
                            loadFragment();
                        }

                    } else {
                        // signed-out
                        Log.i("DBG","onAuthStateChanged: signed-out");
                        // In the signed-out case, FbUser is null here. As a result, updateUi shows
                        // the sign-in button and loadFragment shows the splash fragment.
                        updateUi(FbUser);
                        loadFragment();
                    }
                }
            }
        };
    } // end of onCreate

    @Override
    public void onClick(View view) {
        // Routes the two buttons that onCreate wired to this listener. Clicks from any other view
        // are ignored.
        int i = view.getId();
        if (i == R.id.sign_in_button) {
            signIn();
        } else if (i == R.id.sign_out_button) {
            signOut();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is attached only while the activity is started and is removed in onStop.
        // Auth changes made while the activity is stopped are therefore handled at the next
        // onStart, through the initial callback.
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // Runs only for the request started by signIn. A failed or cancelled sign-in leaves
            // Firebase untouched and just resets the buttons.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GsAccount = result.getSignInAccount();
                // Clears any cached photo when a new account signs in. The name and photo URL are
                // saved, with an empty string when the account has no photo.
                GsAccountPhoto = null;
                SavePreferenceAccountInfo(this,GsAccount.getDisplayName(),GsAccount.getPhotoUrl() == null ? "" : GsAccount.getPhotoUrl().toString());
                firebaseAuthWithGoogle(GsAccount);
            } else {
                // Google Sign In failed, update UI appropriately
                updateUi(null);
            }
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential and signs in with it. On success, it
     * resolves the server user on a background thread and then dismisses the progress dialog. The
     * auth listener also fires on success and may do its own lookup, which the shared class lock
     * serializes.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        Log.i("DBG","firebaseAuthWithGoogle: "+account.getId());
        showProgressDialog("Loading...");

        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        // Registering the listener with this activity scopes it to the activity, so the callback
        // is dropped once the activity stops.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // If sign in fails, display a message to the user. If sign in succeeds
                        // the auth state listener will be notified and logic to handle the
                        // signed in user can be handled in the listener.
                        Log.i("DBG","signInWithCredential: onComplete: "+task.isSuccessful());
                        if (!task.isSuccessful()) {
                            Log.i("DBG","signInWithCredential: "+task.getException());
                            Toast.makeText(FirebaseSplash.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                            // The dialog is dismissed only on failure here. On success, the
                            // background thread dismisses it after the server user has been
                            // stored.
                            hideProgressDialog();
                        } else {
                            // Server calls cannot run on the UI thread. The user is the one this
                            // sign-in made, whatever the auth state listener has stored yet.
                            final FirebaseUser fbUser = mAuth.getCurrentUser();
                            Thread thread = new Thread(new Runnable() { @Override public void run() {
                                // get user id from the server, after any lookup of the listener
                                synchronized (FirebaseSplash.class) {
                                    String responseJson = GetUser(fbUser.getEmail());
                                    if (responseJson==null || responseJson.equals("") || responseJson.equalsIgnoreCase("null") || responseJson.startsWith("{") == false)
                                        responseJson = RegisterUser(fbUser.getEmail(),fbUser.getUid(),account.getId());
                                    // update internal user id and device token
                                    FirebaseShared.FcmUser user = GetServerUser(responseJson);
                                    UpdateUserInformation(FirebaseSplash.this,user);
                                }
                                hideProgressDialog();
                            }});
                            thread.start();
                        }
                    }
                });
        // keep the progress dialog open, it will be closed from the loading thread
    }

    private void signIn() {
        // Launches Google's account picker. The picker's result comes back to onActivityResult
        // under RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(FirebaseShared.GaClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void signOut() {
        // Signing out of Firebase triggers the auth listener's signed-out branch, which shows the
        // splash fragment. The Google sign-out callback then resets the buttons and clears the
        // stored account info.
        mAuth.signOut();
        Auth.GoogleSignInApi.signOut(FirebaseShared.GaClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        updateUi(null);
                        ResetAccountInfo(mContext);
                    }
                });
    }

    /**
     * Always dismisses the progress dialog first, so any path that ends here also closes a pending
     * "Loading..." dialog. A non-null user shows the sign-out button, and null shows the sign-in
     * button.
     */
    private void updateUi(FirebaseUser user) {
        hideProgressDialog();
        if (user != null) {
            findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            findViewById(R.id.sign_out_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_out_button).setVisibility(View.GONE);
        }
    }

    private void updateTitle(final String title, final int icon) {
        // Posts the change to the UI thread, so it can be called from background threads as well.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView titleText = (TextView) findViewById(R.id.textViewTitle);
                titleText.setText(title);
                ImageView imageIcon = (ImageView) findViewById(R.id.imageViewTitle);
                imageIcon.setImageResource(icon);
            }
        });
    }

    /**
     * Posting the show to the UI thread lets background code call it. The dialog is stored in
     * progressDialog so that hideProgressDialog can find it.
     */
    private void showProgressDialog(final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressDialog.show(mContext,null,message);
            }
        });
    }

    /**
     * Also posted to the UI thread. The null check covers a hide call that arrives before any
     * dialog has been shown.
     */
    private void hideProgressDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) progressDialog.dismiss();
            }
        });
    }

    /**
     * Picks the content fragment. With no user it shows the splash fragment, and with a user but
     * an empty mode it shows the register-device fragment. For "camera" or "remote", it first
     * loads the device list in the background when that list is empty. Any other mode value
     * commits nothing, and any exception is printed and swallowed.
     */
    private void loadFragment() {
        try {
            // load the fragment
            if (FbUser != null) {
                // The transaction is begun on the UI thread. The background branches capture it
                // and commit it later on the UI thread.
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                if (FbDeviceMode != null && FbDeviceMode.equalsIgnoreCase("") == false) {
                    if (FbDeviceMode.equalsIgnoreCase("camera")) {
                        // An empty device list means the devices must be fetched first. The commit
                        // then happens after the fetch, and commitAllowingStateLoss is used
                        // because the activity may already have saved its state by then.
                        if (ServerUserDevices == null || ServerUserDevices.size() < 1) {
                            Thread thread = new Thread(new Runnable() { @Override public void run() {
                                // refresh list of registered devices
                                String responseJson = GetUserDevices(FbUser.getEmail());
                                LoadUserDeviceList(responseJson);
                                // The current device is looked up only when the device list is
                                // non-empty. ServerUserId must parse as an int here.
                                if (ServerUserDevices != null && ServerUserDevices.size() > 0)
                                    CurrentDevice = FirebaseShared.GetCurrentDevice(Integer.parseInt(FirebaseShared.ServerUserId), FirebaseShared.FbRefreshToken);
                                // open fragment
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // create fragment
                                        FragmentFirebaseCamera fragment = FragmentFirebaseCamera.newInstance(-1, "");
                                        transaction.replace(R.id.layout_fragment, fragment);
                                        transaction.commitAllowingStateLoss();
                                        // update the title bar
                                        updateTitle("CAMERA MODE", R.drawable.ic_action_camera);
                                    }
                                });
                            }});
                            thread.start();
                        } else {
                            // create fragment
                            FragmentFirebaseCamera fragment = FragmentFirebaseCamera.newInstance(-1, "");
                            transaction.replace(R.id.layout_fragment, fragment);
                            transaction.commit();
                            // update the title bar
                            updateTitle("CAMERA MODE", R.drawable.ic_action_camera);
                        }
                    } else if (FbDeviceMode.equalsIgnoreCase("remote")) {
                        if (ServerUserDevices == null || ServerUserDevices.size() < 1) {
                            Thread thread = new Thread(new Runnable() { @Override public void run() {
                                // refresh list of registered devices
                                String responseJson = GetUserDevices(FbUser.getEmail());
                                LoadUserDeviceList(responseJson);
                                if (ServerUserDevices != null && ServerUserDevices.size() > 0)
                                    CurrentDevice = FirebaseShared.GetCurrentDevice(Integer.parseInt(FirebaseShared.ServerUserId), FirebaseShared.FbRefreshToken);
                                // open fragment
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // create fragment
                                        FragmentFirebaseRemote fragment;
                                        // With no matching current device, the remote fragment
                                        // gets -1 and an empty token. Otherwise it receives that
                                        // device's id and its token.
                                        if (CurrentDevice == null) {
                                            fragment = FragmentFirebaseRemote.newInstance(-1, "");
                                        } else {
                                            fragment = FragmentFirebaseRemote.newInstance(CurrentDevice.Id, CurrentDevice.DeviceToken);
                                        }
                                        transaction.replace(R.id.layout_fragment, fragment);
                                        transaction.commitAllowingStateLoss();
                                        // update the title bar
                                        updateTitle("REMOTE CAMERAS", R.drawable.ic_cast_dark);
                                    }
                                });
                            }});
                            thread.start();
                        } else {
                            // create fragment
                            FragmentFirebaseRemote fragment;
                            if (CurrentDevice == null) {
                                fragment = FragmentFirebaseRemote.newInstance(-1, "");
                            } else {
                                fragment = FragmentFirebaseRemote.newInstance(CurrentDevice.Id, CurrentDevice.DeviceToken);
                            }
                            transaction.replace(R.id.layout_fragment, fragment);
                            transaction.commit();
                            // update the title bar
                            updateTitle("REMOTE CAMERAS", R.drawable.ic_cast_dark);
                        }
                    }
                } else {
                    // Reached when a user is signed in but no device mode is stored. The user
                    // picks a mode in this fragment, which calls back into
                    // onFragmentRegisterDeviceInteraction.
                    FragmentFirebaseRegisterDevice fragment = FragmentFirebaseRegisterDevice.newInstance("hello","android");
                    transaction.replace(R.id.layout_fragment,fragment);
                    transaction.commit();

                    // update the title bar
                    updateTitle("Register Devices",R.drawable.ic_action_phone);
                }
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                FbSplashFragment fragment = new FbSplashFragment();
                transaction.replace(R.id.layout_fragment,fragment);
                transaction.commit();

                updateTitle("REMOTE CAMERA",R.drawable.ic_action_web_site);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onFragmentRegisterDeviceInteraction(String mode) {
        // Registers this device on the server under the chosen mode. RegisterDeviceTask then
        // reloads the fragment.
        new RegisterDeviceTask().execute(mode);
    }

    @SuppressLint("ValidFragment")
    public static class FbSplashFragment extends Fragment {
        public FbSplashFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_firebase_splash, container, false);

            ImageButton image = (ImageButton) view.findViewById(R.id.imageButtonHelp);
            // The help button opens the help page in whatever app handles ACTION_VIEW for that
            // address.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.remotecam.example/help/"));
                    startActivity(intent);
                }
            });

            return view;
        }
    } // end of FbSplashFragment

    /**
     * Registers this device with the server in the given mode. If registration succeeds, it saves
     * that mode; otherwise it clears the mode. Either way it reloads preferences and then the
     * fragment, so the screen follows the result.
     */
    private class RegisterDeviceTask extends AsyncTask<String,Void,String> {
        private String deviceMode = "";

        protected void onPreExecute() {
            FirebaseSplash.this.showProgressDialog("Processing...");
        }

        @Override
        protected String doInBackground(String... args) {
            String response = "";
            try {
                // Keeps the mode in a field so that onPostExecute, which receives only the
                // response, can decide which mode to save. Any exception leaves an empty response,
                // which onPostExecute treats as a failure.
                deviceMode = args[0];

                response = FirebaseShared.RegisterUserDevice(FbUser.getEmail(), FbRefreshToken, deviceMode);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return response;
        } // end of doInBackground
        @Override
        protected void onPostExecute(String responseJson) {
            // A null, empty or "null" response clears the saved mode. Any other response is parsed
            // into the shared device list.
            if (responseJson!=null && responseJson.equalsIgnoreCase("null")==false && responseJson.length()>=1) {
                // list of devices loaded, reload the fragment now
                boolean result = FirebaseShared.LoadUserDeviceList(responseJson);

                // A response that does not begin with "{" counts as success, whatever
                // LoadUserDeviceList returned.
                if (responseJson!=null && responseJson.length()>0 && (responseJson.equalsIgnoreCase("null")||responseJson.startsWith("{")==false))
                    result = true;

                if (result == false) {
                    SavePreferenceDeviceMode(mContext,"");
                    Snackbar.make(FirebaseSplash.mActivity.findViewById(R.id.layout_root), "Failed to register device, please try again", Snackbar.LENGTH_SHORT).show();
                } else {
                    // device registered, now load registered devices
                    if (ServerUserDevices != null && ServerUserDevices.size()>0)
                        CurrentDevice = FirebaseShared.GetCurrentDevice(Integer.parseInt(FirebaseShared.ServerUserId), FirebaseShared.FbRefreshToken);
                    // The mode is matched case-insensitively but saved in lowercase. A value other
                    // than "camera" or "remote" leaves the saved mode unchanged.
                    if (deviceMode.equalsIgnoreCase("camera"))
                        SavePreferenceDeviceMode(mContext, "camera");
                    else if (deviceMode.equalsIgnoreCase("remote"))
                        SavePreferenceDeviceMode(mContext, "remote");
                }
            } else {
                SavePreferenceDeviceMode(mContext,"");
            }
            FirebaseSplash.this.hideProgressDialog();
            // Preferences are re-read after the mode has been saved and before loadFragment
            // chooses a fragment from FbDeviceMode.
            FirebaseShared.LoadPreferences(mContext);
            FirebaseSplash.this.loadFragment();
        }
    } // end of RegisterDeviceTask

    public void onFragmentUnregisterCamera(Uri uri) {
        // unregister from the server
        UnRegisterDeviceTask unrRegisterDeviceTask = new UnRegisterDeviceTask();
        // Passes the signed-in email and the current device token to the unregister task.
        unrRegisterDeviceTask.execute(FbUserEmail,FbRefreshToken);
    }

    /**
     * Unregisters this device from the server. The saved device mode is cleared on every path, so
     * once the preferences and fragment are reloaded, a signed-in user sees the register-device
     * fragment again.
     */
    private class UnRegisterDeviceTask extends AsyncTask<String,Void,String> {
        private String email = "";
        private String deviceToken = "";

        protected void onPreExecute() {
            FirebaseSplash.this.showProgressDialog("Processing...");
        }

        @Override
        protected String doInBackground(String... args) {
            String response = "";
            try {
                email = args[0];
                deviceToken = args[1];

                // Any exception leaves the response empty. onPostExecute handles an empty response
                // by only clearing the mode.
                response = FirebaseShared.UnRegisterUserDevice(FbUser.getEmail(), FbRefreshToken);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return response;
        } // end of doInBackground
        @Override
        protected void onPostExecute(String responseJson) {
            if (responseJson!=null && responseJson.equalsIgnoreCase("null")==false && responseJson.length()>=1) {
                boolean result = LoadUserDeviceList(responseJson);

                if (responseJson!=null && responseJson.length()>0 && (responseJson.equalsIgnoreCase("null")||responseJson.startsWith("{")==false))
                    result = true;

                if (result == false) {
                    SavePreferenceDeviceMode(mContext,"");
                    Snackbar.make(mActivity.findViewById(R.id.layout_root), "Error occurred, please try again", Snackbar.LENGTH_SHORT).show();
                } else {
                    // Clearing the mode also happens on success. The refreshed list then sets
                    // CurrentDevice again, but only when the server still reports devices.
                    SavePreferenceDeviceMode(mContext,"");
                    if (ServerUserDevices != null && ServerUserDevices.size()>0)
                        CurrentDevice = GetCurrentDevice(Integer.parseInt(FirebaseShared.ServerUserId),FirebaseShared.FbRefreshToken);
                }

            } else {
                SavePreferenceDeviceMode(mContext,"");
            }
            // When a current device is known at this point, it is handed to
            // RemoveUnregisteredDevice before the screen is reloaded.
            if (CurrentDevice!=null) FirebaseShared.RemoveUnregisteredDevice(CurrentDevice);
            FirebaseSplash.this.hideProgressDialog();
            FirebaseShared.LoadPreferences(mContext);
            FirebaseSplash.this.loadFragment();
        }
    } // end of UnRegisterDeviceTask

    public void onFragmentUnregisterRemote(Uri uri) {
        // unregister from the server
        UnRegisterDeviceTask unrRegisterDeviceTask = new UnRegisterDeviceTask();
        unrRegisterDeviceTask.execute(FbUserEmail,FbRefreshToken);
    }

    /**
     * Called by the remote fragment to refresh its camera list. The adapter it passes in is
     * notified once the shared list has been reloaded.
     */
    public void onCameraListRefresh(FragmentFirebaseRemote.DeviceListAdapter deviceListAdapter) {
        RefreshCameraListTask refreshCameraListTask = new RefreshCameraListTask(deviceListAdapter);
        refreshCameraListTask.execute();
    }

    /**
     * Fetches the user's devices in the background, rebuilds the shared device list and the
     * current device, and then asks the adapter to redraw on the UI thread.
     */
    private class RefreshCameraListTask extends AsyncTask<Void,Void,Boolean> {
        private FragmentFirebaseRemote.DeviceListAdapter mDeviceListAdpater;

        RefreshCameraListTask(FragmentFirebaseRemote.DeviceListAdapter deviceListAdapter) {
            mDeviceListAdpater = deviceListAdapter;
        }
        @Override
        protected void onPreExecute() {
            FirebaseSplash.this.showProgressDialog("Processing...");
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = true;
            try {
                // refresh list of registered devices
                String responseJson = GetUserDevices(FbUser.getEmail());

                if (responseJson!=null && responseJson.length()>0 && responseJson.equalsIgnoreCase("null")==false && responseJson.startsWith("[") == false && responseJson.startsWith("{") == false) {

                }
                // The result of LoadUserDeviceList becomes the task's result. When an exception is
                // thrown, including one from parsing ServerUserId, the result is set to true
                // instead.
                result = FirebaseShared.LoadUserDeviceList(responseJson);
                if (ServerUserDevices != null && ServerUserDevices.size()>0)
                    CurrentDevice = GetCurrentDevice(Integer.parseInt(FirebaseShared.ServerUserId),FirebaseShared.FbRefreshToken);

            } catch (Exception ex) {
                ex.printStackTrace();
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so the adapter can be notified directly. The progress dialog
            // shown in onPreExecute is then dismissed.
            mDeviceListAdpater.notifyDataSetChanged();
            FirebaseSplash.this.hideProgressDialog();
        }
    }
}
