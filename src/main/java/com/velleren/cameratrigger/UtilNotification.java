/*
 * Sends a trigger notification by email through AppMail, by upload to Dropbox through
 * DropboxUpload2, or by upload to Google Drive through the Play services Drive API. Each entry
 * point first checks the AppShared preferences. It then writes a small JPEG preview with
 * CreatePreviewImage and stores its path in the static ImagePathToSend, which a later channel
 * reuses when an earlier one already made it, so the email step should run before the upload steps
 * for the same trigger. Outcomes go back through a NotificationUploadEvents listener kept in a
 * static field with the test flag, so callbacks always see the most recent caller's handler. Drive
 * uploads block on await() and write to the folder that CreateDriveAppFolder records in
 * AppShared.AppFolderExists and AppFolderId.
 */
package com.velleren.cameratrigger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velleren.cameratrigger.util.UriUtil;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxServerException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.widget.DataBufferAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public class UtilNotification {

	private static final String EmailSubject = "Camera Trigger Notification Email";
	private static final String EmailBodyHeader = "Camera Trigger New Notification Email.";
	/**
	 * Path of the preview made for the current trigger, or an empty string when CreatePreviewImage
	 * failed; it is shared between the email, Dropbox and Drive steps.
	 */
	public static String ImagePathToSend;
	/**
	 * Evaluated once when the class loads, and the path fields below are built from it at the same
	 * time, so changing it later does not move them.
	 */
	public static String TempRootFolder = 
			Environment.getExternalStorageDirectory().toString() + "/CameraTrigger/";
	public static String LastPreviewPath = TempRootFolder + "temp/preview.jpg";
	public static String LastPhotoPath = TempRootFolder + "temp/photo.jpg";
	public static String LastVideoPath = TempRootFolder + "temp/video.mp4";
	public static String FolderForImageToSend = TempRootFolder + "temp/";
	public static String TestImagePath = TempRootFolder + "temp/temp.jpg";
	public static boolean NewTriggerEvent = false;

	private static Bitmap icon;
	private static Bitmap bmp;
	private static Bitmap newBmp;
	private static BitmapFactory.Options scaleOption;

	/**
	 * UploadToDropbox sets these three and NewTriggerEvent back to zero or false when an upload
	 * reports an error.
	 */
	public static long TriggerStartTime = 0;
	public static long LastSendTime = 0;
	public static long NextSendTime = 0;
	
	/**
	 * Each SendNotificationEmail, UploadToDrive and UploadToDriveVideo call overwrites both
	 * fields; the async tasks read them in onPostExecute, so results go to whichever caller ran
	 * last.
	 */
	private static NotificationUploadEvents mNotificationEvents = null;
	private static boolean mIsTest = false;

	/**
	 * Filled by SendNotificationEmail just before sending; SendEmailTask also reads it, so it must
	 * be set before that task runs.
	 */
	private static ArrayList<String> mArrayRecipients = null;

	private static GoogleApiClient mGoogleApiClient = null;

	/**
	 * Validates the mail settings, optionally attaches a preview, sends synchronously on the
	 * calling thread and reports the outcome through EmailSendResult. It returns true without
	 * calling the listener when it is not a test and neither the email nor the time-lapse option
	 * is on, meaning there is nothing to do.
	 */
	public static boolean SendNotificationEmail(NotificationUploadEvents eventHandler,
			boolean isTest) {
		boolean retValue = false;
		mNotificationEvents = eventHandler;
		mIsTest = isTest;
		try 
		{
			if (!isTest)
			{
				if (!AppShared.PrefNotifyEmail && !AppShared.PrefNotifyTimelapse) return true;
			}
			Date dt = new Date();

			String message = "";

			// Test runs go on to validate even with both options off, so the user gets a result
			// for the test.
			if (isTest)
			{
				if (!AppShared.PrefNotifyEmail && !AppShared.PrefNotifyTimelapse)  
					message += "Email or time lapse option is not enabled.\n";				
			}
			
			if (AppShared.PrefEmailAddress.length() < 8) message += "Email address invalid.\n";
			if (AppShared.PrefPassword.length() < 1) message += "Password invalid.\n";
			if ((AppShared.PrefRecipients == null) || (AppShared.PrefRecipients.length() < 8))
				message += "Recipients email address invalid.\n"; 

			ArrayList<String> arrayRecipients = GetRecipientList(AppShared.PrefRecipients); 
			if ((arrayRecipients == null) || (arrayRecipients.size() < 1)) {
				message += "Recipients email address invalid.\n"; 
			}

			// Any collected problem ends the call as a failed send without building a message.
			if (message.length() > 0)
			{
				mNotificationEvents.EmailSendResult(isTest, false);
				return false;
			}

			// Only a test send aborts when the preview could not be made; a normal send goes on
			// without an attachment, which the length check before addAttachment ensures.
			if (AppShared.PrefAttachImage) 
			{
				ImagePathToSend = CreatePreviewImage(isTest);
				if (isTest)
				{
					if (ImagePathToSend.length() < 1) {
						mNotificationEvents.EmailSendResult(isTest, false);
						return false;
					}
				}
			}

			String body = EmailBodyHeader + "\n";
			body += "Time: " + AppShared.formatDate.format(dt) + "\n";
			// Only video mode adds a line to the body; photo and preview modes send just the
			// header and the time.
			if (AppShared.RecordMode == AppShared.RECORD_MODE_VIDEO) {
				body += "Video record file saved.\n";
			}

			mArrayRecipients = arrayRecipients;
			
			AppMail m = new AppMail(
					AppShared.PrefEmailAddress,
					AppShared.PrefPassword,
					EmailSubject,
					body);
			if (AppShared.PrefAttachImage && (ImagePathToSend.length() > 0)) { 
				m.addAttachment(ImagePathToSend);
			}

			boolean emailSendOk = m.send(AppShared.PrefEmailAddress, mArrayRecipients);

			if (mNotificationEvents != null) {
				mNotificationEvents.EmailSendResult(mIsTest, emailSendOk);
			}

			retValue = emailSendOk;

		} catch (Exception e) {
			e.printStackTrace();
			if (mNotificationEvents != null) {
				mNotificationEvents.EmailSendResult(isTest, false);
			}
			retValue = false;
		}

		return retValue;

	}

	
	/**
	 * Does the send in doInBackground with the body given as the first parameter, taking the
	 * attachment path and recipients from the static fields, and reports the result on the UI
	 * thread in onPostExecute using mIsTest.
	 */
	private static class SendEmailTask extends AsyncTask<String, Void, Boolean> 
	{
		protected void onPreExecute() {

		}

		protected Boolean doInBackground(String... params) {
			Boolean retValue = false;
			
			String body = params[0];
			try  
			{
				AppMail m = new AppMail(
						AppShared.PrefEmailAddress,
						AppShared.PrefPassword,
						EmailSubject,
						body);
				if (AppShared.PrefAttachImage && (ImagePathToSend.length() > 0)) { 
					m.addAttachment(ImagePathToSend);
				}

				retValue = m.send(AppShared.PrefEmailAddress, mArrayRecipients);
			}
			catch (Exception e) {
				e.printStackTrace();
				retValue = false;
			}
			return retValue;  
		}  

		protected void onPostExecute(final Boolean success) {
			if (mNotificationEvents != null) {
				mNotificationEvents.EmailSendResult(mIsTest, success);
			}
		}

	}  

	private static ArrayList<String> GetRecipientList(String emailList) {
		ArrayList<String> rc = new ArrayList<String>();
		String[] email = emailList.split(","); 
		for (String e : email) {
			rc.add(e);
		}
		return rc;
	}

	/** 
	 * Writes a small JPEG preview of the last trigger output into FolderForImageToSend.
	 * 
	 * @param isTest create a test image from the app icon instead
	 * @return path of the written image, or an empty string on failure
	 **/
	private static String CreatePreviewImage(boolean isTest) throws FileNotFoundException
	{
		// Stays empty unless the try block runs far enough to set it, so every failure below
		// returns "".
		String imagePath = "";
		try {
			// The name comes from the current time in milliseconds, so each call writes a new file
			// instead of overwriting the last preview.
			String imageFile = FolderForImageToSend + String.valueOf(System.currentTimeMillis()) + ".jpg";
			imagePath = imageFile;

			// The test image is a 160x120 canvas with the app icon drawn unscaled at the top left
			// by the identity matrix, saved as JPEG at quality 75. The finally block still runs
			// after this return and recycles bmp once the file is written.
			if (isTest)
			{
				bmp = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
				//Create a new image bitmap and attach a brand new canvas to it
				Canvas tempCanvas = new Canvas(bmp);
				icon = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.icon_72);
				Matrix matrix = new Matrix();
				tempCanvas.drawBitmap(icon, matrix, null);
				
				FileOutputStream fos = new FileOutputStream(imageFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
				fos.close();
				
				return imagePath;
			}
			
			int scale = 1;

			// Photo and preview outputs are decoded from the last saved image and reduced toward
			// 320x240. When a user folder is set, the image comes from the document in
			// AppShared.gLastDocumentFile instead of the fixed temp paths.
			if (AppShared.PrefTriggerOutput.equals("preview") || AppShared.PrefTriggerOutput.equals("photo"))
			{
				// Open in DocumentFile if the path of the file to open is display by SAF DocumentsUI 
				if ((AppShared.PrefUserFolder != null) && (AppShared.PrefUserFolder.length() > 0))
				{  
					bmp = UriUtil.getBitmapScaledFromUri(AppShared.gLastDocumentFile.getUri(), 320, 240);
					FileOutputStream fos = new FileOutputStream(imageFile);
					bmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);  
					fos.close();
				} else {			

					String imageFileToShow;
					if (AppShared.PrefTriggerOutput.equals("preview")) {
						imageFileToShow = LastPreviewPath;
					} else {
						imageFileToShow = LastPhotoPath;
					}
					// The returned factor becomes inSampleSize, and the decoder shrinks each side
					// by it: for example, a factor of 4 on a 1280x960 photo gives a 320x240
					// bitmap.
					scale = UtilGeneralHelper.GetBitmapScaleForPlayerCustom(imageFileToShow, 320, 240);
					scaleOption = new BitmapFactory.Options();
					scaleOption.inSampleSize = scale;
					bmp = BitmapFactory.decodeFile(imageFileToShow, scaleOption);
					FileOutputStream fos = new FileOutputStream(imageFile);
					bmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
					fos.close();
				}
			} else if (AppShared.PrefTriggerOutput.equals("video"))
			{ 
				// Open in DocumentFile if the path of the file to open is display by SAF DocumentsUI 
				if ((AppShared.PrefUserFolder != null) && (AppShared.PrefUserFolder.length() > 0))
				{  
					bmp = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.ic_action_video);
				} else {
					// ThumbnailUtils appeared in API level 8 (Froyo), so older devices fall back
					// to a bundled placeholder drawable.
					if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
						AppShared.GetNewBitmapOptions(scale); 
						bmp = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.ic_action_play_over_video);
					} else {
						File targetVideoFile = new File(LastVideoPath);
						// MINI_KIND asks for the smaller of the two thumbnail sizes.
						// createVideoThumbnail returns null when the video cannot be read, and
						// compress then throws into the catch below, which yields an empty path.
						bmp = ThumbnailUtils.createVideoThumbnail(targetVideoFile.getAbsolutePath(), Thumbnails.MINI_KIND); 
					}
					
					FileOutputStream fos = new FileOutputStream(imageFile);
					bmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
					fos.close();
				}
			}
		} catch (Exception e) {
			// Any failure, including a FileNotFoundException when the temp folder is missing, is
			// turned into an empty path, which the callers test with length() or exists().
			imagePath = "";
			e.printStackTrace();
		} finally {
			// Only the shared bmp is recycled and cleared, on every path, so no bitmap decoded
			// here outlives the call.
			if (bmp != null) {
				if (!bmp.isRecycled()) {
					bmp.recycle();
				}
				bmp = null;
			}
		}
		
		return imagePath; 

	}

	/**
	 * Uploads the preview into a per-day Dropbox folder, falling back to the root when that folder
	 * cannot be ensured. It returns true without uploading when it is not a test and the Dropbox
	 * option is off.
	 */
	public static boolean UploadToDropbox(Handler processHandler, boolean isTest) {
		boolean retValue = false;
		
		if (AppShared.FOR_DEBUG) {
		}
		
		try {
			if (!isTest) {
				if (!AppShared.PrefNotifyDropbox) return true;
			}
			
			File imageFileToSend = null;

			if (isTest) {
				ImagePathToSend = CreatePreviewImage(true);
				imageFileToSend = new File(ImagePathToSend); 
			} else {
				// When another channel is on and attachments are enabled, an earlier step for this
				// trigger already made ImagePathToSend and it is reused; otherwise a fresh preview
				// is made here.
				if (AppShared.PrefNotifyEmail || AppShared.PrefNotifyDrive || AppShared.PrefNotifyTimelapse) {
					if (!AppShared.PrefAttachImage) {
						ImagePathToSend = CreatePreviewImage(false);
					}
				} else {
					ImagePathToSend = CreatePreviewImage(false);
				}
				imageFileToSend = new File(ImagePathToSend);
			}
			
			Date dt = new Date();
			// The daily folder name uses the yyyy-MM-dd pattern, so files from one day group
			// together.
			String todayFolder = DateFormat.format("yyyy-MM-dd", dt).toString();
			
			// The flag lives in AppShared and is only checked while false; this method never
			// clears it, so once it is true the folder is not checked again.
			if (!AppShared.UploadTodayFolderOk) {
				AppShared.UploadTodayFolderOk = CheckAndCreateDropboxTodayFolder(todayFolder); 
			}
			
			String rootFolder;
			if (!AppShared.UploadTodayFolderOk) {
				rootFolder =  "/";
			} else {
				rootFolder =  "/" + todayFolder + "/";
			}
			
			DropboxUpload2 uploader = new DropboxUpload2(AppShared.gContext, AppShared.DropboxApi, rootFolder, imageFileToSend);
			String uploadResult = uploader.Upload();
			// An empty string from Upload means success; any other value is an error, and it also
			// resets the trigger timing fields and NewTriggerEvent.
			if (uploadResult == "") {
				retValue = true;
			} else {
				retValue = false;
				TriggerStartTime = 0;
				LastSendTime = 0;
				NextSendTime = 0;
				NewTriggerEvent = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retValue;
		
		
	}
	

	/**
	 * Asks for the metadata of the daily folder, listing at most one child. An existing directory
	 * returns true at once. A DropboxServerException, such as the folder not being found, falls
	 * through to create it; any other error returns false without trying to create. A path that
	 * exists but is not a directory also leads to a create attempt.
	 */
	public static boolean CheckAndCreateDropboxTodayFolder(String todayFolder) {
		boolean retValue = false;
		DropboxAPI.Entry dirent = null;

		try 
		{
			dirent = AppShared.DropboxApi.metadata("/" + todayFolder + "/", 1, null, false, null);
			if ((dirent != null) && (dirent.isDir)) return true;
		} catch (DropboxServerException dse) {
			// Fall through and try to create the folder
		} catch (Exception e) {
			return false;
		}
		
		try {
			dirent = AppShared.DropboxApi.createFolder("/" + todayFolder + "/");
			if ((dirent != null) && (dirent.isDir)) retValue = true;
		} catch (Exception e) {
			retValue = false;
		}

		return retValue;
	}
	
	/**
	 * An inner, non-static adapter, so it needs an enclosing UtilNotification instance. It shows
	 * each Drive Metadata title in one text row and reuses convertView when the list passes one
	 * in.
	 */
	public class ResultsAdapter extends DataBufferAdapter<Metadata> {

	       public ResultsAdapter(Context context) {
	           super(context, android.R.layout.simple_list_item_1);
	       }

	       @Override
	       public View getView(int position, View convertView, ViewGroup parent) {
	           if (convertView == null) {
	               convertView = View.inflate(getContext(),
	                       android.R.layout.simple_list_item_1, null);
	           }
	           Metadata metadata = getItem(position);
	           TextView titleTextView = (TextView) convertView
	                   .findViewById(android.R.id.text1);
	           titleTextView.setText(metadata.getTitle());
	           return convertView;
	       }
	   }
	
	/**
	 * Background version of the Drive image upload. mGoogleApiClient must be set before execute.
	 * Progress callbacks fire from doInBackground on the worker thread, while the final result is
	 * delivered on the UI thread.
	 */
	private static class UploadDriveImageTask extends AsyncTask<File, Void, Boolean> 
	{
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Boolean doInBackground(File... params) {
			Boolean retValue = false;
			
			File imageFileToSend = params[0];
			
			try
			{
				DriveApi.DriveContentsResult result = 
						Drive.DriveApi.newDriveContents(mGoogleApiClient).await();
				
				if (!result.getStatus().isSuccess()) {
					retValue = false;
					return retValue;
				}

				// Used only for the percentage: with a 2048-byte file, the first 1024-byte chunk
				// gives 1024*100/2048 = 50. An empty file never enters the loop, so no division by
				// zero happens.
				long fileSize = imageFileToSend.length();

				int totalSend = 0;
				int percent = 0;
				int counter = 0;

				DriveContents driveContents = result.getDriveContents();
				OutputStream outputStream = driveContents.getOutputStream();

				try (InputStream inputStream = new FileInputStream(imageFileToSend)) {
					byte[] buf = new byte[1024];

					int bytesRead;
					
					while ((bytesRead = inputStream.read(buf)) > 0) {
						counter++;
						totalSend += bytesRead;
						outputStream.write(buf, 0, bytesRead);
						percent = (int)((totalSend * 100) / fileSize);
						if (mNotificationEvents != null) 
							mNotificationEvents.DataUploadProcessing(percent);
					}

					outputStream.flush();
					outputStream.close();
				}
				catch(Exception e) {
					e.printStackTrace();
					return false;
				}

				MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
				.setTitle(imageFileToSend.getName()).setMimeType("image/jpeg").build();

				// AppFolderExists and AppFolderId come from CreateDriveAppFolder; until that has
				// found or made the folder, files go to the Drive root.
				DriveFolder appfolder = null;
				if (AppShared.AppFolderExists) {
					appfolder = Drive.DriveApi.getFolder(mGoogleApiClient, AppShared.AppFolderId);
				} else {
					appfolder = Drive.DriveApi.getRootFolder(mGoogleApiClient);
				}

				DriveFolder.DriveFileResult driveFileResult = appfolder.createFile(mGoogleApiClient,
						metadataChangeSet, driveContents).await();

				if (!driveFileResult.getStatus().isSuccess()) {
					retValue = false;
				} else {
					// Creating the file is not treated as enough: the metadata is also fetched,
					// and only a successful fetch counts as success.
					DriveResource.MetadataResult meta = driveFileResult.getDriveFile().getMetadata(mGoogleApiClient).await();

					if (!meta.getStatus().isSuccess()) {
						retValue = false;
					} else {
						retValue = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				retValue = false;
			}
			return retValue;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			try {
				if (mNotificationEvents != null) {
					mNotificationEvents.DataUploadResult(mIsTest, success);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	} 
	
	/**
	 * Same flow as the image task, but with video/mp4 metadata and long arithmetic for the
	 * percentage. A missing or unreadable file returns true, so nothing to upload is not reported
	 * as a failure.
	 */
	private static class UploadDriveVideoTask extends AsyncTask<File, Void, Boolean> 
	{
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected Boolean doInBackground(File... params) {
			Boolean retValue = false;
			
			File videoFile = params[0];
			
			try
			{
				// Only upload if file exist 
				if (videoFile.exists() && videoFile.canRead())
				{
					long fileSize = videoFile.length();
	
					DriveApi.DriveContentsResult result = 
							Drive.DriveApi.newDriveContents(mGoogleApiClient).await();
					
					if (!result.getStatus().isSuccess()) {
						retValue = false;
						return retValue;
					}
	
					int totalSend = 0;
					int percent = 0;
					int counter = 0;
	
					DriveContents driveContents = result.getDriveContents();
					OutputStream outputStream = driveContents.getOutputStream();
	
					try (InputStream inputStream = new FileInputStream(videoFile)) {
						byte[] buf = new byte[1024];
	
						int bytesRead;
						
						while ((bytesRead = inputStream.read(buf)) > 0) {
							counter++;
							totalSend += bytesRead;
							outputStream.write(buf, 0, bytesRead);
							// The 100L widens the product to long: with a 10,000,000-byte file,
							// 5,000,000 bytes sent gives 50.
							percent = (int)((totalSend * 100L) / fileSize);
							if (mNotificationEvents != null) 
								mNotificationEvents.DataUploadProcessing(percent);
						}
	
						outputStream.flush();
						outputStream.close();
					}
					catch(Exception e) {
						e.printStackTrace();
						return false;
					}
	
					MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
					.setTitle(videoFile.getName()).setMimeType("video/mp4").build();
	
					DriveFolder appfolder = null;
					if (AppShared.AppFolderExists) {
						appfolder = Drive.DriveApi.getFolder(mGoogleApiClient, AppShared.AppFolderId);
					} else {
						appfolder = Drive.DriveApi.getRootFolder(mGoogleApiClient);
					}
	
					DriveFolder.DriveFileResult driveFileResult = appfolder.createFile(mGoogleApiClient,
							metadataChangeSet, driveContents).await();
	
					if (!driveFileResult.getStatus().isSuccess()) {
						retValue = false;
					} else {
						DriveResource.MetadataResult meta = driveFileResult.getDriveFile().getMetadata(mGoogleApiClient).await();
	
						if (!meta.getStatus().isSuccess()) {
							retValue = false;
						} else {
							retValue = true;
						}
					}
				} else {
					retValue = true;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				retValue = false;
			}
			return retValue;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			try {
				if (mNotificationEvents != null) {
					mNotificationEvents.DataUploadResult(mIsTest, success);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	} 
	
	 
	/**
	 * Synchronous Drive upload of the preview image: it opens new Drive contents, copies the file
	 * in 1024-byte chunks while reporting progress, then creates the file and confirms its
	 * metadata. Drive API failures and stream errors are reported through DataUploadResult, while
	 * a missing preview file and the outer catch return false without calling the listener.
	 */
	public static boolean UploadToDrive(NotificationUploadEvents eventHandler,
			boolean isTest, GoogleApiClient googleApiClient) {
		boolean retValue = false;
		mIsTest = isTest;
		mNotificationEvents = eventHandler;
		try {
			if (!isTest) {
				if (!AppShared.PrefNotifyDrive) return true;				
			}

			File imageFileToSend = null;

			if (isTest) {
				ImagePathToSend = CreatePreviewImage(true);
				imageFileToSend = new File(ImagePathToSend);
			} else { 
				// Unlike the Dropbox check, only email and time lapse are considered here, because
				// those are the steps that could already have made the preview.
				if (AppShared.PrefNotifyEmail || AppShared.PrefNotifyTimelapse) {
					if (!AppShared.PrefAttachImage) {
						ImagePathToSend = CreatePreviewImage(false);
					}	
				} else {
					ImagePathToSend = CreatePreviewImage(false);
				}
				imageFileToSend = new File(ImagePathToSend);
			} 			

			if (imageFileToSend == null) return false;
			if (!imageFileToSend.exists()) return false;

			// Kept in a static field so the async upload tasks can use the same client.
			mGoogleApiClient = googleApiClient;

			DriveApi.DriveContentsResult result = 
					Drive.DriveApi.newDriveContents(mGoogleApiClient).await();
			if (!result.getStatus().isSuccess()) {
				if (mNotificationEvents != null) {
					mNotificationEvents.DataUploadResult(isTest, false);
				}
				retValue = false;
			} else {

				long fileSize = imageFileToSend.length();

				int totalSend = 0;
				int percent = 0;
				int counter = 0;

				DriveContents driveContents = result.getDriveContents();
				OutputStream outputStream = driveContents.getOutputStream();

				try (InputStream inputStream = new FileInputStream(imageFileToSend)) {
					byte[] buf = new byte[1024];
					int bytesRead;
					while ((bytesRead = inputStream.read(buf)) > 0) {
						counter++;
						totalSend += bytesRead;
						outputStream.write(buf, 0, bytesRead);
						percent = (int)((totalSend * 100) / fileSize);
						if (mNotificationEvents != null) 
							mNotificationEvents.DataUploadProcessing(percent);
					}

					outputStream.flush();
					outputStream.close();
				}
				catch(Exception e) {
					e.printStackTrace();
					if (mNotificationEvents != null) {
						mNotificationEvents.DataUploadResult(isTest, false);
					}
					return false;
				}

				MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
				.setTitle(imageFileToSend.getName()).setMimeType("image/jpeg").build();

				DriveFolder appfolder = null;

				if (AppShared.AppFolderExists) {
					appfolder = Drive.DriveApi.getFolder(mGoogleApiClient, AppShared.AppFolderId);
				} else {
					appfolder = Drive.DriveApi.getRootFolder(mGoogleApiClient);
				}

				DriveFolder.DriveFileResult driveFileResult = appfolder.createFile(mGoogleApiClient,
						metadataChangeSet, driveContents).await();

				if (!driveFileResult.getStatus().isSuccess()) {
					if (mNotificationEvents != null) {
						mNotificationEvents.DataUploadResult(isTest, false);
					}
					retValue = false;
				} else {
					DriveResource.MetadataResult meta = driveFileResult.getDriveFile().getMetadata(mGoogleApiClient).await();

					if (!meta.getStatus().isSuccess()) {
						if (mNotificationEvents != null) {
							mNotificationEvents.DataUploadResult(isTest, false);
						}
						retValue = false;
					} else  {
						if (mNotificationEvents != null) {
							mNotificationEvents.DataUploadResult(isTest, true);
						}
						retValue = true;
					}
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retValue;
	}
	
	/**
	 * Uploads a recorded video to Drive. It returns true without uploading when either the Drive
	 * or the Drive-video option is off, and it does so even for a test, since isTest is not
	 * checked. A successful upload is only returned and not passed to the listener; failures are
	 * reported.
	 */
	public static boolean UploadToDriveVideo(NotificationUploadEvents eventHandler,
			boolean isTest, File videoFileToSend, GoogleApiClient googleApiClient) {
		boolean retValue = false;
		mIsTest = isTest;
		mNotificationEvents = eventHandler;
		try {
			
			if (!AppShared.PrefNotifyDrive) return true;
			if (!AppShared.PrefNotifyDriveVideo) return true;
			
			// Only continue if video file exist
			if ((AppShared.PrefUserFolder != null) && (AppShared.PrefUserFolder.length() >= 1))
			{
				if (!AppShared.gLastDocumentFile.exists()) return false; 
			} else {
				if ((videoFileToSend == null) || (!videoFileToSend.exists())) return false;
			}

			mGoogleApiClient = googleApiClient;

			long fileSize = videoFileToSend.length();

			int totalSend = 0;
			int percent = 0;
			int counter = 0;

			DriveApi.DriveContentsResult result = 
					Drive.DriveApi.newDriveContents(mGoogleApiClient).await();
			if (!result.getStatus().isSuccess()) {
				retValue = false;
			} else {

				DriveContents driveContents = result.getDriveContents();
				OutputStream outputStream = driveContents.getOutputStream();

				try (InputStream inputStream = new FileInputStream(videoFileToSend)) {
					byte[] buf = new byte[1024];
					int bytesRead;
					while ((bytesRead = inputStream.read(buf)) > 0) {
						counter++;
						totalSend += bytesRead;
						outputStream.write(buf, 0, bytesRead);
						percent = (int)((totalSend * 100L) / fileSize);
						if (mNotificationEvents != null) 
							mNotificationEvents.DataUploadProcessing(percent);
					}

					outputStream.flush();
					outputStream.close();
				}
				catch(Exception e) {
					e.printStackTrace();
					if (mNotificationEvents != null) {
						mNotificationEvents.DataUploadResult(isTest, false);
					}
					return false;
				}

				MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
				.setTitle(videoFileToSend.getName()).setMimeType("video/mp4").build();

				DriveFolder appfolder = null;

				if (AppShared.AppFolderExists) {
					appfolder = Drive.DriveApi.getFolder(mGoogleApiClient, AppShared.AppFolderId);
				} else {
					appfolder = Drive.DriveApi.getRootFolder(mGoogleApiClient);
				}

				DriveFolder.DriveFileResult driveFileResult = appfolder.createFile(mGoogleApiClient,
						metadataChangeSet, driveContents).await();

				if (!driveFileResult.getStatus().isSuccess()) {
					if (mNotificationEvents != null) {
						mNotificationEvents.DataUploadResult(isTest, false);
					}
					retValue = false;
				} else {
					DriveResource.MetadataResult meta = driveFileResult.getDriveFile().getMetadata(mGoogleApiClient).await();

					if (!meta.getStatus().isSuccess()) {
						if (mNotificationEvents != null) {
							mNotificationEvents.DataUploadResult(isTest, false);
						}
						retValue = false;
					} else  {
						retValue = true;
					}
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retValue;
	}
	
	/**
	 * Looks up a child named CameraTrigger in the Drive root and records the first folder match in
	 * AppShared. When none is found and no folder was known before, it creates one in the root and
	 * passes that result to the caller's callback. The caller's callback is not invoked when the
	 * folder already exists. A failed query clears AppFolderExists, which also leads to creation.
	 */
	public static void CreateDriveAppFolder(final GoogleApiClient googleApiClient,
			final ResultCallback callback) 
	{
		try 
		{
			ResultCallback<DriveApi.MetadataBufferResult> metadataRetrievedCallback = new
					ResultCallback<DriveApi.MetadataBufferResult>() {
				@Override
				public void onResult(DriveApi.MetadataBufferResult result) {
					boolean foundIt = false;
					if (result.getStatus().isSuccess()) {
						MetadataBuffer metadatabuffer = result.getMetadataBuffer();

						for(Metadata metadata : metadatabuffer) {
							if (metadata.isFolder()) {
								AppShared.AppFolderExists = true;
								AppShared.AppFolderId = 
										metadata.getDriveId();
								foundIt = true;
								break;
							}
						}
						// The buffer is released after the loop; the DriveId has already been
						// copied into AppShared by then.
						metadatabuffer.release();
					} else {
						AppShared.AppFolderExists = false;
					}
					
					if ((!foundIt) && (!AppShared.AppFolderExists)) {
						// No app folder known, so create one in the root folder
						MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
				        	.setTitle("CameraTrigger").build();
						Drive.DriveApi.getRootFolder(googleApiClient).createFolder(
								googleApiClient, changeSet).setResultCallback(callback);
				    }
				}
			};

			IsDriveAppFolderExists(googleApiClient, null, metadataRetrievedCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Searches only the direct children of the given folder, or of the root when driveId is null,
	 * for an exact title match. The result arrives asynchronously in the callback, and errors
	 * while building the query are only logged.
	 */
	public static void IsDriveAppFolderExists(GoogleApiClient googleApiClient, DriveId driveId,
			ResultCallback callback) {
		try 
		{
			DriveFolder folder = null;
			if (driveId != null) {
				folder = Drive.DriveApi.getFolder(googleApiClient, driveId);
			} else {
				folder = Drive.DriveApi.getRootFolder(googleApiClient);
			}
		
			Query query = new Query.Builder()
			.addFilter(Filters.eq(SearchableField.TITLE, "CameraTrigger"))
			.build();
			
			folder.queryChildren(googleApiClient, query)
			.setResultCallback(callback);	
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	private static ResultCallback<DriveApi.MetadataBufferResult> childrenRetrievedCallback = 
 		new ResultCallback<DriveApi.MetadataBufferResult>() {
	     @Override
	     public void onResult(DriveApi.MetadataBufferResult result) {
	         if (!result.getStatus().isSuccess()) {
	             return;
	         }
	         
	         MetadataBuffer metadatabuffer = result.getMetadataBuffer();
	     }
	};


	
	
private 
final ResultCallback<DriveApi.DriveIdResult> idCallback = new ResultCallback<DriveApi.DriveIdResult>() {
    @Override
    public void onResult(DriveApi.DriveIdResult result) {
        if (result.getStatus().isSuccess()) {
            DriveId resourceId = result.getDriveId();
            resourceId.asDriveFile();
        }
    };
};
	
	/**
	 * Listener for notification progress and results. Within this class only DataUploadProcessing,
	 * DataUploadResult and EmailSendResult are called.
	 */
	public interface NotificationUploadEvents {
		/**
		 * Called after every 1024-byte chunk. From the async tasks this call comes on the worker
		 * thread, not the UI thread.
		 */
		void DataUploadProcessing(int percent);
		void DataUploadResult(boolean isTest, boolean uploadSuccess);
		void EmailSendResult(boolean isTest, boolean sendSuccess);		
		void UploadDropboxStarted();
		void UploadDriveStarted();
		void Started();
		void EmailSendStarted();
		void Ended();
	}
}
