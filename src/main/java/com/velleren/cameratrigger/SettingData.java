/*
 * Holds the notification settings for camera trigger events, persists them in a private
 * SharedPreferences file, and sends notification emails and Dropbox uploads from them.
 * UpdateSettingData writes new values to the fields and saves them, and LoadPreferenceSetting
 * reads them back. SendNotificationEmail and UploadToDropbox share the throttle state
 * NewTriggerEvent, LastSendTime and NextSendTime: a send is skipped while NextSendTime is in the
 * future, a success starts a new window of SendInterval minutes, and a failure re-arms
 * NewTriggerEvent. Both call CreatePreviewImage, which reads LastImagePath, so callers set that
 * path and LastImagePathUpload before a non-test send, and both report results to the UI through
 * Handler messages.
 */
package com.velleren.cameratrigger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

@SuppressLint("NewApi")
public class SettingData
{
	private Context mContext = null;
	public static final String mCryptoSeed = "1111"; 
	private final String preferenceNotificationKey = "NOTIFICATION_KEY";
	private final String EmailSubject = "Camera Trigger Notification Email";
	private final String EmailBodyHeader = "Camera Trigger New Notification Email."; 
	/**
	 * Static, so these bitmaps are shared by every instance; CreatePreviewImage recycles bmp and
	 * sets it to null when it finishes.
	 */
	private static Bitmap newBmp;
	private static Bitmap bmp;
	private static Bitmap icon;
	private static BitmapFactory.Options scaleOption;

	public boolean SendForMotionDetection = false;
	public boolean SendForTimeLapse = false;
	public String GmailAddress = "";
	public String GmailPassword = "";
	public String[] RecipientEmails = null;
	public boolean AttachLastImage = false;
	/**
	 * Minutes between sends; 30 gives a window of 30 * 60 * 1000 = 1,800,000 ms.
	 */
	public Integer SendInterval = 30;
	public boolean UploadToDropbox = false;
	public String LastImagePath = "";
	public String LastImagePathUpload = "";
	/**
	 * A test upload replaces this with a timestamped name, and later emails attach whatever path
	 * it then holds.
	 */
	public String LastImagePathPreview = AppShared.RootFolder+"temp/new.jpg";
	public boolean NewTriggerEvent = false;
	public long TriggerStartTime= 0;
	/**
	 * Milliseconds since the epoch; 0 means nothing has been sent yet, which always lets the
	 * throttle check pass.
	 */
	public long LastSendTime = 0;
	public long NextSendTime = 0;

	public SettingData(Context context)
    {
        mContext = context;
    } 

	public boolean UpdateSettingData(boolean motionDetection, boolean timelapse, boolean dropboxUpload, String gmailAddress, 
		String gmailPassword, String recipientEmails, boolean attachLastImage, Integer sendInterval)
    {
		boolean retValue = false;
		try
		{
			SendForMotionDetection = motionDetection;
			SendForTimeLapse = timelapse;
			UploadToDropbox = dropboxUpload;
			GmailAddress = gmailAddress;
			// An empty password keeps the stored one, so the form can be saved with the password
			// field blank without erasing it.
			if(gmailPassword.length()>0) 
				GmailPassword = gmailPassword;
			// A null list throws here and the method returns false, with the fields above already
			// changed and nothing saved; an empty string splits to {""}, so the array is never
			// null after this line.
			RecipientEmails = recipientEmails.split(",");
			AttachLastImage = attachLastImage;
			SendInterval = sendInterval;
			// Fields are assigned before saving, so a failed save still leaves the new values in
			// memory.
			SaveSettings();
			retValue = true;
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return retValue;
    }  
	private void LoadSettingData()
    {
		try
		{
			LoadPreferenceSetting(mContext);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
    } 
	/**
	 * Joins with commas, the reverse of the split in LoadPreferenceSetting; an empty first item
	 * leaves the result empty, so {"", "a"} gives "a" with no leading comma.
	 */
	public String RecipientEmailsToString()
	{
		String retValue = "";
		try
		{
			if(RecipientEmails!=null)
			{
				for (String item : RecipientEmails)
				{
				    if (retValue.length()<1)
				    	retValue = item;
				    else
				    	retValue += ","+ item;
				}
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return retValue;
	}
    private void SaveSettings()
    {
		// Uses the same preference file name as LoadPreferenceSetting, so the key strings in both
		// methods must match.
		SharedPreferences prefs = mContext.getSharedPreferences(preferenceNotificationKey,Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = prefs.edit();  
		editor.putBoolean("SendForMotionDetection", SendForMotionDetection); 
		editor.putBoolean("SendForTimeLapse", SendForTimeLapse); 
		editor.putString("GmailAddress", GmailAddress); 
		editor.putString("GmailPassword", GmailPassword); 
		editor.putString("RecipientEmails", RecipientEmailsToString()); 
		editor.putBoolean("AttachLastImage", AttachLastImage); 
		// Unboxes SendInterval, so a null interval throws here.
		editor.putInt("SendInterval", SendInterval); 
		editor.putBoolean("UploadToDropbox", UploadToDropbox); 
		editor.commit(); 
    }
	public void LoadPreferenceSetting(Context context)  
	{
		SharedPreferences pref = context.getSharedPreferences(preferenceNotificationKey, Context.MODE_PRIVATE);  
		// Each missing key falls back to the same default as the field initializer.
		if (pref.contains("SendForMotionDetection"))  
			SendForMotionDetection = pref.getBoolean("SendForMotionDetection", false);  
		else
			SendForMotionDetection = false;  

		if (pref.contains("SendForTimeLapse"))  
			SendForTimeLapse = pref.getBoolean("SendForTimeLapse", false);  
		else
			SendForTimeLapse = false;  

		if (pref.contains("UploadToDropbox"))  
			UploadToDropbox = pref.getBoolean("UploadToDropbox", false);  
		else
			UploadToDropbox = false;  

		if (pref.contains("AttachLastImage"))  
			AttachLastImage = pref.getBoolean("AttachLastImage", false);  
		else
			AttachLastImage = false;  

		if (pref.contains("GmailAddress"))  
			GmailAddress = pref.getString("GmailAddress", "");  
		else
			GmailAddress = "";  
		if (pref.contains("GmailPassword"))  
			GmailPassword = pref.getString("GmailPassword", "");  
		else
			GmailPassword = "";  
		if (pref.contains("RecipientEmails"))  
			RecipientEmails = pref.getString("RecipientEmails", "").split(",");  
		else
			RecipientEmails = null;  
		if (pref.contains("SendInterval"))  
			SendInterval = pref.getInt("SendInterval", 30);  
		else
			SendInterval = 30;  
	}  
	/**
	 * Returns true when nothing needs sending (notifications off, no new trigger, or still inside
	 * the send window), so true does not always mean an email went out.
	 */
	public boolean SendNotificationEmail(Handler processHandler, boolean forTest)
	{
		boolean retValue = false;
		boolean sending = false;
		try
		{
			// Gated on AppShared preferences, not on SendForMotionDetection or SendForTimeLapse.
			if(forTest || AppShared.PrefNotifyEmail || AppShared.PrefNotifyTimelapse)
			{
				if(forTest)
				{
					CreatePreviewImage(true);
				}
				else if(NewTriggerEvent)
				{
					//check next allowable send time
					if(LastSendTime>0 && NextSendTime>System.currentTimeMillis())
					{
						return true;
					}
					CreatePreviewImage(false);
				}
				else
				{
					return true;
				}
				// Set only once a send is really attempted; the early returns leave it and
				// retValue false, so the finally block posts nothing for them.
				sending = true;
				Date dt = new Date();
				String msg = "";
				if(GmailAddress.length()<8) msg += "Email address invalid.\n";
				if(GmailPassword.length()<1) msg += "Password invalid.\n";
				if(RecipientEmails==null || RecipientEmails.length<1) msg += "Recipients email address invalid.\n";
				// After this failure message the finally block also posts the generic failure and
				// re-arms NewTriggerEvent, because sending is true and retValue is false.
				if(msg.length()>0) { processHandler.obtainMessage(AppShared.Email_Send_Fail, msg).sendToTarget(); }
				else
				{
					String msgBody = EmailBodyHeader + "\nTime: "+AppShared.formatDate.format(dt)+"\n";
					if(AppShared.RecordMode==AppShared.RECORD_MODE_VIDEO) msgBody += "Video record file saved.\n";
					AppMail sender = new AppMail(GmailAddress,GmailPassword,EmailSubject,msgBody);
					if(AttachLastImage) { 
						// Attaches the preview just written by CreatePreviewImage; if that step
						// threw, whatever file is already at the path is attached.
						sender.addAttachment(LastImagePathPreview);
					}
					retValue = sender.send(GmailAddress, RecipientEmails);
				}
			}
			else
			{
				//notifications disabled: nothing to send
				return true;
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		finally
		{
			//update control field on main form
			if (retValue)
			{
				processHandler.obtainMessage(AppShared.Email_Send_Success, "Email send successfully.").sendToTarget();
				//email send ok, reset all control flag values
				if(forTest)
				{
					TriggerStartTime = 0;
					LastSendTime = 0;
					NextSendTime = 0;
					NewTriggerEvent = false;
				}
				else
				{
					LastSendTime = System.currentTimeMillis();
					// FOR_DEBUG shortens the window to one minute.
					if(AppShared.FOR_DEBUG)
						NextSendTime = LastSendTime + 1 * 60 * 1000;
					else
						NextSendTime = LastSendTime + SendInterval * 60 * 1000;
					NewTriggerEvent = false;
				}
			}
			else if (sending)
			{
				processHandler.obtainMessage(AppShared.Email_Send_Fail, "Failed to send email.").sendToTarget();
				//email send not ok, retry when next trigger happens
				NewTriggerEvent = true;
			}
		}
		return retValue;    
	}
	/**
	 * Exceptions are swallowed, so callers go on sending even when no preview file was written.
	 */
	private void CreatePreviewImage( boolean forTest )
	{
        try
		{
        	if(forTest)
        	{
        		// The test image is the app icon drawn at the top-left of a blank 320x240 canvas.
        		bmp = Bitmap.createBitmap(320,240,Bitmap.Config.ARGB_8888);           
				Canvas canvas = new Canvas(bmp);
				icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_72);
				canvas.drawBitmap(icon, new Matrix(), null);   
				FileOutputStream fOut = new FileOutputStream(LastImagePathPreview);
				bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
				fOut.close();
        	}
        	else
        	{ 
	        	int scale = 1;
	        	// A non-numeric quality preference throws here, so no preview is written.
	        	int jpegQuality = Integer.parseInt(AppShared.PrefJpegQuality);
	        	if (AppShared.PrefTriggerOutput.equalsIgnoreCase("photo") || AppShared.PrefTriggerOutput.equalsIgnoreCase("preview"))
	        	{
					// The helper's scale for a 320x240 target becomes inSampleSize; 4, for
					// example, decodes at a quarter of the width and height.
					scale = UtilGeneralHelper.GetBitmapScaleForPlayerCustom(LastImagePath, 320, 240);
		            scaleOption = new BitmapFactory.Options();
		            scaleOption.inSampleSize = scale;
					bmp = BitmapFactory.decodeFile(LastImagePath, scaleOption);
					FileOutputStream fOut = new FileOutputStream(LastImagePathPreview);
					bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fOut);
					fOut.close();
					// The upload copy is written from the same subsampled bitmap, so Dropbox gets
					// the preview-sized image.
					if (UploadToDropbox)
		        	{
						fOut = new FileOutputStream(LastImagePathUpload);
						bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fOut);
						fOut.close();
		        	}
	        	}
	        	else if (AppShared.PrefTriggerOutput.equalsIgnoreCase("video"))
	        	{
					// Create a smaller version for later display
					int videoKind = MediaStore.Images.Thumbnails.MINI_KIND;
					// Below Froyo a fixed play-icon drawable stands in for the video thumbnail;
					// Build.VERSION.SDK is a string and must be parsed.
					if(Integer.parseInt(android.os.Build.VERSION.SDK)<android.os.Build.VERSION_CODES.FROYO)
					{
						AppShared.GetNewBitmapOptions(scale);
						bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_action_play_over_video);
					}
					else
					{
						File videoFile = new File(LastImagePath);
						bmp = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), videoKind);
					}
					FileOutputStream fOut = new FileOutputStream(LastImagePathPreview);
					bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fOut);
					fOut.close();
		        	if (UploadToDropbox)
		        	{
						fOut = new FileOutputStream(LastImagePathUpload);
						bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fOut);
						fOut.close();
		        	}
	        	}
        	}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		finally
		{
			// Recycling frees the pixel memory, and clearing the static reference keeps a recycled
			// bitmap from being used again.
			if (bmp != null)
			{
				if(!bmp.isRecycled()) bmp.recycle();
				bmp = null;
			}
		}
	}
	/**
	 * Returns true when there is nothing to upload. When either email option is on, the preview is
	 * not rebuilt here and the throttle is not checked; the file at LastImagePathUpload is
	 * uploaded as it stands.
	 */
	public boolean UploadToDropbox(Handler processHandler, boolean forTest)
	{
		boolean retValue = false;
		boolean uploading = false;
		String msg = "";
		try
		{
			File file = null;
			if(forTest || UploadToDropbox)
			{
				if(forTest)
				{
					Date dt = new Date(System.currentTimeMillis());
					// The timestamped name makes each test upload a distinct file; spaces from the
					// AM/PM part become dashes.
					String timeStamp = DateFormat.format("yyyy-MM-dd-hh-mm-ss-aa", dt).toString().replace(" ", "-");
					LastImagePathPreview = AppShared.RootFolder+"temp/"+timeStamp+".jpg";
					CreatePreviewImage(true);
					file = new File(LastImagePathPreview);
				}
				else
				{
					if (!SendForMotionDetection && !SendForTimeLapse)
					{
						if(!NewTriggerEvent)
						{
							return true;
						}
						//check next allowable send time
						if(LastSendTime>0 && NextSendTime>System.currentTimeMillis())
						{
							return true;
						}
						CreatePreviewImage(false);
					}
					file = new File(LastImagePathUpload);
				}
				uploading = true;
				Date dt = new Date();
				String todayFolder = DateFormat.format("yyyy-MM-dd", dt).toString();
				//check for Dropbox today folder if not checked yet
	        	if(!AppShared.UploadTodayFolderOk)
	        	{
	        		AppShared.UploadTodayFolderOk = CheckAndCreateDropboxTodayFolder(todayFolder);
	        	}
	        	if(!AppShared.UploadTodayFolderOk) todayFolder = "/"; 
	        	else todayFolder = "/"+todayFolder+"/";
				DropboxUpload2 uploader = new DropboxUpload2(mContext, AppShared.DropboxApi, todayFolder, file);
				msg = uploader.Upload();
				// An empty result counts as success; any other text is appended to the failure
				// message below.
				if(msg=="") retValue = true;
			}
			else
			{
				//upload disabled: nothing to upload
				return true;
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		finally
		{
			//update control field on main form
			if (retValue)
			{
				// Uses the literal codes 1 and 0 rather than the AppShared email constants.
				processHandler.obtainMessage(1, "Uploaded file successfully.").sendToTarget();
				//upload ok, reset all control flag values
				if(forTest)
				{
					TriggerStartTime = 0;
					LastSendTime = 0;
					NextSendTime = 0;
					NewTriggerEvent = false;
				}
				else
				{
					LastSendTime = System.currentTimeMillis();
					if(AppShared.FOR_DEBUG)
						NextSendTime = LastSendTime + 1 * 60 * 1000;
					else
						NextSendTime = LastSendTime + SendInterval * 60 * 1000;
					NewTriggerEvent = false;
				}
			}
			else if (uploading)
			{
				processHandler.obtainMessage(0, "Failed uploading, " + msg).sendToTarget();
				//upload not ok, retry when next trigger happens
				NewTriggerEvent = true;
			}
		}
		return retValue;
	}
	public boolean CheckAndCreateDropboxTodayFolder(String path)
	{
		boolean retValue = false;
		DropboxAPI.Entry dirent = null;
		try
		{
			//create dropbox today folder if needed
			try{dirent = AppShared.DropboxApi.metadata("/"+path+"/", 1, null, false, null);} catch (DropboxServerException e) {}
			if (dirent!=null && dirent.isDir) retValue = true;
			else 
			{
				dirent = AppShared.DropboxApi.createFolder("/"+path+"/");
				if (dirent!=null && dirent.isDir) retValue = true;
			}
		}
		catch (Exception ex) 
		{
		}
		return retValue;
	}
}
