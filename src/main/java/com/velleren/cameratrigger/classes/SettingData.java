/*
 * Holds the notification settings and the trigger timing state. The settings cover the mail sender
 * and password, the recipient list, the send interval, the motion-detection and time-lapse
 * switches, and the attachment and upload flags. UpdateSettingData copies form values into the
 * public fields and writes them to the private "NOTIFICATION_KEY" SharedPreferences file, and
 * LoadPreferenceSetting reads them back, using defaults for absent keys. CreatePreviewImage writes
 * a small JPEG of the last captured photo or video, or a test image, to LastImagePathPreview and,
 * when the upload flag is set, to LastImagePathUpload. The bitmap fields are static, so every
 * instance shares them.
 */
package com.velleren.cameratrigger.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import com.velleren.cameratrigger.AppShared;
import com.velleren.cameratrigger.R;
import com.velleren.cameratrigger.UtilGeneralHelper;

import java.io.File;
import java.io.FileOutputStream;

public class SettingData
{
	public boolean SendForMotionDetection = false;
	public boolean SendForTimeLapse = false;
	public String GmailAddress = "";
	public String GmailPassword = "";
	/**
	 * Null until set or loaded. It is saved as one comma-joined string.
	 */
	public String[] RecipientEmails = null;
	public boolean AttachLastImage = false;
	/**
	 * Defaults to 30, both here and when the key is missing on load.
	 */
	public Integer SendInterval = 30;
	public boolean UploadToDropbox = false;
	public String LastImagePath = "";
	public String LastImagePathUpload = "";
	/**
	 * Built once, when the object is created, from AppShared.RootFolder.
	 */
	public String LastImagePathPreview = AppShared.RootFolder + "temp/new.jpg";
	public boolean NewTriggerEvent = false;
	/**
	 * These timing fields and the image paths are not written to or read from preferences.
	 */
	public long TriggerStartTime = 0;
	public long LastSendTime = 0;
	public long NextSendTime = 0;

	public static final String mCryptoSeed = "1111";

	// SharedPreference Keys
	private final String preferenceNotificationKey = "NOTIFICATION_KEY";

	// Email Message Data.
	private final String EmailSubject = "Camera Trigger Notification Email";
	private final String EmailBodyHeader = "Camera Trigger New Notification Email.";

	/**
	 * Static, so all instances share them. CreatePreviewImage recycles bmp after every run.
	 */
	private static Bitmap newBmp;
	private static Bitmap bmp;
	private static Bitmap icon;
	private static BitmapFactory.Options scaleOption;

	private Context mContext = null;

	public SettingData(final Context context)
	{
		mContext = context;
	}

	/**
	 * An empty password leaves the stored one unchanged, so a form can leave it blank. The
	 * recipient list is split on commas without trimming, so "a@x, b@y" keeps a leading space on
	 * the second entry. A null password or list throws; the error is printed and false is
	 * returned, but the fields set before that point have already changed.
	 */
	public boolean UpdateSettingData(boolean isMotionDetection, boolean isTimeLapse, boolean useDropbox, String address, String password, String recipientList, boolean attachImage, Integer interval)
	{
		try
		{
			SendForMotionDetection = isMotionDetection;
			SendForTimeLapse = isTimeLapse;
			UploadToDropbox =  useDropbox;
			GmailAddress = address;
			if (password.length() > 0)
			{
				GmailPassword = password;
			}
			RecipientEmails = recipientList.split(",");
			AttachLastImage = attachImage;
			SendInterval = interval;
			SaveSettings();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	// Settng all the data by getting it from Preference Manager.
	private void LoadSettingData()
	{
		try
		{
			LoadPreferenceSetting(mContext);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Joins the entries with commas, so {"a@x","b@y"} gives "a@x,b@y", and returns "" when the
	 * array is null. While the result is still empty, the next entry replaces it, so leading empty
	 * entries are dropped.
	 */
	public String RecipientEmailsToString()
	{
		String result = "";
		try
		{
			if (RecipientEmails == null)
			{
				return result;
			}
			for (String each : RecipientEmails)
			{
				if (result.length() < 1)
				{
					result = each;
				}
				else
				{
					result += "," + each;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * commit writes synchronously before returning. putInt unboxes SendInterval, so a null
	 * interval throws here, and UpdateSettingData catches it.
	 */
	private void SaveSettings()
	{
		// Create or Retrieve the shared Preference Object.
		SharedPreferences sharedPreference = mContext.getSharedPreferences(preferenceNotificationKey, Context.MODE_PRIVATE);

		// Initialise Preference Editor.
		SharedPreferences.Editor preferenceEditor = sharedPreference.edit();

		// Store all the key and values to the Shared Preference
		preferenceEditor.putBoolean("SendForMotionDetection", SendForMotionDetection);
		preferenceEditor.putBoolean("SendForTimeLapse", SendForTimeLapse);
		preferenceEditor.putString("GmailAddress", GmailAddress);
		preferenceEditor.putString("GmailPassword", GmailPassword);
		preferenceEditor.putString("RecipientEmails", RecipientEmailsToString());
		preferenceEditor.putBoolean("AttachLastImage", AttachLastImage);
		preferenceEditor.putInt("SendInterval", SendInterval);
		preferenceEditor.putBoolean("UploadToDropbox", UploadToDropbox);

		preferenceEditor.commit();
	}

	/**
	 * The parameter hides the mContext field, so the caller's context decides which preferences
	 * are read. Each absent key resets its field to the default, so a load overwrites every saved
	 * field in memory. A stored empty recipient string splits into one empty entry rather than
	 * null.
	 */
	public void LoadPreferenceSetting(Context mContext)
	{
		SharedPreferences sharedPreference = mContext.getSharedPreferences(preferenceNotificationKey, Context.MODE_PRIVATE);
		// Get Setting Information
		if (sharedPreference.contains("SendForMotionDetection"))
		{
			SendForMotionDetection = sharedPreference.getBoolean("SendForMotionDetection", false);
		}
		else
		{
			SendForMotionDetection = false;
		}
		if (sharedPreference.contains("SendForTimeLapse"))
		{
			SendForTimeLapse = sharedPreference.getBoolean("SendForTimeLapse", false);
		}
		else
		{
			SendForTimeLapse = false;
		}
		if (sharedPreference.contains("UploadToDropbox"))
		{
			UploadToDropbox = sharedPreference.getBoolean("UploadToDropbox", false);
		}
		else
		{
			UploadToDropbox = false;
		}
		if (sharedPreference.contains("AttachLastImage"))
		{
			AttachLastImage = sharedPreference.getBoolean("AttachLastImage", false);
		}
		else
		{
			AttachLastImage = false;
		}
		if (sharedPreference.contains("GmailAddress"))
		{
			GmailAddress = sharedPreference.getString("GmailAddress", "");
		}
		else
		{
			GmailAddress = "";
		}
		if (sharedPreference.contains("GmailPassword"))
		{
			GmailPassword = sharedPreference.getString("GmailPassword", "");
		}
		else
		{
			GmailPassword = "";
		}
		if (sharedPreference.contains("RecipientEmails"))
		{
			RecipientEmails = sharedPreference.getString("RecipientEmails", "").split(",");
		}
		else
		{
			RecipientEmails = null;
		}
		if (sharedPreference.contains("SendInterval"))
		{
			SendInterval = sharedPreference.getInt("SendInterval", 30);
		}
		else
		{
			SendInterval = 30;
		}
	}

	/**
	 * With isTest, the launcher icon is drawn onto a blank 320x240 bitmap and saved at quality 85.
	 * Otherwise the quality is parsed from AppShared.PrefJpegQuality, and a non-numeric value
	 * throws before anything is written.
	 */
	private void CreatePreviewImage(boolean isTest)
	{
		try
		{
			if (isTest)
			{
				bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				icon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
				canvas.drawBitmap(icon, new Matrix(), null);
				FileOutputStream fos = new FileOutputStream(LastImagePathPreview);
				bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
				fos.close();
			}
			else
			{
				int imgQuality = Integer.parseInt(AppShared.PrefJpegQuality);
				if (AppShared.PrefTriggerOutput.equalsIgnoreCase("photo") || AppShared.PrefTriggerOutput.equalsIgnoreCase("preview"))	// preview here is treated as photo
				{
					// inSampleSize shrinks the decode. A value of 4 reads every fourth pixel on
					// each side, giving 1/16 of the pixels, so the full-size photo is not decoded
					// to build a 320x240 preview.
					int sample = UtilGeneralHelper.GetBitmapScaleForPlayerCustom(LastImagePath, 320, 240);
					scaleOption = new BitmapFactory.Options();
					scaleOption.inSampleSize = sample;
					bmp = BitmapFactory.decodeFile(LastImagePath, scaleOption);

					FileOutputStream fos = new FileOutputStream(LastImagePathPreview);
					bmp.compress(Bitmap.CompressFormat.JPEG, imgQuality, fos);
					fos.close();

					// The same downsampled bitmap is compressed a second time to the upload path.
					if (UploadToDropbox)
					{
						fos = new FileOutputStream(LastImagePathUpload);
						bmp.compress(Bitmap.CompressFormat.JPEG, imgQuality, fos);
						fos.close();
					}
				}
				else if (AppShared.PrefTriggerOutput.equalsIgnoreCase("video"))
				{
					// Below FROYO, a bundled play-over-video drawable is saved instead of a frame
					// taken from the video.
					if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
					{
						AppShared.GetNewBitmapOptions(1);
						bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_action_play_over_video);
					}
					else
					{
						File videofile = new File(LastImagePath);
						bmp = ThumbnailUtils.createVideoThumbnail(videofile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
					}
					FileOutputStream fos = new FileOutputStream(LastImagePathPreview);
					bmp.compress(Bitmap.CompressFormat.JPEG, imgQuality, fos);
					fos.close();
					if (UploadToDropbox)
					{
						fos = new FileOutputStream(LastImagePathUpload);
						bmp.compress(Bitmap.CompressFormat.JPEG, imgQuality, fos);
						fos.close();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// ALWAYS Dispose of bitmap
			if (bmp != null)
			{
				if (!bmp.isRecycled())
				{
					bmp.recycle();
				}
				// Because bmp is static, clearing it after recycling stops a later call or
				// instance from touching a recycled bitmap.
				bmp = null;
			}
		}
	}
}
