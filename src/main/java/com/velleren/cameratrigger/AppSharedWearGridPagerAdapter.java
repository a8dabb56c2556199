/*
 * Supplies the watch's one-row, two-page grid: column 0 is MainFragment, which shows the trigger
 * state from AppSharedWear.WearTriggerData with a start/stop button, and column 1 is
 * ActionsFragment, which shows the phone's preview image with refresh controls. Both fragments are
 * lazily created singletons that keep their views in static fields. This lets static methods such
 * as SetDataValues and UpdateImage redraw whichever view was inflated last. Taps start a
 * background thread that sends a "/action" message carrying a WearListenerService command to each
 * node returned by AppSplashWear.getNodes. The preview returns through AppSharedWear's listener,
 * after which UpdateImage shows gPreviewFromMobile.
 */
package com.velleren.cameratrigger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.view.DelayedConfirmationView;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.ImageReference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

@SuppressLint("NewApi")
public class AppSharedWearGridPagerAdapter extends FragmentGridPagerAdapter {

	/**
	 * Set by every constructor call, so it holds the context of the most recent adapter.
	 */
	public static Context mContext;
	public static SimpleDateFormat formatDate = new SimpleDateFormat("HH:mm:ss");
    public final int ROWS = 1;
    public final int COLUMNS = 2;
		
	public AppSharedWearGridPagerAdapter (Context context, FragmentManager fm) {
		super(fm);
		mContext = context;
	}
	
	/**
	 * The row is ignored because there is only one. A column outside 0..1 returns null.
	 */
	@Override
	public Fragment getFragment(int row, int column) {
		// A Fragment must be returned for the current row and column
		Fragment fragment = null;
		
		try {
			if (column == 0) {
				fragment = MainFragment.getInstance();	
			} else if (column == 1) {
				fragment = ActionsFragment.getInstance();				
			}
		} catch (Exception e) { e.printStackTrace(); }
		
		return fragment;
	}

	@Override
	public int getRowCount() {
		return ROWS;
	}
	
	@Override
    public int getColumnCount(int row) {
        return COLUMNS;
    }

	@Override
	public ImageReference getBackground(int row, int column) {
		return null;
	}
	
public static class MainFragment extends Fragment {

	/**
	 * Single shared instance, so every adapter receives the same fragment object.
	 */
	private static MainFragment mainFragment = null;
	private String NAME = "MAIN";
	private TextView txtInfo = null;
	/**
	 * Static, so the path and command are shared by all taps and instances.
	 */
	private static String mPath = "/action";
	private static String mCommand = "";
	
	/**
	 * Static view references set in onCreateView. They stay null until the page is inflated, which
	 * SetDataValues checks before using them.
	 */
	public static TextView dataMode;
	public static TextView dataValue;
	public static TextView currentTime;
	public static ImageView btnStart;
	public static ImageView imgMode;
	public static ImageView imgAlarms;

	public MainFragment() {
		
	};
	
	public static MainFragment getInstance() {
		if (mainFragment == null) {
			mainFragment = new MainFragment();
		}
		
		return mainFragment;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 // Inflate the layout for this fragment
		
		View v = null;
			
		// No view is built when there is no parent container.
		if (container == null) {
            return null;
        }
		
		// The round or square layout is chosen only here, so gIsRound must be set before the pager
		// inflates its pages.
		if (AppSharedWear.gIsRound) {
			v = inflater.inflate(R.layout.fragment_app_splash_wear_main_round, container, false);
		} else {
			v = inflater.inflate(R.layout.fragment_app_splash_wear_main, container, false);
		}
		
		txtInfo = (TextView) v.findViewById(R.id.textViewInfo);
		txtInfo.setText(NAME);
		
		dataMode = (TextView) v.findViewById(R.id.textViewMode);
		dataValue = (TextView) v.findViewById(R.id.textViewDataValue);
		// Letter spacing is applied only on Lollipop (API 21) or newer, where
		// TextView.setLetterSpacing exists.
		if (Integer.parseInt(android.os.Build.VERSION.SDK)>=Build.VERSION_CODES.LOLLIPOP) {
			dataValue.setLetterSpacing(.05f);
		}
		imgAlarms = (ImageView) v.findViewById (R.id.imageViewAlarms);
		imgAlarms.setImageResource(R.drawable.ic_action_alarms);
		imgMode = (ImageView) v.findViewById (R.id.imageViewMode);
		imgMode.setImageResource(R.drawable.ic_action_camera);
		currentTime = (TextView) v.findViewById(R.id.textViewTime);
		btnStart = (ImageView) v.findViewById (R.id.imageViewStart);
		
		btnStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (AppSharedWear.WearTriggerData != null) {
					
					mPath = "/action";
					// stop command while running, start command otherwise
					if (AppSharedWear.WearTriggerData.Running) {
						mCommand = String.valueOf(WearListenerService.ACTION_COMMAND_STOP_RECORDING);
					} else {
						mCommand = String.valueOf(WearListenerService.ACTION_COMMAND_START_RECORDING);
					}
					
					// Sends one message per connected node off the UI thread, with the path and
					// command taken before it starts, which a later tap cannot overwrite.
					final String path = mPath, command = mCommand;
					Thread thread = new Thread(){
					    @Override
					    public void run(){
					    	AppSplashWear activity = (AppSplashWear) getActivity();

							Collection <String> nodes = AppSplashWear.getNodes();
							for (String node : nodes) {
								 AppSplashWear.SendWearMessage(node, path, command);
							}
					    }
					};
					thread.start();
				}
			}
		});
		
		return v;
	}
		
	
	/**
	 * Redraws the main page from WearTriggerData. Each group of views is guarded by a null check
	 * on one view: imgMode relies on dataMode and imgAlarms on btnStart. The clock line has no
	 * check and falls into the catch when currentTime is missing.
	 */
	public static void SetDataValues() {
		try {
			
			if (dataMode  != null) {
				dataMode.setText(AppSharedWear.WearTriggerData.Mode);
				// Modes are matched ignoring case, and any other mode keeps the previous icon.
				if (AppSharedWear.WearTriggerData.Mode.equalsIgnoreCase("preview")) {
					imgMode.setImageResource(R.drawable.ic_action_picture);
				} else if (AppSharedWear.WearTriggerData.Mode.equalsIgnoreCase("photo")) {
					imgMode.setImageResource(R.drawable.ic_action_camera);
				} else if (AppSharedWear.WearTriggerData.Mode.equalsIgnoreCase("video")) {
					imgMode.setImageResource(R.drawable.ic_action_video);
				}
			}
			
			if (dataValue != null) {
				dataValue.setText(AppSharedWear.WearTriggerData.Counts);
			}
				
			if (btnStart != null) {
				
				// Running switches both the button image and the alarm icon, so a running trigger
				// shows stop together with the light alarm icon.
				if (AppSharedWear.WearTriggerData.Running) {
					btnStart.setImageResource(R.drawable.img_stop);
					imgAlarms.setImageResource(R.drawable.ic_action_alarms_light);
				} else {
					btnStart.setImageResource(R.drawable.img_start_my_record);
					imgAlarms.setImageResource(R.drawable.ic_action_alarms);
				}
			}
			
			// Shows the watch's own clock at refresh time, not the Time field carried in
			// WearTriggerData.
			Date dt =new Date(System.currentTimeMillis());	
			currentTime.setText(formatDate.format(dt));
			
		} catch (Exception e) { e.printStackTrace(); }
	}
	
}

	/**
	 * Remote-view page: tapping the image or the refresh button shows a short confirmation
	 * countdown and asks the phone for a new preview image.
	 */
	public static class ActionsFragment extends Fragment implements DelayedConfirmationView.DelayedConfirmationListener {
		
		private static ActionsFragment actionsFragment = null; 
		private String NAME = "REMOTE VIEW";
		private TextView txtInfo = null;
		private static String mPath = "/image";
		private static String mCommand = "";
		/**
		 * Holds the first activity seen; later onCreateView calls leave it unchanged.
		 */
		public static Activity mActivity;
		public static ImageView imageData;
		private static ImageButton imageRefresh;
		/**
		 * ShowTimer multiplies this by 1500, so the countdown lasts 1 × 1500 = 1500 ms.
		 */
		private final int NUM_SECONDS = 1;
		private DelayedConfirmationView delayedConfirmationView;
		
		public ActionsFragment() {
			
		};
		
		public static ActionsFragment getInstance() {
			if (actionsFragment == null) {
				actionsFragment = new ActionsFragment();
			}
			
			return actionsFragment;
		}
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			 // Inflate the layout for this fragment
			View v = null;
			
				
			if (container == null) {
	            return null;
	        }

			if (mActivity == null) {
				mActivity = getActivity();
			}
			
			if (AppSharedWear.gIsRound) {
				v = inflater.inflate(R.layout.fragment_app_splash_wear_actions_round, container, false);
			} else {
				v = inflater.inflate(R.layout.fragment_app_splash_wear_actions, container, false);
			}

			txtInfo = (TextView) v.findViewById(R.id.textViewInfo);
			txtInfo.setText(NAME);
		
			delayedConfirmationView = (DelayedConfirmationView) v.findViewById(R.id.timer);
			
			imageData = (ImageView) v.findViewById(R.id.imageViewActions);
			
			imageData.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// The countdown starts before the request so it appears at once.
						ShowTimer();
						if (AppSharedWear.WearTriggerData != null) {
							mPath = "/action";
							// refresh command
							mCommand = String.valueOf(WearListenerService.ACTION_REQUEST_PREVIEW_IMAGE);
				
							// The thread reads the static mPath and mCommand when it runs, not
							// when it is created.
							Thread thread = new Thread(){
							    @Override
							    public void run(){
									AppSplashWear activity = (AppSplashWear) getActivity();

									Collection <String> nodes = AppSplashWear.getNodes();
									for (String node : nodes) {
										 AppSplashWear.SendWearMessage(node, mPath, mCommand);
									}
							    }
							};
							thread.start();
						}
					} catch (Exception e) { e.printStackTrace(); }
				}
			});
			
			imageRefresh = (ImageButton) v.findViewById(R.id.imageButtonRefresh);
			imageRefresh.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						ShowTimer();
						// Removing any pending post first means that taps arriving before the
						// queue drains collapse into one send.
						sendRefreshHandler.removeCallbacks(sendRefreshRunnable);
						sendRefreshHandler.post(sendRefreshRunnable);
						
					} catch (Exception e) { e.printStackTrace(); }
				}
			});
			
			return v;
		}

		/**
		 * new Handler() binds to the Looper of the thread that first loads this class, so the
		 * runnable runs on that thread.
		 */
		private static Handler sendRefreshHandler = new Handler();
		private static Runnable sendRefreshRunnable = new Runnable() {
			@Override
			public void run() {
				sendRefreshMessage();
			}
		};
		
		/**
		 * WearGpsData is used only as a non-null gate. The method then sends
		 * ACTION_REQUEST_PREVIEW_IMAGE on "/action" to every node from a new thread.
		 */
		private static void sendRefreshMessage() {
			try {
				if (AppSharedWear.WearGpsData != null) {
					mPath = "/action";
					// refresh command
					mCommand = String.valueOf(WearListenerService.ACTION_REQUEST_PREVIEW_IMAGE);
		
					Thread thread = new Thread(){
					    @Override
					    public void run(){
							AppSplashWear activity = (AppSplashWear) mActivity;
	
							Collection <String> nodes = AppSplashWear.getNodes();
							for (String node : nodes) {
								 AppSplashWear.SendWearMessage(node, mPath, mCommand);
							}
					    }
					};
					thread.start();
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		/**
		 * Every message posted here redraws the image; the message contents are ignored.
		 */
		public static Handler UpdateImageHandler = new Handler () {
			@Override 
			public void handleMessage(Message msg) {
				UpdateImage();
			}
		};
		
		/**
		 * Shows the latest decoded preview scaled to fit, and a null gPreviewFromMobile clears the
		 * image.
		 */
		public static void UpdateImage() {
			try {
				if (imageData != null) {
					imageData.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageData.setImageBitmap(AppSharedWear.gPreviewFromMobile);
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		/**
		 * Depends on onCreateView having set delayedConfirmationView. Each call restarts the
		 * countdown with this fragment as its listener.
		 */
		public void ShowTimer() {
			delayedConfirmationView.setVisibility(View.VISIBLE);
			
			delayedConfirmationView.setTotalTimeMs(NUM_SECONDS * 1500);
			
			// set listener
			delayedConfirmationView.setListener(this);

			// start timer
			delayedConfirmationView.start();
		}
		
		/**
		 * Hides the countdown once it ends, while selecting it does nothing.
		 */
		@Override
		public void onTimerFinished(View view) {
			delayedConfirmationView.setVisibility(View.GONE);
		}

		@Override
		public void onTimerSelected(View view) {
			
		}
		
	}
}
