/*
 * Holds process-wide state shared by the watch activity, its pager pages and the phone message
 * listener. This includes static flags, the last preview image from the phone, trigger and GPS
 * snapshots, and the integer codes used as Message.what values. Phone messages reach
 * mWearMessageReceiver, which decodes image payloads into gPreviewData and gPreviewFromMobile
 * before posting to AppSplashWear.WearHandler. The trigger and GPS holders convert to and from
 * text split by ":::". All fields are static, so every reader in the process sees the same values
 * that the listener and pages last wrote.
 */
package com.velleren.cameratrigger;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;

import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;

import net.iharder.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AppSharedWear {
	
	public static boolean gIsRound = false;
	public static int gCurrentPage = 0;
	public static Activity gActivity = null;
	public static Context gContext = null;
	/**
	 * Raw JPEG bytes from the latest /image message, replaced on each one and then decoded into
	 * gPreviewFromMobile.
	 */
	public static byte[] gPreviewData;
	
	public static String gPathFromMobile = "";
	public static String gMessageFromMobile = "";
	public static String gMessageFromMobileDisplay = "";
	public static boolean gActivityFromSettings = false;
	public static int gCameraZoomValue = 0;
	public static int gCameraZoomMin = 0;
	public static int gCameraZoomMax = 0;
	public static List<Integer> gCameraZoomValues = null;
	public static String[] gPreviewDataMessages;
	public static boolean gCameraZoomEnabled = true;
	public static String gPreviewDataString = "";
	public static Bitmap gPreviewFromMobile = null;
	public static Resources gResources = null;
	
	/**
	 * Shared 24-hour formatter used by the timed TriggerData constructor, giving text such as
	 * 14:05:09.
	 */
	public static SimpleDateFormat formatDate = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Single trigger snapshot read by MainFragment; it starts with Running false, Mode "preview",
	 * Counts "0" and Time null.
	 */
	public static TriggerData WearTriggerData = new TriggerData();
	
	/**
	 * The status flags other than NONE are distinct powers of two from 0x0002 to 0x0800, so they
	 * can be combined with | in AppStatus and tested with &. NONE is zero, which means no flag is
	 * set.
	 */
	public static final int APP_STATUS_NONE = 0x0000;
	public static final int APP_STATUS_CONNECTED = 0x0002;
	public static final int APP_STATUS_PREVIEW_RUNNING = 0x0004;
	public static final int APP_STATUS_PREVIEW_PAUSED = 0x0008;
	public static final int APP_STATUS_PREVIEW_STOPPED = 0x0010;
	public static final int APP_STATUS_ACTION_PHOTO = 0x0020;
	public static final int APP_STATUS_ACTION_VIDEO = 0x0040;
	public static final int APP_STATUS_ACTION_PHOTO_TAKING = 0x0080;
	public static final int APP_STATUS_ACTION_VIDEO_RECORDING = 0x0100;
	public static final int APP_STATUS_ACTION_RUNNING = 0x0200;
	public static final int APP_STATUS_ACTIVITY_MAIN = 0x0400;
	public static final int APP_STATUS_ACTIVITY_SETTINGS = 0x0800;
	
	/**
	 * CameraAction holds one of these two values and starts as photo.
	 */
	public static final int CAMERA_ACTION_PHOTO = 10;
	public static final int CAMERA_ACTION_VIDEO = 11;
	public static int CameraAction = CAMERA_ACTION_PHOTO;
	public static int AppStatus = APP_STATUS_NONE;

	/**
	 * Codes are not unique across groups: MESSAGE_PREVIEW_STARTED and MESSAGE_RESULT_GOOD are both
	 * 1, and MESSAGE_PREVIEW_DATA_NONE and MESSAGE_RESULT_ERROR are both 3. A code only has
	 * meaning together with the channel that carries it.
	 */
	public static final int MESSAGE_PREVIEW_STARTED = 1;
	public static final int MESSAGE_PREVIEW_STOPPED = 2;
	public static final int MESSAGE_PREVIEW_DATA_NONE = 3;
	public static final int MESSAGE_PREVIEW_DATA_READY = 4;
	public static final int MESSAGE_CAMERA_AUTOFOCUSING = 5;
	public static final int MESSAGE_CAMERA_ZOOMING = 6;
	public static final int MESSAGE_PHOTO_TAKE = 7;
	public static final int MESSAGE_PHOTO_SAVED = 8;
	public static final int MESSAGE_PHOTO_READY = 9;
	public static final int MESSAGE_ERROR_PREVIEW = 10;
	public static final int MESSAGE_ERROR_CAMERA = 11;
	public static final int MESSAGE_ERROR_PHOTO = 12;
	public static final int MESSAGE_PHOTO_RESULT = 14;
	public static final int MESSAGE_PHOTO_TAKE_BY_CAM = 15;
	public static final int MESSAGE_PREVIEW_REQUEST = 13;
	public static final int MESSAGE_PREVIEW_STOP_REQUSET = 16;
	public static final int MESSAGE_PREVIEW_PAUSE_REQUEST = 21;
	public static final int MESSAGE_PREVIEW_RESTART = 20;
	
	public static final int MESSAGE_SET_VIDEOSIZE = 500;
	public static final int MESSAGE_SET_VIDEODURATION = 501;
	public static final int MESSAGE_SET_PREVIEWSIZE = 512;
	public static final int MESSAGE_SET_PREVIEWQUALITY = 513;
	public static final int MESSAGE_VIDEO_ERROR = 33;
	public static final int MESSAGE_VIDEO_RECORD = 30;
	public static final int MESSAGE_VIDEO_STOP = 31;
	public static final int MESSAGE_VIDEO_READY = 32;
	public static final int MESSAGE_VIDEO_RECORDING = 34;
	public static final int MESSAGE_VIDEO_SAVED = 35;
	public static final int MESSAGE_VIDEO_RECORD_BY_CAM = 37;
	public static final int MESSAGE_VIDEO_RESULT = 36;
	
	public static final int MESSAGE_SETTINGS_REQUEST = 50;
	public static final int MESSAGE_SETTINGS_COMMAND = -4001;
	public static final int MESSAGE_SETTINGS_VALUES = -5001;
	public static final int MESSAGE_SETTINGS_SET = -6001;
	public static final int MESSAGE_PICTURESIZE_REQUEST = 51;
	public static final int MESSAGE_JPEGQUALITY_REQUEST = 52;
	public static final int MESSAGE_FOCUSMODE_REQUEST = 53;
	public static final int MESSAGE_FLASHMODE_REQUEST = 54;
	public static final int MESSAGE_SET_PICTURESIZE = 55;
	public static final int MESSAGE_SET_JPEGQUALITY = 56;
	public static final int MESSAGE_SET_FOCUSMODE = 57;
	public static final int MESSAGE_SET_FLASHMODE = 58;
	public static final int MESSAGE_SET_VIDEOMODE = 59;
	public static final int MESSAGE_FRAMERATE_REQUEST = 60;
	
	public static final int MESSAGE_ZOOMDEFAULT_REQUEST = 70;
	public static final int MESSAGE_ZOOMIN_REQUEST = 71;
	public static final int MESSAGE_ZOOMOUT_REQUEST = 72;
	public static final int MESSAGE_ZOOM_SET = 73;
	public static final int MESSAGE_ZOOM_SET_VALUE_REQUEST = 74;
	public static final int MESSAGE_ZOOM_VALUES_REQUEST = 75;
	public static final int MESSAGE_ZOOM_TOGGLE = 76;
	public static final int MESSAGE_GPS_TOGGLE = 77;
	public static final int MESSAGE_GPS_DATA_READY = -4;
	
	public static final int MESSAGE_PREVIEWQUALITY_REQUEST = 511;
	public static final int MESSAGE_PREVIEWSIZE_REQUEST = 510; 
	public static final int MESSAGE_VIDEOSIZE_REQUEST = 502;
	public static final int MESSAGE_VIDEODURATION_REQUEST = 503;
	
	/**
	 * Negative codes sit apart from the positive request codes; the listener below posts -2002 for
	 * status text and -5 for trigger data.
	 */
	public static final int MESSAGE_CLOSE_ACTIVITY = -1001;
	public static final int MESSAGE_OPEN_ACTIVITY = -1000;
	public static final int MESSAGE_DISPLAY_MESSAGE = -2001;
	public static final int MESSAGE_STATUS_MESSAGE = -2002;
	
	public static final int MESSAGE_TRIGGER_DATA_READY = -5;
	public static final int MESSAGE_RESULT_ERROR = 3;
	public static final int MESSAGE_RESULT_GOOD = 1;
	public static final int MESSAGE_RESULT_NOTAVAILABLE = 2;
	public static final int MESSAGE_RESULT_UNKNOWN = 9;
	
	public static final int MESSAGE_ACTION_COMMAND = -3001;
	public static final int MESSAGE_ACTION_CANCEL = -999;
	
	public static final int MESSAGE_PHOTO_TAKE_REQUEST = 700;
	
	/**
	 * Registered with Wearable.MessageApi when the watch connects. Each message from the phone goes to
	 * AppSplashWear.WearHandler with its text as "message": /message as -2002, /data as -5, and /image
	 * (DATASTART:::<jpeg byte count>:::<Base64>) as 4 once the JPEG is decoded into gPreviewFromMobile.
	 */
	public static MessageApi.MessageListener mWearMessageReceiver = new MessageApi.MessageListener() {
		  @Override
		  public void onMessageReceived(MessageEvent messageEvent) {
			String dataPath = messageEvent.getPath();
			// The payload is decoded with the platform default charset, and this same string is
			// forwarded for every path.
			String message = new String(messageEvent.getData());
			// Zero means nothing is posted. Unknown paths, and images that fail to decode, leave
			// it at 0 and are dropped.
			int what = 0;
			
			switch (dataPath)
			  {
			  case "/message":
				  what = MESSAGE_STATUS_MESSAGE;
				  break;
			  case "/data":
				  what = MESSAGE_TRIGGER_DATA_READY;
				  break;
			  case "/image":
				  try {
					  // Index 2 is the Base64 part after the marker and byte count; the count is
					  // not compared with the decoded length. A payload with fewer than three
					  // parts throws here and is only logged.
					  gPreviewData = Base64.decode(message.split(":::")[2]);
					  // decodeByteArray returns null instead of throwing for bytes that are not an
					  // image. In that case gPreviewFromMobile becomes null while code 4 is still
					  // posted.
					  gPreviewFromMobile = BitmapFactory.decodeByteArray(gPreviewData, 0, gPreviewData.length);
					  what = MESSAGE_PREVIEW_DATA_READY;
				  } catch (Exception e) { e.printStackTrace(); }
				  break;
			  }
			// The handler receives the raw text under "message" even for /image, where it still
			// contains the whole Base64 part.
			if (what != 0) {
				Bundle myBundle = new Bundle();
				myBundle.putString("message", message);
				Message msg = AppSplashWear.WearHandler.obtainMessage(what);
				msg.setData(myBundle);
				msg.sendToTarget();
			}
		  }
		};
	
	/**
	 * Snapshot of the phone's trigger state, exchanged as
	 * TRIGGER:::<time>:::<running>:::<mode>:::<counts>.
	 */
	public static class TriggerData {
		public boolean Running = false;
		public String Mode = "preview";
		public String Counts = "0";
		private String dataString="TRIGGER:::";
		public String Time;

		public TriggerData() {
			
		};
		
		/**
		 * Stamps Time from the current clock through formatDate; the no-argument constructor
		 * leaves Time null.
		 */
		public TriggerData(boolean isRunning, String Mode, String counts) {
			try {
				Date dt = new Date(System.currentTimeMillis());	
				this.Time = formatDate.format(dt);
				this.Running = isRunning;
				this.Mode = Mode;
				this.Counts = counts;
			} catch (Exception e) { e.printStackTrace(); }
		};
		
		/**
		 * Only text whose first part is TRIGGER is read. Fields are set in order, so a three-part
		 * string sets Time and Running and then throws on values[3]; the exception is caught and
		 * Mode and Counts keep their old values. Example: "TRIGGER:::12:00:01:::true:::photo:::7"
		 * gives Time 12:00:01, Running true, Mode photo and Counts 7. Any running text other than
		 * "true" parses as false.
		 */
		public void setValueFromString(String value)
		{
			try {
				String[] values = value.split(":::");
				
				if (values[0].equals("TRIGGER")) {
					this.Time = values[1];
					this.Running = Boolean.parseBoolean(values[2]);
					this.Mode = values[3];
					this.Counts = values[4];
				}
			} catch (Exception e) { e.printStackTrace(); }
		}

		/**
		 * Rebuilds dataString on each call. Counts is written as "0" whenever Running is false, so
		 * a stopped trigger reports zero; a Time never set prints as "null".
		 */
		public String toString ()
		{
			try {
				
				dataString = "TRIGGER:::";
				dataString = dataString + this.Time + ":::";
				dataString = dataString + String.valueOf(this.Running) + ":::";
				dataString = dataString + this.Mode + ":::";
				dataString = dataString + (this.Running ? this.Counts:"0");
				
			} catch (Exception e) { e.printStackTrace(); }
			
			return dataString;
		}
	}
	
	/**
	 * GPS snapshot read as GPS:::<recording>:::<speed
	 * mode>:::<speed>:::<direction>:::<altitude>:::<rotation>:::<fixed>:::<record mode>.
	 */
	public static class WearGpsDataClass {
		private String dataString="GPS:::";
		public String SpeedMode = "MPH";
		public String Direction = "N";
		public String Speed = "000";
		public String Altitude = "0000";
		public boolean RecordingStatus = false;
		public boolean GpsFixed = false;
		public String Rotation = "0";
		public String RecordMode = "gv";
			
		/**
		 * Reads nine parts, with indexes 1 and 7 as booleans. Earlier fields are assigned before
		 * later indexes are read, so an eight-part string updates everything except RecordMode and
		 * then throws into the catch.
		 */
		public void setValueFromString(String value)
		{
			try {
				String[] values = value.split(":::");
				
				if (values[0].equals("GPS")) {
					this.SpeedMode = values[2];
					this.Speed = values[3];
					this.Direction = values[4];
					this.Altitude = values[5];
					this.Rotation = values[6];
					this.RecordingStatus = Boolean.parseBoolean(values [1]);
					this.GpsFixed = Boolean.parseBoolean(values [7]);
					
					String newRecordMode = values[8];
					if (!newRecordMode.equals(this.RecordMode)) {
						this.RecordMode = newRecordMode;
					} else {
						this.RecordMode = newRecordMode;
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		
		/**
		 * Emits recording, speed mode, speed, direction, altitude, rotation and fixed, matching
		 * the order setValueFromString reads indexes 1 to 7.
		 */
		public String toString()
		{
			this.dataString="GPS:::";
			this.dataString = this.dataString + String.valueOf(this.RecordingStatus) + ":::";
			this.dataString = this.dataString + this.SpeedMode + ":::";
			this.dataString = this.dataString + this.Speed + ":::";
			this.dataString = this.dataString + this.Direction + ":::";
			this.dataString = this.dataString + this.Altitude + ":::";
			this.dataString = this.dataString + this.Rotation + ":::";
			this.dataString = this.dataString + String.valueOf(this.GpsFixed);
			
			return this.dataString;
		}
	}
	
	/**
	 * Shared GPS snapshot; ActionsFragment only checks it for null before sending a refresh.
	 */
	public static WearGpsDataClass WearGpsData = new WearGpsDataClass();
}
