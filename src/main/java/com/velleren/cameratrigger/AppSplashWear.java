/*
 * Runs the watch-side splash screen that pairs with a handheld over the Wearable Data Layer. It
 * builds a GoogleApiClient, and once connected it registers node and message listeners and sends a
 * ready command to every connected node. Every outgoing command takes the same route: mPath and
 * mCommand are set and copied, then a new thread calls getNodes, which blocks, and passes each
 * node id to SendWearMessage. Messages posted to WearHandler, which runs on its own HandlerThread,
 * answer the phone's ready and finished commands, close the activity, reconnect, or hand trigger
 * data to the pager fragments, switching to the UI thread for view work. State is shared through
 * static fields here and in AppSharedWear, above all the AppStatus bit set, which finish and
 * onDestroy reset so that the first of them to run sends the finished command and the other skips
 * it while the status stays NONE.
 */
package com.velleren.cameratrigger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.wearable.view.DelayedConfirmationView;
import android.support.wearable.view.DismissOverlayView;
import android.support.wearable.view.GridViewPager;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.Collection;
import java.util.HashSet;

public class AppSplashWear extends Activity implements NodeApi.NodeListener,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,DelayedConfirmationView.DelayedConfirmationListener {

    /**
     * ShowTimer doubles this value, so 1 gives a confirmation timer of 1 * 1000 * 2 = 2000 ms.
     */
    private final int NUM_SECONDS = 1;
    /**
     * The same request code goes to startResolutionForResult and to the Play services error
     * dialog.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1000;
    /**
     * Set once a resolution screen has been launched, so later connection failures do not launch
     * another one.
     */
    private boolean mResolvingError = false;
    private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    /**
     * Static, so the handler thread, the send helpers and later instances of the activity share
     * one client.
     */
    private static GoogleApiClient googleClient;
    public static FrameLayout mLayoutPhone;
    private static ImageView mButtonPhone;
    /**
     * mContext and mActivity always point at the most recently created instance; the handler casts
     * mContext to the client callback interfaces, which works because this activity implements
     * them.
     */
    private static Context mContext;
    public static TextView mTextInfo;
    private static Activity mActivity;
    /**
     * The last outgoing command and path; each sender copies them into locals before it starts its
     * thread.
     */
    private static String mCommand = "";
    private static String mPath = "/action";
    private DelayedConfirmationView delayedConfirmationView;
    private static Resources mResources;
    private GestureDetector mGestureDetector;
    private DismissOverlayView mDismissOverlayView;
    private static GridViewPager mPager;
    private static ImageView mPageMainIndicator;
    private static ImageView mPageActionsIndicator;
    /**
     * Handles messages on mWearHandlerThread rather than the UI thread, so every view change
     * inside it goes through runOnUiThread.
     */
    public static Handler WearHandler;
    /**
     * Replaced each time initWearSplashHandler runs, after the previous thread has been quit.
     */
    private static HandlerThread mWearHandlerThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_splash_wear);
        mContext = this;
        mActivity = this;
        mResources = getResources();
        // Publishes this instance into the AppSharedWear globals for the rest of the app.
        AppSharedWear.gContext = this;
        AppSharedWear.gActivity = this;
        AppSharedWear.gResources = mResources;
        // Clearing AppStatus before setting the main-activity bit drops any CONNECTED bit left
        // from an earlier run, so the next ready message from the phone is answered again.
        AppSharedWear.AppStatus = AppSharedWear.APP_STATUS_NONE;
        AppSharedWear.AppStatus |= AppSharedWear.APP_STATUS_ACTIVITY_MAIN;
        // The static client is about to be replaced, and its callbacks still point at the previous
        // activity, so a connected client is disconnected first.
        if( googleClient != null && googleClient.isConnected())
            googleClient.disconnect();
        // A successful connection leads to onConnected, and a failed one leads to
        // onConnectionFailed.
        googleClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        Bundle extras = getIntent().getExtras();
        int key = 0;
        if( extras != null ) {
            // Without extras, key stays 0.
            key = extras.getInt("com.velleren.cameratrigger." + "EXTRA_MESSAGE");
        }
        // Both branches connect the client, so the extra's value does not change the outcome here.
        if( key > 0 && key == 10000 ) {
            googleClient.connect();
        }
        else {
            googleClient.connect();
        }
        delayedConfirmationView = (DelayedConfirmationView)findViewById(R.id.timer);
        mTextInfo = (TextView) findViewById(R.id.textViewInfo);
        // The info text starts hidden and the phone prompt starts visible; the prompt stays until
        // a ready message from the phone hides it.
        mTextInfo.setVisibility(View.GONE);
        mLayoutPhone = (FrameLayout)findViewById(R.id.layoutPhone);
        mLayoutPhone.setVisibility(View.VISIBLE);
        mButtonPhone = (ImageView) findViewById(R.id.imageViewPhone);
        mButtonPhone.setImageResource(R.drawable.common_full_open_on_phone);
        // A tap shows the confirmation timer and asks the phone to start its activity.
        mButtonPhone.setOnClickListener(handlePhone);
        mPageMainIndicator = (ImageView) findViewById(R.id.indicator_0);
        mPageActionsIndicator = (ImageView) findViewById(R.id.indicator_1);
        mPager = (GridViewPager) findViewById(R.id.pager);
        mPager.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Records whether the screen is round before passing the insets on, so the pager
                // still lays out with them.
                AppSharedWear.gIsRound = insets.isRound();
                mPager.onApplyWindowInsets(insets);
                return insets;
            }
        });
        mPager.setOnPageChangeListener(new GridViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                                       int rowOffsetPixels, int columnOffsetPixels) {
            }
            @Override
            public void onPageSelected(int row, int col) {
                setPageIndicator(col);
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // The adapter supplies the pages, and its column index drives setPageIndicator through the
        // listener above.
        mPager.setAdapter(new AppSharedWearGridPagerAdapter(this, getFragmentManager()));

    }
    /**
     * Stores the column in gCurrentPage first. Only columns 0 and 1 change the dot images; for any
     * other column, only gCurrentPage changes.
     */
    private static void setPageIndicator(int col) {
        try {
            AppSharedWear.gCurrentPage = col;
            if (col == 0) {
                mPageMainIndicator.setImageResource(R.drawable.selected);
                mPageActionsIndicator.setImageResource(R.drawable.not_selected);
            } else if (col == 1) {
                mPageMainIndicator.setImageResource(R.drawable.not_selected);
                mPageActionsIndicator.setImageResource(R.drawable.selected);
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }
    /**
     * Sends the start command on the /start-activity path, unlike the ready and finished commands,
     * which use /message.
     */
    View.OnClickListener handlePhone = new View.OnClickListener() {
        @Override
        public void onClick(final View arg0) {
            try {
                ShowTimer();
                mPath = "/start-activity";
                mCommand = String.valueOf(WearListenerService.ACTION_START_FROM_WEAR);
                // getNodes blocks on await(), so node lookup and sending run off the UI thread.
                // The thread sends copies taken before start(), which other senders cannot
                // overwrite.
                final String path = mPath, command = mCommand;
                Thread thread = new Thread() {
                    public void run() {
                        Collection<String> nodes = getNodes();
                        for (String node : nodes) {
                            SendWearMessage(node, path, command);
                        }
                    }
                };
                thread.start();
            }
            catch( Exception ex ) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Each call restarts the view with a 2000 ms total and this activity as the listener;
     * onTimerFinished hides it again.
     */
    public void ShowTimer() {
        delayedConfirmationView.setVisibility(View.VISIBLE);
        delayedConfirmationView.setTotalTimeMs(NUM_SECONDS * 1000 * 2);
        delayedConfirmationView.setListener(this);
        delayedConfirmationView.start();
    }

    @Override
    public void onTimerFinished(View v) {
        delayedConfirmationView.setVisibility(View.GONE);
    }

    @Override
    public void onTimerSelected(View v) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // WearHandler is static, so the thread and handler are created only when no earlier
            // instance has already made them.
            if( WearHandler == null)
                initWearSplashHandler();
            // Rebuilds the client if none exists and connects it if it is not connected, so
            // returning to the screen reaches onConnected again.
            if( googleClient == null ) {
                googleClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            }
            if (googleClient != null && !googleClient.isConnected())
                googleClient.connect();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void finish() {
        // The superclass call runs first; the notification below still uses the static client
        // after the activity is marked finishing.
        super.finish();
        try {
            // AppStatus is set to NONE before the send, so onDestroy, which checks the same
            // condition, skips its own finished message for this instance.
            if( AppSharedWear.AppStatus != AppSharedWear.APP_STATUS_NONE ) {
                AppSharedWear.AppStatus = AppSharedWear.APP_STATUS_NONE;
                if (googleClient != null && googleClient.isConnected()) {
                    mPath = "/message";
                    mCommand = String.valueOf(WearListenerService.ACTION_FINISHED_FROM_WEAR);
                    final String path = mPath, command = mCommand;
                    Thread thread = new Thread() {
                        public void run() {
                            Collection<String> nodes = getNodes();
                            for (String node : nodes) {
                                SendWearMessage(node, path, command);
                            }
                        }
                    };
                    thread.start();
                    // The listener is removed right after start() without waiting for the thread,
                    // which sends through the static client and does not touch the listener.
                    Wearable.NodeApi.removeListener(googleClient, this);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (googleClient != null && !googleClient.isConnected())
                googleClient.connect();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if( AppSharedWear.AppStatus == AppSharedWear.APP_STATUS_NONE ) {
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Mirrors finish. It sends the finished command only when finish has not already reset
            // AppStatus, for example when the system destroys the activity without a call to
            // finish.
            if( AppSharedWear.AppStatus != AppSharedWear.APP_STATUS_NONE ) {
                AppSharedWear.AppStatus = AppSharedWear.APP_STATUS_NONE;
                if (googleClient != null && googleClient.isConnected()) {
                    mPath = "/message";
                    mCommand = String.valueOf(WearListenerService.ACTION_FINISHED_FROM_WEAR);
                    final String path = mPath, command = mCommand;
                    Thread thread = new Thread() {
                        public void run() {
                            Collection<String> nodes = getNodes();
                            for (String node : nodes) {
                                SendWearMessage(node, path, command);
                            }
                        }
                    };
                    thread.start();
                    Wearable.NodeApi.removeListener(googleClient, this);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        //: send initial message to check remote listener app
        try {
            // Listeners are added on every connection, and the ready command tells the phone that
            // the watch app is up.
            Wearable.NodeApi.addListener(googleClient, this);
            // Incoming messages go to the receiver held in AppSharedWear rather than to this
            // activity.
            Wearable.MessageApi.addListener(googleClient, AppSharedWear.mWearMessageReceiver);
            mPath = "/message";
            mCommand = String.valueOf(WearListenerService.ACTION_READY_FROM_WEAR);
            final String path = mPath, command = mCommand;
            Thread thread = new Thread() {
                public void run() {
                    Collection<String> nodes = getNodes();
                    for (String node : nodes) {
                        SendWearMessage(node, path, command);
                    }
                }
            };
            thread.start();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void onConnectionSuspended(int i) {
    }
    @Override
    public void onPeerConnected(Node node) {
    }
    @Override
    public void onPeerDisconnected(Node node) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            // A failed connection clears AppStatus and removes the node listener before deciding
            // how to recover.
            AppSharedWear.AppStatus = AppSharedWear.APP_STATUS_NONE;
            Wearable.NodeApi.removeListener(googleClient, this);
            displayMessage("Connection failed.");
            if (mResolvingError) {
                // Already attempting to resolve an error.
            } else if (connectionResult.hasResolution()) {
                try {
                    mResolvingError = true;
                    // The result comes back to this activity under REQUEST_RESOLVE_ERROR.
                    connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    googleClient.connect();
                }
            } else {
                // Show dialog using GooglePlayServicesUtil.getErrorDialog()
                int errorCode = connectionResult.getErrorCode();
                // With no resolution available, Play services builds a dialog for the error code,
                // shown on the latest activity instance.
                Dialog myDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,mActivity,REQUEST_RESOLVE_ERROR);
                myDialog.show();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //: wearHandler calls
    public static void initWearSplashHandler() {
        if( mWearHandlerThread != null ) {
            try { mWearHandlerThread.quitSafely(); }
            catch ( Exception ex ) {
                mWearHandlerThread.quit();
            }
        }
        if ( mWearHandlerThread != null ) {
            mWearHandlerThread.quit();
            mWearHandlerThread = null;
        }
        // The new handler is bound to this thread's looper, so handleMessage never runs on the UI
        // thread.
        mWearHandlerThread = new HandlerThread("WearHandlerThread");
        mWearHandlerThread.start();
        WearHandler = new Handler(mWearHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                // Messages that arrive before any activity has been created are dropped.
                if( mActivity == null) return;
                switch (msg.what)
                {
                    case AppSharedWear.MESSAGE_SETTINGS_VALUES: //: message without UI update
                        msg.getData().getString("message");
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        break;
                    // The message is compared with the string form of the integer action
                    // constants.
                    case AppSharedWear.MESSAGE_STATUS_MESSAGE: //: Show/Hide Phone Image Update
                        Bundle bundleWearSplash = msg.getData();
                        final String messagePhoneUpdate = bundleWearSplash.getString("message");
                        if( messagePhoneUpdate.equalsIgnoreCase(String.valueOf(WearListenerService.ACTION_READY_FROM_MOBILE)) ) {
                            // The reply is sent only when the CONNECTED bit is not set. AppStatus
                            // then becomes exactly CONNECTED, replacing the other bits, so another
                            // ready message from the phone gets no reply while the bit stays set,
                            // and the two devices do not answer each other endlessly.
                            if( (AppSharedWear.AppStatus & AppSharedWear.APP_STATUS_CONNECTED) != AppSharedWear.APP_STATUS_CONNECTED ) {
                                AppSharedWear.AppStatus = AppSharedWear.APP_STATUS_CONNECTED;
                                if (googleClient != null && googleClient.isConnected()) {
                                    mPath = "/message";
                                    mCommand = String.valueOf(WearListenerService.ACTION_READY_FROM_WEAR);
                                    final String path = mPath, command = mCommand;
                                    Thread thread = new Thread() {
                                        public void run() {
                                            Collection<String> nodes = getNodes();
                                            for (String node : nodes) {
                                                SendWearMessage(node, path, command);
                                            }
                                        }
                                    };
                                    thread.start();
                                }
                            }
                            // The phone prompt is hidden on every ready message, whether or not a
                            // reply was sent.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mLayoutPhone.getVisibility() == View.VISIBLE)
                                        mLayoutPhone.setVisibility(View.GONE);
                                }
                            });
                        }
                        else if( messagePhoneUpdate.equalsIgnoreCase(String.valueOf(WearListenerService.ACTION_FINISHED_FROM_MOBILE)) ) {
                            // Clearing AppStatus first means the overridden finish sends nothing
                            // back. For example, with AppStatus at NONE, the check in finish fails
                            // and no finished message goes to the phone.
                            AppSharedWear.AppStatus = AppSharedWear.APP_STATUS_NONE;
                            mActivity.finish();
                        }
                        break;
                    case AppSharedWear.MESSAGE_DISPLAY_MESSAGE: //: Message Receiver
                        Bundle bundleMessage = msg.getData();
                        boolean messageStatic = bundleMessage.getBoolean("messageStatic");
                        final String message = bundleMessage.getString("message");
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        break;
                    case AppSharedWear.MESSAGE_CLOSE_ACTIVITY: //: Finished
                        // Unlike the branch above, AppStatus is left alone here, so finish still
                        // notifies the phone when the status is not NONE.
                        mActivity.finish();
                        break;
                    case AppSharedWear.MESSAGE_OPEN_ACTIVITY: //: Wear Redraw
                        Bundle bundleUpdate = msg.getData();
                        final String messageUpdate = bundleUpdate.getString("message");
                        // There are three cases. With no client, one is built and connected. With
                        // a client that is not connected, connect is called and onConnected later
                        // sends ready. With a connected client, the status is set to CONNECTED and
                        // ready is sent directly.
                        if( googleClient == null ) {
                            googleClient = new GoogleApiClient.Builder(mContext).addApi(Wearable.API).addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)mContext).addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)mContext).build();
                            googleClient.connect();
                        }
                        else {
                            if( !googleClient.isConnected() ) {
                                googleClient.connect();
                            }
                            else {
                                if( (AppSharedWear.AppStatus & AppSharedWear.APP_STATUS_CONNECTED) != AppSharedWear.APP_STATUS_CONNECTED )
                                    AppSharedWear.AppStatus = AppSharedWear.APP_STATUS_CONNECTED;
                                mPath = "/message";
                                mCommand = String.valueOf(WearListenerService.ACTION_READY_FROM_WEAR);
                                final String path = mPath, command = mCommand;
                                Thread thread = new Thread() {
                                    public void run() {
                                        Collection<String> nodes = getNodes();
                                        for (String node : nodes) {
                                            SendWearMessage(node, path, command);
                                        }
                                    }
                                };
                                thread.start();
                            }
                        }
                        break;
                    case AppSharedWear.MESSAGE_PREVIEW_DATA_READY: //: handle timer progress wear
                        // The actions fragment is signalled through its own handler with an empty
                        // message of 0.
                        AppSharedWearGridPagerAdapter.ActionsFragment.UpdateImageHandler.sendEmptyMessage(0);
                        break;
                    case AppSharedWear.MESSAGE_TRIGGER_DATA_READY: //: handle trigger data wear
                        Bundle bundleData = msg.getData();
                        boolean messageStaticData = bundleData.getBoolean("messageStatic");
                        String messageData = bundleData.getString("message");
                        // The trigger values are parsed off the UI thread, and only the fragment
                        // refresh is posted to it.
                        AppSharedWear.WearTriggerData.setValueFromString(messageData);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayTriggerData();
                            }
                        });
                        break;
                }
            }
        };
    }
    /**
     * Sends nothing unless the static client is connected. The text is encoded with the platform
     * default charset through getBytes(), and the send is asynchronous, so this returns before
     * delivery.
     */
    public static void SendWearMessage(String node, String path, String message) {

        try {
            if (googleClient != null && googleClient.isConnected()) {
                if (googleClient != null) {
                    Wearable.MessageApi.sendMessage(googleClient, node, path, message.getBytes()).setResultCallback(
                            new ResultCallback<MessageApi.SendMessageResult>() {
                                @Override
                                public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                    if (!sendMessageResult.getStatus().isSuccess()) {
                                    }
                                }
                            }
                    );
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * await() blocks until the node list arrives, so every caller here runs it on a worker thread.
     * The result is empty when the client is not connected or the call throws, and the HashSet
     * removes any duplicate node ids.
     */
    public static Collection<String> getNodes() {
        HashSet<String> results = new HashSet<String>();
        try {
            if (googleClient != null && googleClient.isConnected()) {
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();
                for (Node node : nodes.getNodes()) {
                    results.add(node.getId());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return results;
    }
    /**
     * Handler() with no looper binds to the looper of the thread that initializes this class.
     */
    public static Handler mHidePhoneHandler = new Handler();
    /**
     * Hides the phone prompt if it is still visible; exceptions are only printed.
     */
    public static Runnable mHidePhoneRunnable = new Runnable() {
        @Override
        public void run()
        {
            try {
                if(mLayoutPhone.getVisibility() == View.VISIBLE)
                    mLayoutPhone.setVisibility(View.GONE);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Bound, like mHidePhoneHandler, to the looper of the thread that initializes the class.
     */
    public static Handler hideMessageHandler = new Handler();
    public static Runnable hideMessageRunnable = new Runnable() {
        @Override
        public void run()
        {
            mTextInfo.setVisibility(View.GONE);
        }
    };
    /**
     * On the UI thread, schedules hideMessageRunnable 1500 ms later, which hides the info text.
     */
    public static void displayMessage(String message) {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideMessageHandler.postDelayed(hideMessageRunnable, 1500);
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes the main fragment from AppSharedWear.WearTriggerData; it is called on the UI
     * thread after the trigger data has been parsed.
     */
    public static void displayTriggerData() {
        try {
            AppSharedWearGridPagerAdapter.MainFragment.SetDataValues();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
