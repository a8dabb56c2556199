package com.velleren.cameratrigger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.velleren.cameratrigger.util.UriUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One instance is created per preview surface and registers itself as that surface's callback.
 * Almost everything else is static, so the camera, recorder, bitmaps and save flags are shared by
 * all callers and by whichever host, OnTopService or AppMain, AppShared.AppMode selects for
 * reports.
 */
@SuppressLint("NewApi")
class Preview extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Receives capture results in remote mode: jpegCallback passes the decoded bitmap to
	 * NewPhotoImageReady and writes no file. The bitmap stays owned by this class and is recycled
	 * when the next picture arrives.
	 */
	public interface PhotoActionListener {
		void NewPhotoImageReady(Bitmap newImage);
		void NewPhotoPathReady(String photoPath);
	}	
	/**
	 * Set by SetPhotoActionListener only when the given context implements the interface. It must
	 * be set before a remote-mode picture arrives, because jpegCallback calls it directly and a
	 * failure there is only printed.
	 */
	public static PhotoActionListener mPhotoActionListener;	
	
	/**
	 * Written by every constructor call, so the most recent Preview's context wins. It supplies
	 * the window manager for setRotation, FileProvider URIs and online checks, while ParentContext
	 * supplies the package manager and sends the broadcasts.
	 */
	public static Context mContext=null;
	public static Context ParentContext=null;
	
	/**
	 * Filled from PackageManager features by GetCamerasAvailability. GetCameraInstanceById opens a
	 * camera by index only when HasFrontCam is true, and otherwise falls back to the default
	 * camera.
	 */
	public static boolean HasFrontCam=false;
	public static boolean HasRearCam=false;

	/**
	 * The single open camera used by preview, photos and video. It is null whenever released, so
	 * completion handlers test it and either restart preview on it or ask the host to reopen the
	 * preview with SetCameraPreviewStatus(true).
	 */
	public static Camera mCamera;
	/**
	 * Holder of the preview surface. refreshCamera replaces it with the holder it is given, and
	 * PrepareVideoRecord uses its surface as the recorder's preview display.
	 */
	public static SurfaceHolder mHolder;
	/**
	 * Written only by getCamerasAvailability, separately from HasFrontCam and HasRearCam.
	 */
	public static boolean frontCam;
	public static boolean rearCam;
		
	/**
	 * Capability lists copied from the camera in refreshCamera; focus, flash and color effects are
	 * read again in surfaceChanged. They stay null until a camera has opened, and videoSizes falls
	 * back to previewSizes when the camera lists no video sizes.
	 */
	public static List<String> cameraFlashModes = null;
	public static List<String> cameraFocusModes = null;
	public static List<Size> pictureSizes = null;
	public static List<Size> videoSizes = null;
	public static List<Size> previewSizes = null;
	public static List<String> colorEffects = null;
	
	/**
	 * Progress listener for notification sending. It may be null, so every direct call on it is
	 * guarded, though it is passed unguarded to UtilNotification.
	 */
	private static UtilNotification.NotificationUploadEvents mNotificationEvents=null;	
	
	/**
	 * Set in surfaceChanged to one and a half times the preview size: a 640x480 preview gives
	 * 960x720.
	 */
	private static int PHOTO_WIDTH;
	private static int PHOTO_HEIGHT;
	
	/**
	 * True above CUPCAKE. It decides whether frames are requested with setOneShotPreviewCallback
	 * or with a persistent callback that the frame handler clears itself after each frame.
	 */
	private static boolean useOneShotPreviewCallback;
	/**
	 * Receives one preview frame per arming. It keeps the bytes in AppShared.gPreviewData and,
	 * outside remote mode, calls RunCreatePreviewImages, which both schedules the bitmap build and
	 * arms the next frame, so frames arrive as a chain of single requests. In remote mode the
	 * chain stops after this frame until another caller re-arms it.
	 */
	static Camera.PreviewCallback mCameraPreviewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (mCamera!=null) {
        		// A persistent callback would keep delivering every frame, so it is removed here
        		// to act like a one-shot callback until RunCreatePreviewImages sets it again.
        		if (!useOneShotPreviewCallback) mCamera.setPreviewCallback(null);
        		// Kept for CreatePreviewImages and checked by RunFrameDataSave before a preview
        		// save.
        		AppShared.gPreviewData=data;
        		if (AppShared.AppMode!=AppShared.APPMODE_REMOTE) { 
        			RunCreatePreviewImages();
        		}
			}
        }
    };			
	/**
	 * Created during class initialisation, so it and the preview bitmap build run on the looper of
	 * the thread that first loads this class.
	 */
	public static Handler CreatePreviewImagesHandler = new Handler();
    public static Runnable CreatePreviewImagesRunnable = new Runnable() {
		public void run() {
			CreatePreviewImages();
		}
	};
	
	/**
	 * True only while CreatePreviewImages runs. RunCreatePreviewImages skips its post while it is
	 * set, and refreshCamera and surfaceChanged clear it so a stale value cannot block the first
	 * frame.
	 */
	public static boolean CreatePreviewImagesRunning=false;
	
	/**
	 * shutterCallback and rawCallback do nothing; the result of takePicture is handled only by
	 * jpegCallback.
	 */
	private static ShutterCallback shutterCallback = new ShutterCallback() {
        public void onShutter() {
        }
    };	
    
    static PictureCallback rawCallback = new PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };	
    
    /**
     * Quarter-turn count from setRotation: an angle of 270 degrees stores 3.
     */
    private int mRotation = 0;
        
	/**
	 * Reacts to a detection hit. It leaves mono mode if needed, marks a save in progress, sets the
	 * status to saving, then starts the output named by PrefTriggerOutput: a video recording, a
	 * full photo, or a save of the current preview frame. The preference is compared ignoring
	 * case, and any other value starts none of them.
	 */
	public static final Handler DetectionResultHandler = new Handler() {		
		public void handleMessage(Message msg) {
			switch (msg.what) {
	    	case AppShared.MESSAGE_PROCESS_DETECTION_DETECTED:	    			    			
    			// In mono preview mode SetDefaultColorMode runs and a fresh preview build is
    			// requested before the output starts; the completion handlers call
    			// SetMonoColorMode afterwards.
    			if (AppShared.gPreviewMonoMode) { 
    				SetDefaultColorMode();
    				RunCreatePreviewImages();
    			}
    			// Cleared by the completion handler of whichever save runs. VideoRecordStopHandler
    			// reads it to decide whether a recording stop should also end or restart the
    			// session.
    			AppShared.gDataProcessing=true;
	    	  	AppShared.ProcessingStatus=AppShared.MESSAGE_PROCESS_DETECTION_SAVING;
	    	  	if (AppShared.PrefTriggerOutput.equalsIgnoreCase("video")) {	    	  		
	    	  		if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
        			}
	    	  		StartVideoRecord();    	    			    	  		
	    	  	} else if (AppShared.PrefTriggerOutput.equalsIgnoreCase("photo")) {
	    	  		SaveNewPhoto();
	    	  	} else if (AppShared.PrefTriggerOutput.equalsIgnoreCase("preview")) {
	    	  		// The preview save goes through FrameSaveHandler, which runs RunFrameDataSave
	    	  		// on a later pass of its looper instead of inside this message.
	    	  		FrameSaveHandler.sendEmptyMessage(AppShared.MESSAGE_PREVIEW_SAVE_REQUEST);
	    	  	}
	    	  	break;
	    	}
		}
	};
		
	/**
	 * Stream shared by SaveBurstFrame and SavePhoto; each opens it, writes one JPEG, then flushes,
	 * closes and nulls it.
	 */
	private static FileOutputStream out=null;
	/**
	 * Outcome of the last save, written on save threads and read by the completion handler after
	 * the thread sends its empty message. RunFrameDataSave and SaveNewPhoto reset it to false
	 * before starting, so a save that returns early leaves it false.
	 */
	private static Boolean SaveResult=false;
	
	/**
	 * totalThreshold starts with pixelThreshold's value, 25, while totalThresholdPct is an
	 * independent 30.
	 */
	public static int FrameDetectionResult=0;	
	public static int pixelThreshold=25;
	public static int totalThresholdPct=30;
	public static int totalThreshold=pixelThreshold;		
	/**
	 * When true, EmalProcessHandler shows the email result as a long toast. The handler clears it
	 * after any message, and each save method also clears it before notifying.
	 */
	private static boolean SendEmailForTest=false;
	
	@SuppressWarnings("deprecation")	
	private static final Handler EmalProcessHandler = new Handler() {		
		public void handleMessage(Message msg) {
			switch (msg.what) {
	    	case AppShared.Email_Send_Fail:
	    		if (SendEmailForTest) Toast.makeText(mContext, String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
	    		break;
	    	case AppShared.Email_Send_Success:
	    		if (SendEmailForTest) Toast.makeText(mContext, String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
	    		break;
			}
			SendEmailForTest=false;
		}
	};
	
	/**
	 * Passed to UtilNotification.UploadToDropbox as the reply handler; it ignores every message.
	 */
	private static final Handler UploadProcessHandler = new Handler() {		
		public void handleMessage(Message msg) {
			switch (msg.what) {
	    	default:
	    		break;
			}
		}
	};
	
	
	/**
	 * Activity whose UI thread runs recording start and stop work: AppShared.gActivity in camera
	 * mode, AppMain.mActivity otherwise, chosen again each time StartVideoRecord runs or a stop
	 * finds work in progress.
	 */
	private static Activity activity=null;
	
	/**
	 * An instance method writing a static field, so the listener set last applies to every save in
	 * the class.
	 */
	public void SetNotificationEvents(UtilNotification.NotificationUploadEvents events) {		
		mNotificationEvents = events;		
	}

	/**
	 * TimeLapseRun posts mTimeLapseRun on this handler and StopTimeLapse removes pending posts
	 * from it; both are created at class initialisation.
	 */
	private static RunTimeLapse mTimeLapseRun=new RunTimeLapse();
	private static Handler mTimeLapseHandler=new Handler();
	
	public static Bitmap NewFrameImage=null;
	
	/**
	 * On a save request it marks work in progress and posts RunFrameDataSave through a new Handler
	 * on the current thread, so the save starts after this message returns.
	 */
	public static final Handler FrameSaveHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
	    	case AppShared.MESSAGE_PREVIEW_SAVE_REQUEST:
	    		AppShared.gDataProcessing=true;
	    		Handler h=new Handler();
	    		h.post(new RunFrameDataSave());		    		    		
			    break;
	    	}
		}		
	};
	
	/**
	 * Saves the current preview bitmap as a JPEG. It needs frame bytes, an open camera and a built
	 * preview image; if any is missing it only clears the busy flag and reports nothing. The write
	 * runs on a new thread, and saveHandler, on the thread that ran this runnable, then reports,
	 * restarts the preview and schedules what comes next.
	 */
	private static class RunFrameDataSave implements Runnable {		
		public void run() {
			// Reset so a write that returns early reads as a failure.
			SaveResult=false;
			if (AppShared.gPreviewData!=null && mCamera!=null && AppShared.gPreviewImage!=null) {
				// Created on the thread running run(), so handleMessage runs there, not on the
				// save thread.
				Handler saveHandler=new Handler() {
					public void handleMessage(Message msg) {
						// Cleared before any report, so the host sees the save as finished when it
						// handles SAVEED, START or END.
						AppShared.gDataProcessing=false;
						if (SaveResult) {
							if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {								
								OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_SAVEED);
            				} else {
            					AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_SAVEED);
            				}
						}
						// Continuous mode: report whether to end or keep going, then either
						// continue the time-lapse or rearm detection one second after this save.
						if (AppShared.DetectMode==AppShared.DETECT_CONTINUOUS) {
							// A stop pressed while the file was being saved ends the session here.
							if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {	    	  		
		    	  				OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.StopDetetionProcess ? AppShared.MESSAGE_PROCESS_END : AppShared.MESSAGE_PROCESS_START);
		    	  			} else {
		    	  				AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.StopDetetionProcess ? AppShared.MESSAGE_PROCESS_END : AppShared.MESSAGE_PROCESS_START);
		    	  			}
							// One second of quiet before detection resumes; photo saves use 2 or 4
							// seconds and video 5.
							AppShared.SavePostDelay=1000;
							// In time-lapse, TimeLapseRun restarts the preview and schedules the
							// next frame itself, so the detection start time is not set.
							if (AppShared.PrefTriggerMode.equalsIgnoreCase("time-lapse") || AppShared.TimeLapseRecord) {
								TimeLapseRun();
							} else {
								// A save finishing at time T lets detection start at T plus 1000
								// ms.
								AppShared.DetectionStart=System.currentTimeMillis()+AppShared.SavePostDelay;		    	  			
		        				
		        				if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
		        					if (AppShared.StopDetetionProcess) {
		        						OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);
		        					} else {
		        						OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_START);
		        					}
		        					// A released camera cannot be restarted here, so the host is
		        					// asked to reopen the preview; otherwise the preview restarts
		        					// and the frame chain is rearmed.
		        					if (mCamera==null) {
		            					OnTopService.SetCameraPreviewStatus(true);
		            				} else {
		            					mCamera.startPreview();
		            					RunCreatePreviewImages();
		            				}	    				
		        				} else {
		        					if (AppShared.StopDetetionProcess) {
		        						AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);
		        					} else {
		        						AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_START);
		        					}
		        					if (mCamera==null) {
		            					AppMain.SetCameraPreviewStatus(true);
		            				} else {
		            					mCamera.startPreview();
		            					RunCreatePreviewImages();
		            				}
		        				}
	        				}
						} else {
							
							// Single mode ends the session after a good save and reports a save
							// error otherwise; in both cases the preview is brought back.
							if (SaveResult) {
								if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
									OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);
	            				} else {
	            					AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);
	            				}
							} else {
								if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
									OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_SAVE);
	            				} else {
	            					AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_SAVE);
	            				}
							}
							
							if (mCamera==null) {
								if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
									OnTopService.SetCameraPreviewStatus(true);
								} else {
									AppMain.SetCameraPreviewStatus(true);
								}
                			} else {                				
                				mCamera.startPreview();
                				RunCreatePreviewImages();
                			}
						}
						
						// Mono preview mode is restored after the capture, which
						// DetectionResultHandler had taken out of mono.
						if (AppShared.gPreviewMonoMode && mCamera!=null) SetMonoColorMode();
					}
				};
				
				// RunCreatePreviewImages only posts a build and arms the next frame, so the write
				// below uses whatever gPreviewImage holds when it runs.
				Thread saveThread=new Thread() {
					public void run() {						
						Log.i("DBG", "AppShared.PrefUserFolder: "+AppShared.PrefUserFolder);
						RunCreatePreviewImages();						
						// A non-empty PrefUserFolder selects the document-tree writer; otherwise
						// files go under AppShared.RootFolder.
						if (AppShared.PrefUserFolder!=null && AppShared.PrefUserFolder.length()>0) {
							SaveBurstFrameUserFolder();
						} else {
							SaveBurstFrame();
						}
						
						// The empty message only signals completion; SaveResult carries whether it
						// worked.
						saveHandler.sendEmptyMessage(0);
					}			
				};
				saveThread.start();
			} else {
				AppShared.gDataProcessing=false;
			}
		}
	};

	/**
	 * Last decoded JPEG from takePicture. jpegCallback recycles the previous one before decoding,
	 * and SavePhoto and SavePhotoUserFolder recycle it once written.
	 */
	private static Bitmap NewPhotoImage=null;
	/**
	 * Non-null only between PrepareVideoRecord and ReleaseVideoRecord; VideoRecordRun and
	 * VideoRecordStopHandler use that to tell whether a recorder exists.
	 */
	public static MediaRecorder mMediaRecorder=null;
	/**
	 * Profile picked by PrepareVideoRecord for the chosen size, or null when fixed fallback values
	 * are used.
	 */
	public static CamcorderProfile mCamcorderProfile=null;
	/**
	 * SaveNewPhoto posts myPhotoSaveRun on myPhotoSaveHandler, so captures start on the looper of
	 * the thread that loaded the class.
	 */
	private static RunPhotoSave myPhotoSaveRun=new RunPhotoSave();
	private static Handler myPhotoSaveHandler=new Handler();
	
	/**
	 * Starts a capture whose JPEG arrives in jpegCallback. With focus preference "auto" it runs
	 * autofocus first and arms a DismissAutofocus fallback after AutofocusDuration; otherwise it
	 * shoots at once. Without a camera it drops the pending bitmap and reports a camera error,
	 * except in remote mode, where nothing is reported.
	 */
	private static class RunPhotoSave implements Runnable {		
		public void run() {
			// numberOfPhotosLeft starts at 2; a value below 1 makes the runnable do nothing.
			if (numberOfPhotosLeft<1) return;
			if (mCamera!=null) {				
				if (AppShared.PrefFocusMode.equalsIgnoreCase("auto")) {
					// AutofocusInAction marks that a shot is still owed. Whichever of
					// autoFocusCallback or DismissAutofocus fires first takes the picture and
					// clears it, and cancelling autofocus stops the callback, so only one of them
					// shoots.
					AutofocusInAction=true;
					mCamera.autoFocus(autoFocusCallback);
					// After 3000 ms the fallback shoots even if autofocus never reports.
					myAutofocusHandler.postDelayed(myDismissAutofocus, AutofocusDuration);
				} else {
					// Without autofocus the flag is cleared after shooting, so a stale
					// DismissAutofocus post has nothing to do.
					mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
					AutofocusInAction=false;
				}
			} else {
				// Dropping the reference makes the photo writers skip the file if they run.
				NewPhotoImage=null;
				if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {				
					OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_CAMERA);
				} else if (AppShared.AppMode!=AppShared.APPMODE_REMOTE) {
					AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_CAMERA);
				}
			}
		}
	};
	
	private static DismissAutofocus myDismissAutofocus=new DismissAutofocus();
	private static Handler myAutofocusHandler=new Handler();
	private static boolean AutofocusInAction=false;
	/**
	 * Milliseconds DismissAutofocus waits for autofocus before shooting anyway.
	 */
	private static final int AutofocusDuration=3000;
	private static int numberOfPhotosLeft=2;
	
	/**
	 * Timeout fallback for autofocus: if a shot is still owed it cancels autofocus and takes the
	 * picture. With the camera gone it leaves the flag set and does nothing.
	 */
	private static class DismissAutofocus implements Runnable {		
		public void run() {
			if (AutofocusInAction) {				
				if (mCamera!=null) {
					mCamera.cancelAutoFocus();
					mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
					AutofocusInAction=false;
				}
			}
		}
	};

	/**
	 * Shoots once autofocus reports, whether or not focus succeeded; a failed focus is cancelled
	 * first. If takePicture throws, the pending bitmap is dropped and a camera error is reported,
	 * except in remote mode. The flag is cleared in every case so DismissAutofocus will not shoot
	 * a second time.
	 */
	private static Camera.AutoFocusCallback autoFocusCallback=new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			if (!success) {
				mCamera.cancelAutoFocus();
			}
			try {
				mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
            } catch (Exception e) {
            	NewPhotoImage=null;
            	if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {	    	  		
          			OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_CAMERA);
          		} else if (AppShared.AppMode!=AppShared.APPMODE_REMOTE) {
          			AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_CAMERA);
          		}
            }						
			AutofocusInAction=false;
		}
	};
	
	/**
	 * Gets the JPEG bytes. It frees the previous bitmap and decodes the new one; in remote mode it
	 * hands the bitmap to the listener, otherwise it writes it on a new thread and lets
	 * saveHandler, created on this callback's thread, report the result, restart the preview and
	 * schedule what follows.
	 */
	private static PictureCallback jpegCallback = new PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {        	
        	try {
        		if (NewPhotoImage!=null) {
        			// Recycled and collected before decoding so two full-size photos are not held
        			// at once.
        			if (!NewPhotoImage.isRecycled()) NewPhotoImage.recycle();
                	NewPhotoImage=null;
                	System.gc();
        		}                	        		        		        		
                // decodeByteArray returns null for undecodable bytes, and the photo writers then
                // write no file.
                NewPhotoImage = BitmapFactory.decodeByteArray(data, 0, data.length, null);
                // Remote mode keeps no file: the listener gets the bitmap, which is recycled when
                // the next picture arrives.
                if (AppShared.AppMode==AppShared.APPMODE_REMOTE) {
            		mPhotoActionListener.NewPhotoImageReady(NewPhotoImage);            		
                } else {
	                // Runs on the callback's thread after the save thread finishes, reporting as
	                // RunFrameDataSave does but with a longer pause before detection.
	                Handler saveHandler=new Handler() {
	    				public void handleMessage(Message msg) {
	    					AppShared.gDataProcessing=false;
	    					if (SaveResult) {
	    						if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
	    	  						OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_SAVEED);
                				} else if (AppShared.AppMode!=AppShared.APPMODE_REMOTE) {
                					AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_SAVEED);
                				}
	    					}
	    					// Continuous mode returns to detection; time-lapse instead schedules
	    					// its next shot.
	    					if (AppShared.DetectMode==AppShared.DETECT_CONTINUOUS) {
	    						AppShared.ProcessingStatus=AppShared.MESSAGE_PROCESS_DETECTION_START;
	    						if (AppShared.PrefTriggerMode.equalsIgnoreCase("time-lapse") || AppShared.TimeLapseRecord) {
	    							TimeLapseRun();
	    						} else {
		    						// Flash modes "auto" and "on" wait 4000 ms before detection,
		    						// others 2000 ms; a save done at T with flash "on" lets
		    						// detection start at T plus 4000 ms.
		    						if (AppShared.PrefFlashMode.equalsIgnoreCase("auto") || AppShared.PrefFlashMode.equalsIgnoreCase("on")) {
		    							AppShared.SavePostDelay=4000;
		    						} else {
		    							AppShared.SavePostDelay=2000;
		    						}
		    						AppShared.DetectionStart=System.currentTimeMillis()+AppShared.SavePostDelay;
		    						
		    						if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
		        						if (AppShared.StopDetetionProcess) {
		        							OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);
		        						} else {
		        							OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_START);
		        						}
			        					if (mCamera==null) {
			            					OnTopService.SetCameraPreviewStatus(true);
			            				} else {
			            					mCamera.startPreview();
			            					RunCreatePreviewImages();
			            				}	    				
			        				} else if (AppShared.AppMode!=AppShared.APPMODE_REMOTE) {
			        					if (AppShared.StopDetetionProcess) {
			        						AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);
			        					} else {
			        						AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_START);
			        					}
			        					if (mCamera==null) {
			            					AppMain.SetCameraPreviewStatus(true);
			            				} else {
			            					mCamera.startPreview();
			            					RunCreatePreviewImages();
			            				}
			        				}	    						
	    						}
	    					} else {
	    						// Single mode ends after a good save or reports a save error, then
	    						// brings the preview back.
	    						if (SaveResult) {
	    							if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
	    								OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);
	                				} else {
	                					AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);
	                				}
	    						} else {
	    							if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
	    								OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_SAVE);
	                				} else {
	                					AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_SAVE);
	                				}
	    						}
	    						
	    						if (mCamera==null) {
	    							if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
	    								OnTopService.SetCameraPreviewStatus(true);
	    							} else {
	    								AppMain.SetCameraPreviewStatus(true);
	    							}
		            			} else {                				
		            				mCamera.startPreview();
		            				RunCreatePreviewImages();
		            			}
	    					}			
	    				}
	    			};
	    			// Writes NewPhotoImage to the user folder or under RootFolder, then wakes
	    			// saveHandler with an empty message.
	    			Thread saveThread=new Thread() {
	    				public void run() {		
	    					if (AppShared.PrefUserFolder!=null && AppShared.PrefUserFolder.length()>0) {
		    					SavePhotoUserFolder();
		    				} else {
		    					SavePhoto();
		    				}		    				
	    					saveHandler.sendEmptyMessage(0);		
	    				}
	    			};
	    			saveThread.start();	                	
                }
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        }
    };
    
    /**
     * Takes the listener from a context; a context that does not implement PhotoActionListener
     * leaves the previous one in place.
     */
    public static void SetPhotoActionListener(Context context) {		
		if (context instanceof PhotoActionListener) {
			mPhotoActionListener = (PhotoActionListener) context;
		}
	}
        
    /**
     * Posted after PrepareVideoRecord succeeded. A missing recorder sends stop code 0 at once,
     * which VideoRecordStopHandler ignores while the recorder is null. A failing start sends
     * stop code 0 too, which releases the recorder and ends the session without a save.
     */
    public static Runnable VideoRecordRun=new Runnable() {
		public void run() {			
			try {
				if (mMediaRecorder==null) {
					VideoRecordStopHandler.sendEmptyMessageDelayed(0, 0);
				} else {
					mMediaRecorder.start();
	        	}
			} catch (Exception e) {				
				VideoRecordStopHandler.sendEmptyMessage(0);
			}
		}
	};
       
    /**
     * Stops a recording. Code -99 is the timed stop StartVideoRecord schedules and leads to
     * SaveVideoFile on a new thread; any other code with work in progress stops, releases and ends
     * the session without saving. With no work in progress the recorder is only stopped and
     * released, and nothing is reported.
     */
    public static final Handler VideoRecordStopHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mMediaRecorder!=null) {
				// No save in progress: stop and release only. A stop error is printed, and the
				// release that follows it in the same try is then not reached.
				if (AppShared.gDataProcessing==false) {
					try {
						if (mMediaRecorder!=null) {
							mMediaRecorder.stop();							
							ReleaseVideoRecord();
						}
					} catch (Exception e) {
						e.printStackTrace();	            		
					}
					
				} else {
					// Remembers which activity's UI thread shows the saving message and later
					// restarts the session.
					if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
	    				activity=AppShared.gActivity;
	    			} else {
	    				activity=AppMain.mActivity;
	    			}
	    			// The saving message is posted to the UI thread and is shown only outside
	    			// camera mode.
	    			activity.runOnUiThread(new Runnable() { 
						public void run() {
							if (AppShared.AppMode!=AppShared.APPMODE_CAMERA) {								
								AppMain.SetVideoRecordingMsg("Saving...");
	            			}	    			    		
						}
					});
	    			
	    			// MediaRecorder.stop throws when nothing usable was recorded; the error is
	    			// ignored so the recorder is still released.
	    			try {
	            		mMediaRecorder.stop();
	            	} catch (Exception e) {
	            	}
	            	// Releasing also relocks the camera, which PrepareVideoRecord unlocked for the
	            	// recorder.
	            	ReleaseVideoRecord();
	            	
	            	// -99 is the timed stop, and only it saves the file.
	            	if (msg.what==-99) {
		    			// Created on this handler's thread, so the follow-up after SaveVideoFile
		    			// runs here rather than on the save thread.
		    			Handler saveVideoHandler=new Handler() {
		    				public void handleMessage(Message msg) {
		    					AppShared.gDataProcessing=false;
		    					if (SaveResult) {		    						
		    						// Both values of SaveResult lead to the same steps: continuous
		    						// mode starts a new video detection session on the UI thread
		    						// with detection held off for 5000 ms, and single mode ends
		    						// and asks the host to reopen the preview.
		    						if (AppShared.DetectMode==AppShared.DETECT_CONTINUOUS) {
		    							AppShared.ProcessingStatus=AppShared.MESSAGE_PROCESS_DETECTION_START;
		    							AutofocusInAction=true;
			    						activity.runOnUiThread(new Runnable() { 
											public void run() {												
												// Detection resumes 5000 ms after this runs,
												// matching the SavePostDelay set by SaveVideoFile.
												AppShared.DetectionStart=System.currentTimeMillis()+5000;
												if (AppShared.AppMode!=AppShared.APPMODE_CAMERA) {
													AppMain.SetVideoRecordingMsg(AppShared.gResources.getString(R.string.str_processing_2));
		                						}
												if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
													OnTopService.StartVideoDetectionSession(0);
												} else {
													AppMain.StartVideoDetectionSession(0);
												}
											}
										});	    						
		            				} else {	                					
		                				// Both camera states ask the host to reopen the preview,
		                				// since recording used a camera opened for the recorder.
		                				if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {		    							
		    	  							OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);
		    	  							if (mCamera==null) {
		                    					OnTopService.SetCameraPreviewStatus(true);
		                    				} else {
		                    					OnTopService.SetCameraPreviewStatus(true);
		                    				}	    				
		                				} else {
		                					AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);
		                					if (mCamera==null) {
		                    					AppMain.SetCameraPreviewStatus(true);
		                    				} else {
		                    					AppMain.SetCameraPreviewStatus(true);
		                    				}
		                				}
		            				}		    						
		    					} else { 
		    						if (AppShared.DetectMode==AppShared.DETECT_CONTINUOUS) {
		    							AppShared.ProcessingStatus=AppShared.MESSAGE_PROCESS_DETECTION_START;
		    							AutofocusInAction=true;
			    						activity.runOnUiThread(new Runnable() { 
											public void run() {												
												AppShared.DetectionStart=System.currentTimeMillis()+5000;
												if (AppShared.AppMode!=AppShared.APPMODE_CAMERA) {
													AppMain.SetVideoRecordingMsg(AppShared.gResources.getString(R.string.str_processing_2));
		                						}
												if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
													OnTopService.StartVideoDetectionSession(0);
												} else {
													AppMain.StartVideoDetectionSession(0);
												}
											}
										});						    	  			
		            				} else {	                					
		                				if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {	    	  							
		    	  							OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);	    	  						
		                					if (mCamera==null) {
		                    					OnTopService.SetCameraPreviewStatus(true);
		                    				} else {
		                    					OnTopService.SetCameraPreviewStatus(true);
		                    				}	    				
		                				} else {
		                					AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);	    	  					
		                					if (mCamera==null) {
		                    					AppMain.SetCameraPreviewStatus(true);
		                    				} else {	                    				
		                    					AppMain.SetCameraPreviewStatus(true);
		                    				}
		                				}
		            				}	
		    					}             				            				
		    				}		    			
		    			};	    			
		    			
		    			// SaveVideoFile can wait for the file and copy documents, so it runs off
		    			// this handler's thread.
		    			Thread saveThread=new Thread() {
		    				public void run() {		    					
		    					SaveVideoFile();
		    					saveVideoHandler.sendEmptyMessage(0);
		    				}
		    			};
		    			saveThread.start();
	            	} else {
	            		// A stop with any other code ends the session without calling
	            		// SaveVideoFile and asks the host to reopen the preview.
	            		if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {              			
	    	  				OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);	    	  				
		    	  			if (mCamera==null) {
		    	  				OnTopService.SetCameraPreviewStatus(true);
		    				} else {
		    					OnTopService.SetCameraPreviewStatus(true);
		    				}              			
	            		} else {
	            			AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);	    	  				
		    	  			if (mCamera==null) {
		    	  				AppMain.SetCameraPreviewStatus(true);
		    				} else {
		    					AppMain.SetCameraPreviewStatus(true);
		    				}
	            		}
	            	}
				}
			}
		}
	};
	
	/**
	 * Ignores every message.
	 */
	public static final Handler RecordFinishedHandler = new Handler() {		
		public void handleMessage(Message msg) {
		}
	};
		
	/**
	 * Stores the context in the static fields, registers for surface events, picks the preview
	 * callback style for this SDK and reads which cameras exist. The camera itself opens later, in
	 * surfaceCreated or surfaceChanged.
	 */
	Preview(Context context) {
		super(context);
		mContext=context;
		ParentContext=mContext;
		// Only a null context leads to the view's parent being used instead.
		if (ParentContext==null) {
			ParentContext=(Context) getParent();
		}
		mHolder=getHolder();
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder.addCallback(this);
        // Push buffers are the surface type camera preview needed on old Android releases; newer
        // releases set the type themselves.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        // Build.VERSION.SDK is a string, so it is parsed before comparing with version codes.
        if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.CUPCAKE) {
        	useOneShotPreviewCallback = false;
        } else {
        	useOneShotPreviewCallback = true;
        }
        GetCamerasAvailability(mContext);
	}			
	
	/**
	 * Opens the camera; any exception is swallowed, so a failure shows as mCamera staying null,
	 * and surfaceChanged then calls refreshCamera again.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
	        refreshCamera(holder);
		} catch (Exception e) {
		}
    }
    
    /**
     * Opens a camera for the given holder and copies its capabilities into the static lists. Below
     * Gingerbread it opens the default camera; with several cameras it opens the one whose index
     * equals AppShared.CameraId; with one camera it opens the default. Preview is not started
     * here; surfaceChanged configures and starts it. An IOException or a failed front-camera
     * search releases any camera and reports a camera error to the host.
     */
    public static void refreshCamera(SurfaceHolder holder) {    
    	mHolder=holder;
    	
		PackageManager pm = ParentContext.getPackageManager();
		boolean error=false;
		// Cleared so the first RunCreatePreviewImages after reopening is not skipped.
		CreatePreviewImagesRunning=false;
		
        try {       	       	
        	if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.GINGERBREAD) {        		
        		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
    				mCamera=Camera.open();
    			}
        	} else {
        		CameraInfo cameraInfo = new CameraInfo();
        		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
        			int cameraCount = Camera.getNumberOfCameras();
        			// With several cameras the choice in AppShared.CameraId decides; if no index
        			// matches, mCamera keeps its previous value.
        			if (cameraCount>1) {
        				openCameraById(cameraCount, cameraInfo);
        				AppShared.FrontCameraOnly=false;
        			} else {
        				if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	        				mCamera=Camera.open();
	        				AppShared.FrontCameraMode=false;
	        				AppShared.FrontCameraOnly=false;
	        			} else {
	        				openFrontFacingCameraWhenNoRearCamera();
	        				if (mCamera==null) error=true;	        				
	        			}
        			}
    			} else {
    				// Without the camera feature only a front-facing camera is searched for.
    				openFrontFacingCameraWhenNoRearCamera();
    				if (mCamera==null) error=true;
    			}        		
        	}
        	
        	if (mCamera!=null) {
	        	// Binding the surface can throw IOException, which takes the error path in
	        	// finally.
	        	mCamera.setPreviewDisplay(holder);
	            mCamera.setDisplayOrientation(0);
	            Parameters parameters=mCamera.getParameters();
	            // The recording hint is set only from ICE_CREAM_SANDWICH on and never for the
	            // front camera; '&' evaluates both sides.
	            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH & !AppShared.FrontCameraMode) {            	
	            	parameters.setRecordingHint(true);
	            }
	            // Each list comes from a fresh getParameters call.
	            cameraFocusModes = mCamera.getParameters().getSupportedFocusModes();
				cameraFlashModes = mCamera.getParameters().getSupportedFlashModes();
				pictureSizes = mCamera.getParameters().getSupportedPictureSizes();
				previewSizes = mCamera.getParameters().getSupportedPreviewSizes();
				colorEffects = mCamera.getParameters().getSupportedColorEffects();
				// getSupportedVideoSizes exists from HONEYCOMB; earlier releases build the list
				// from resource arrays and the preview sizes.
				if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
	        		videoSizes = mCamera.getParameters().getSupportedVideoSizes();
	        	} else {	        		
	        		videoSizes=UtilGeneralHelper.CreateVideoSizesCommon(R.array.pref_camera_videosize_entries, 
							R.array.pref_camera_videosize_entryvalues, previewSizes, null);	        		
	        	}
	            if (videoSizes==null) videoSizes=previewSizes;
        	}        	
        } catch (IOException exception) {
            error=true;
        } finally {
        	// Runs even when opening or binding failed: a flagged error releases any camera,
        	// clears the reference and reports a camera error to the host chosen by AppMode.
        	if (error) {
        		if (mCamera!=null) {
        			mCamera.stopPreview();
        			mCamera.release();
        		}
        		mCamera=null;

        		if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
        			OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_CAMERA);
        		} else {
        			AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_CAMERA);
        		}        		
        	}        		
        }
    }

	public static void setFlashMode() {
		Camera.Parameters param = mCamera.getParameters(); 
    }
	
	/**
	 * Records the front and rear camera features into frontCam and rearCam.
	 */
	private static void getCamerasAvailability() {
		PackageManager pm = ParentContext.getPackageManager();
		frontCam=pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		rearCam=pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * With more than one camera it opens the first back-facing one; with one camera it opens a
	 * front-facing one and marks front-only mode. A failed front open is swallowed and leaves
	 * mCamera unchanged.
	 */
	private static void openFrontFacingCameraWhenNoRearCamera(){
		CameraInfo cameraInfo = new CameraInfo();			
			
		int cameraCount = Camera.getNumberOfCameras();
		boolean hasRearCamera=false;
		
		// More than one camera is taken to mean a rear camera exists.
		if (cameraCount > 1) {
			hasRearCamera=true;
		}
		
		// The back-facing search stops at the first match; the front-facing branch keeps looping.
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (hasRearCamera) {
				if (cameraInfo.facing==CameraInfo.CAMERA_FACING_BACK) {
					AppShared.FrontCameraMode=false;			    				
    				mCamera=Camera.open(camIdx);
    				AppShared.CameraId=camIdx;
					break;
				}
			} else {
				try {
					if (cameraInfo.facing==CameraInfo.CAMERA_FACING_FRONT) {					
						AppShared.FrontCameraMode=true;
						AppShared.FrontCameraOnly=true;
						mCamera=Camera.open(camIdx);
						AppShared.FrontCameraId=camIdx;
						AppShared.CameraId=camIdx;
		            }
				} catch (RuntimeException e) {
					
				}				
			}
		}
	}
	
	/**
	 * Opens the camera whose index equals AppShared.CameraId and sets front mode when it faces
	 * front. Example: CameraId 1 with two cameras reads the info for 0, skips it, then opens 1. No
	 * match leaves mCamera unchanged and front mode off.
	 */
	private static void openCameraById(int cameraCount, CameraInfo cameraInfo){
		AppShared.FrontCameraMode=false;
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (AppShared.CameraId==camIdx) {
				if (cameraInfo.facing==CameraInfo.CAMERA_FACING_FRONT ) {
					AppShared.FrontCameraMode=true;
					AppShared.FrontCameraId=camIdx;
				}				
				mCamera=Camera.open(camIdx);
				break;
			}			
		}
	}
	
	/**
	 * Looks up the camera API through reflection, opens each front-facing camera it finds and
	 * keeps the last one opened; when none opens it tries the default camera. Errors from any step
	 * are swallowed, and null is returned if nothing opens.
	 */
	private static Camera openFrontFacingCameraB(){
		int cameraId=0;
		Camera cam=null;
		try {
			Class<?> cameraClass = Class.forName("android.hardware.Camera");
			Object cameraInfo = null;
			Field field = null;
			int mNumberOfCameras=0;
			Method getNumberOfCameras = cameraClass.getMethod("getNumberOfCameras");
			if (getNumberOfCameras!=null) mNumberOfCameras = (Integer) getNumberOfCameras.invoke(null, (Object[]) null);
			Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
			
			if (cameraInfoClass !=null) cameraInfo = cameraInfoClass.newInstance();
			if (cameraInfo != null) field = cameraInfo.getClass().getField("facing");
			Method getCameraInfo = cameraClass.getMethod("getCameraInfo", Integer.TYPE, cameraInfoClass);
			
			if (getCameraInfo!=null && cameraInfoClass!=null && field !=null) {
				
				for(int i = 0; i < mNumberOfCameras; i++) {
					getCameraInfo.invoke(null, i, cameraInfo);
					int facing = field.getInt(cameraInfo);
					if(facing == CameraInfo.CAMERA_FACING_FRONT) {
						cameraId=i;
						try {
							Method cameraOpen = cameraClass.getMethod("open", Integer.TYPE);
							if (cameraOpen!=null) cam = (Camera) cameraOpen.invoke(null, cameraId);							
						}catch(RuntimeException e) {
							
						}
					}
				}
			}
		}catch(Exception e)	{
			
		}
		
		if (cam==null) {
			try{
				cam = Camera.open();			
			}catch(RuntimeException e) {
				
			}
		}
		return cam;
	}
	
	/**
	 * Requests a preview bitmap build unless one is running, then arms the next frame on the
	 * camera. The build is posted even when the camera is null, so it rebuilds from the last
	 * stored bytes.
	 */
	public static void RunCreatePreviewImages() {
			try {
				if (CreatePreviewImagesRunning) {
					Log.i("DBG", "Skipping create preview image running...");
					
				} else {
					// Removing before posting leaves at most one build queued.
					CreatePreviewImagesHandler.removeCallbacks(CreatePreviewImagesRunnable);
					CreatePreviewImagesHandler.post(CreatePreviewImagesRunnable);
				}
				
				// Without a camera no frame can be requested.
				if (mCamera==null) return;

	        	if (useOneShotPreviewCallback) {
	        		mCamera.setOneShotPreviewCallback(mCameraPreviewCallback);
	           	} else {	        		
	        		mCamera.setPreviewCallback(mCameraPreviewCallback);
	        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	/**
	 * Builds AppShared.gPreviewImage from the stored frame bytes: UtilGeneralHelper.decodeYUV
	 * fills the int buffer, an RGB_565 bitmap is built from it, the image is mirrored for a front
	 * camera when ImageFlipFrontCam is set and turned 180 degrees when ImageFlip is set, then a
	 * scaled copy for detection is made and the host is told to refresh.
	 */
	public static void CreatePreviewImages() {		
		try {
			CreatePreviewImagesRunning=true;
			
			// Allocated once at width times height ints: a 320x240 preview needs 76,800.
			// surfaceChanged reallocates it when the preview size changes.
			if (AppShared.gPreviewDataInt==null) {
				AppShared.gPreviewDataInt = new int[(AppShared.gPreviewWidth*AppShared.gPreviewHeight)];
			}									
			
			// No frame yet: return, and the finally block still clears the running flag.
			if (AppShared.gPreviewData==null) return;
			UtilGeneralHelper.decodeYUV(AppShared.gPreviewDataInt, AppShared.gPreviewData, AppShared.gPreviewWidth, AppShared.gPreviewHeight);
			AppShared.gPreviewImage = Bitmap.createBitmap(AppShared.gPreviewDataInt, AppShared.gPreviewWidth, AppShared.gPreviewHeight, Bitmap.Config.RGB_565);			
			if (AppShared.FrontCameraMode && AppShared.ImageFlipFrontCam) {
				AppShared.gPreviewImage=UtilGeneralHelper.FlipBitmap(AppShared.gPreviewImage, true, false);
			}
			if (AppShared.ImageFlip) {
				// The rotated result is read from AppShared.RotateImage only when RotatePreview
				// reports success; otherwise the unrotated image is kept.
				boolean success=UtilGeneralHelper.RotatePreview(AppShared.gPreviewImage, 180);
				if (success) AppShared.gPreviewImage=AppShared.RotateImage;
			}			
			AppShared.gPreviewImageScaled=UtilGeneralHelper.GetScaledBitmapForDetection(AppShared.gPreviewImage);
			
			// Camera mode notifies OnTopService; otherwise AppMain, whose handler is created first
			// if missing.
			if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
				OnTopService.PreviewImageHandler.sendEmptyMessage(AppShared.MESSAGE_PREVIEW_UPDATE);
			} else {
				if (AppMain.PreviewImageHandler==null) AppMain.initPreviewImageHandler();
				AppMain.PreviewImageHandler.sendEmptyMessage(AppShared.MESSAGE_PREVIEW_UPDATE);
			}
		
		} catch (Exception e) {
			e.printStackTrace();			
	    } finally {
	    	// Cleared even after an exception so later requests are not skipped for good.
	    	CreatePreviewImagesRunning=false;
	    }
	}
	
	/**
	 * Stops frames and preview, then releases the camera in finally, even when stopping threw.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			if (mCamera!=null) {
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();	
			}			
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (mCamera!=null) {
				mCamera.release();
	    		mCamera = null;
			}        	
        }
	}
	
	/**
	 * Last surface size passed to surfaceChanged.
	 */
	public static int Width=0;
	public static int Height=0;
	
	/**
	 * Configures the camera for the new surface. Each saved preference is checked against what the
	 * camera supports; an unsupported one is replaced, mostly by the first listed value, and saved
	 * back. Then orientation is set and preview starts. The finally block, outside remote mode,
	 * restarts the preview image chain even if configuration threw.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w,
			int h) {
		try {					
			Width=w;
			Height=h;
			// The camera may be closed after a failed surfaceCreated or a recording, so it is
			// reopened here.
			if (mCamera==null) refreshCamera(holder);
			
			if (mCamera==null) return;
			
		    Parameters parameters = mCamera.getParameters();
		    if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH & !AppShared.FrontCameraMode) {
            	parameters.setRecordingHint(true);
            }
		    if (parameters!=null) {
		    	// Preferences are stored as "WxH"; a value that does not split into two integers
		    	// throws, which skips the rest of the configuration including startPreview.
		    	String[] currentPreviewSize=AppShared.PrefPreviewSize.split("x");
		    	String[] currentPictureSize=AppShared.PrefPictureSize.split("x");
		    	String[] currentVideoSize=AppShared.PrefVideoSize.split("x");
		    	
		    	List<Camera.Size> sizes;
		    	// Preview Size
		    	sizes = parameters.getSupportedPreviewSizes();		    					
		    	int testW=Integer.parseInt(currentPreviewSize[0]);
		    	int testH=Integer.parseInt(currentPreviewSize[1]);
                // surfaceRatio holds the surface's ratio and previewRatio the preferred preview size's.
                // If they are more than 0.1 apart, the preference is reset to 320x240. For
                // example, a 1280x720 surface gives 1.78 and 640x480 gives 1.33; the gap of 0.44
                // exceeds 0.1, so 320x240 is used and saved.
                double surfaceRatio=(double)w/h;
                double previewRatio=(double) testW/testH;
                
                if (Math.abs(surfaceRatio - previewRatio)>0.1) {
                	AppShared.PrefPreviewSize="320x240";
                	UtilGeneralHelper.SavePreferenceSetting(AppShared.gContext, "pref_camera_previewsize_key", AppShared.PrefPreviewSize);
                    currentPreviewSize=AppShared.PrefPreviewSize.split("x");
                    testW=Integer.parseInt(currentPreviewSize[0]);
    		    	testH=Integer.parseInt(currentPreviewSize[1]);
                    surfaceRatio = (double) testW / testH;
                }
		    	
		    	// Exact width and height match against the camera's preview sizes.
		    	if (sizes!=null) {
		    		boolean supported=false;
		    		for (Size size : sizes) {
		    			if (size.width==testW && size.height==testH) {
		    				supported=true;
		    				break;
		    			}
		    		}
		    		
		    		if (supported) {
            	        parameters.setPreviewSize(testW, testH);
            	        
		    			// The detection buffers follow the chosen size: 640x480 needs 307,200
		    			// ints.
		    			AppShared.gPreviewWidth=testW;
						AppShared.gPreviewHeight=testH;
						AppShared.gPreviewDataInt = new int[(testW*testH)];
		    		} else {
		    			Size optimalSize;
	        	        // The longer side is passed first so the target ratio is at least 1; a
	        	        // 720x1280 portrait surface searches as 1280x720.
	        	        if (w>h) {
	        	        	optimalSize = getOptimalPreviewSize(sizes, w, h);
	        	        } else {
	        	        	optimalSize = getOptimalPreviewSize(sizes, h, w);
	        	        }
	        	        
        	        	parameters.setPreviewSize(optimalSize.width, optimalSize.height);
        	        	
        	        	AppShared.PrefPreviewSize=String.valueOf(optimalSize.width)+"x"+String.valueOf(optimalSize.height);
        	        	UtilGeneralHelper.SavePreferenceSetting(AppShared.gContext, "pref_camera_previewsize_key", AppShared.PrefPreviewSize);
        	        	
        	        	AppShared.gPreviewWidth=optimalSize.width;
						AppShared.gPreviewHeight=optimalSize.height;
						AppShared.gPreviewDataInt = new int[(optimalSize.width*optimalSize.height)];
		        	}
		        	// Runs after gPreviewWidth and gPreviewHeight are final.
		        	UtilGeneralHelper.PrepareScaledSizesForDetection();
		        }
		    	
		    	Log.i("DBG", String.format("%s x %s", AppShared.gPreviewWidth, AppShared.gPreviewHeight));
		    	
		    	// Same rule as in refreshCamera: HONEYCOMB and later ask the camera, earlier
		    	// releases build the list.
		    	if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
		    		sizes = parameters.getSupportedVideoSizes();
	        	} else {	        		
	        		sizes=UtilGeneralHelper.CreateVideoSizesCommon(R.array.pref_camera_videosize_entries, 
							R.array.pref_camera_videosize_entryvalues, previewSizes, null);	        		
	        	}
		    	
		    	// Without video sizes, preview sizes stand in.
		    	if (sizes==null) sizes = parameters.getSupportedPreviewSizes();
	
		    	if (sizes!=null) {		    		
		    		// Video size
		    		boolean supported=false;
		    		int tempWidth=Integer.parseInt(currentVideoSize[0]);
		    		int tempHeight=Integer.parseInt(currentVideoSize[1]);		    		
		     		for (Size size : sizes) {
		    			if (size.width==tempWidth && size.height==tempHeight) {
		    				supported=true;
		    				break;
		    			}
		    		}
		    		// An unsupported video size becomes the first listed size and is saved. It is
		    		// not applied to the camera here; PrepareVideoRecord reads PrefVideoSize when
		    		// recording.
		    		if (!supported) {
		    			tempWidth=sizes.get(0).width;
		        		tempHeight=sizes.get(0).height;
		        		AppShared.PrefVideoSize=String.valueOf(tempWidth)+"x"+String.valueOf(tempHeight);
		        		UtilGeneralHelper.SavePreferenceSetting(AppShared.gContext, "pref_camera_videosize_key", AppShared.PrefVideoSize);
		    		}
		    	}
		    	
		    	// Picture Size
		    	sizes = parameters.getSupportedPictureSizes();
		    	// Picture size: the saved value if listed, otherwise the first listed size, which
		    	// is also saved.
		    	if (sizes!=null) {
		    		boolean supported=false;
		    		int tempWidth=Integer.parseInt(currentPictureSize[0]);
		    		int tempHeight=Integer.parseInt(currentPictureSize[1]);
		    		for (Size size : sizes) {
		    			if (size.width==tempWidth && size.height==tempHeight) {
		    				supported=true;
		    				break;
		    			}
		    		}
		    		
		    		if (supported) {		    				    			
		    			parameters.setPictureSize(tempWidth, tempHeight);
		    		} else {		    			
		    			tempWidth=sizes.get(0).width;
			    		tempHeight=sizes.get(0).height;
			    		parameters.setPictureSize(tempWidth, tempHeight);
		    			AppShared.PrefPictureSize=String.valueOf(tempWidth)+"x"+String.valueOf(tempHeight);
		    			UtilGeneralHelper.SavePreferenceSetting(AppShared.gContext, "pref_camera_picturesize_key", AppShared.PrefPictureSize);
		    		}
		    		
		    	}
		    	
		    	// Focus mode
		    	cameraFocusModes=parameters.getSupportedFocusModes();
		    	// Focus mode is matched ignoring case; otherwise the first supported mode is
		    	// applied and saved, which also changes whether RunPhotoSave autofocuses.
		    	if (cameraFocusModes!=null) {
		    		boolean supported=false;
		    		for (String s : cameraFocusModes) {
		    			if (s.equalsIgnoreCase(AppShared.PrefFocusMode)) {
		    				supported=true;
		    				break;
		    			}
		    		}		    		 		    		
		    		if (supported) {
		    			parameters.setFocusMode(AppShared.PrefFocusMode);		    			
		    		} else {		    			
		    			AppShared.PrefFocusMode=cameraFocusModes.get(0);
		    			parameters.setFocusMode(AppShared.PrefFocusMode);
		    			UtilGeneralHelper.SavePreferenceSetting(AppShared.gContext, "pref_camera_focusmode_key", AppShared.PrefFocusMode);
		    		}
		    	}
		    	
		    	// Flash mode
		    	cameraFlashModes=parameters.getSupportedFlashModes();
		    	// Flash mode: a camera without flash returns null here and the preference is left
		    	// alone.
		    	if (cameraFlashModes!=null) {
		    		boolean supported=false;
		    		for (String s : cameraFlashModes) {
		    			if (s.equalsIgnoreCase(AppShared.PrefFlashMode)) {
		    				supported=true;
		    				break;
		    			}
		    		}
		    		
		    		if (supported) {
		        		parameters.setFlashMode(AppShared.PrefFlashMode);
		    		} else {		    			
		    			AppShared.PrefFlashMode=cameraFlashModes.get(0);
		    			parameters.setFlashMode(AppShared.PrefFlashMode);
		    			UtilGeneralHelper.SavePreferenceSetting(AppShared.gContext, "pref_camera_flashmode_key", AppShared.PrefFlashMode);
		    		}
		    	}
	        	
		    	// Color Mode
	        	colorEffects=parameters.getSupportedColorEffects();
	        	// Mono preview stays on only if a "mono" color effect is listed; a null or empty
	        	// list leaves the preference as it is.
	        	if (colorEffects!=null && colorEffects.size()>0) {
	        		boolean supported=false;
	        		for (String c : colorEffects) {
	        			if (c.equalsIgnoreCase("mono")) {
	        				supported=true;
	        				break;
	        			}
	        		}
	        		if (!supported) AppShared.gPreviewMonoMode=false;
	        	}
	        			    	
		    	// Settings are applied, then read back so the rotation is added to what the camera
		    	// accepted; a failure of the second apply is only printed.
		    	mCamera.setParameters(parameters);
		    	parameters=mCamera.getParameters();
		    	
                // setRotation needs per-camera info, available from GINGERBREAD.
                if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
                    setRotation(mCamera, parameters, AppShared.CameraId);                    
                }
                try {	            
		            mCamera.setParameters(parameters);            
                } catch (Exception e) {
                	e.printStackTrace();
				}
            }
		    
		    mCamera.startPreview();
		    // If no preview size was chosen, the view's own size is used.
		    if (AppShared.gPreviewWidth==0 || AppShared.gPreviewHeight==0) {
		    	AppShared.gPreviewWidth=this.getWidth();
    			AppShared.gPreviewHeight=this.getHeight();
		    }
		    	
    		if (AppShared.gPreviewDataInt==null) AppShared.gPreviewDataInt = new int[(this.getWidth()*this.getHeight())];
    		
	    	PHOTO_WIDTH=(int) (AppShared.gPreviewWidth*1.5);
	    	PHOTO_HEIGHT=(int) (AppShared.gPreviewHeight*1.5);
	    	
	    	FrameLayout layoutPreview=AppMain.layoutPreview;
	    	
		} catch (Exception e) {
	    	e.printStackTrace();
	    } finally {
	    	// Outside remote mode this always runs: mono mode is reapplied, the running flag is
	    	// cleared and the frame chain restarts.
	    	if (AppShared.AppMode!=AppShared.APPMODE_REMOTE) {	    		
	    		SetMonoColorMode();
	    		CreatePreviewImagesRunning=false;
	    		RunCreatePreviewImages();
	    	}
	    }
	}
	
	/**
	 * Matches preview and picture orientation to the display. Back camera with sensor orientation
	 * 90 on an upright display: angle (90 - 0 + 360) % 360 = 90, shown at 90. Front camera with
	 * orientation 270 on an upright display: angle 270, display angle (360 - 270) % 360 = 90,
	 * undoing the mirror. Front camera with orientation 270 turned 90: angle (270 + 90) % 360 = 0.
	 */
	private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);        
		int degrees = 0;
		int rotation = windowManager.getDefaultDisplay().getRotation();
		
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			default:
				// An unknown rotation is logged and treated as 0 degrees.
				Log.e("DBG", "Bad rotation value: " + rotation);
		}
		
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int angle;
        int displayAngle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (cameraInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360; // compensate the mirror
        } else {
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        
        // Stored as quarter turns, 0 to 3.
        mRotation=angle/90;
        
        camera.setDisplayOrientation(displayAngle);
        // Sets the rotation for captured pictures; the caller applies it with setParameters.
        parameters.setRotation(angle);
    }
	    
    /**
     * Largest ratio difference getOptimalPreviewSize accepts in its first pass: for a 1280x720
     * target (1.78), 800x480 (1.67) is accepted and 640x480 (1.33) is not.
     */
    private static final double ASPECT_TOLERANCE = 0.25;
    	    
    /**
     * Returns the last size whose width equals preferredWidth, or null when none does. Example:
     * widths 640, 1280 and 640 with preferredWidth 640 return the third entry.
     */
    private Size getMatchedSize(List<Size> sizes, int preferredWidth){
    	Size matched=null;
    	boolean found=false;
    	
    	try {
			for (Size size : sizes) {
    			if (matched==null) {
    				matched=size;
    			} 
    			
    		    if (size.width==preferredWidth) {    		    	
    		    	found=true;
    		    	matched=size;    		    	
    		    } else {
    		    	continue;
    		    }
    		}
			if (!found) matched=null;	
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return matched;
    }
    
    /**
     * Picks a preview size in passes: among sizes within ASPECT_TOLERANCE of w/h, the one whose
     * height is nearest h; if none qualifies, the nearest height ignoring ratio; last, the first
     * listed size. Ties keep the earlier size. Example: a 1280x720 target with 640x480, 800x480
     * and 1280x720 skips 640x480 on ratio and returns 1280x720 with height difference 0.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
    	Size optimalSize=null;
        double targetRatio = (double) w / h;
        if (sizes == null) {
        	optimalSize=null;
        	if (optimalSize==null) optimalSize=sizes.get(0);
        }
        
        try {        
        	double minDiff = Double.MAX_VALUE;
	 
	        int targetHeight = h;
	 
	        if (optimalSize==null) {        
		        // Try to find an size match aspect ratio and size
		        for (Size size : sizes) {
		            double ratio = (double) size.width / size.height;
		            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
		            if (Math.abs(size.height - targetHeight) < minDiff) {
		            	optimalSize = size;
		                minDiff = Math.abs(size.height - targetHeight);
		            }
		        }
	        }
        
        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize==null) {
            // The second pass resets the best difference and compares heights only.
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                	optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        } catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Whatever happened above, a null result becomes the first listed size.
			if (optimalSize==null) optimalSize=sizes.get(0);
		}
        return optimalSize;
    }
	
	/**
	 * Schedules the next time-lapse shot. A requested stop removes any pending shot and returns.
	 * Otherwise the preview is restarted, or the host is asked to reopen it, and RunTimeLapse is
	 * posted. The save RunTimeLapse starts calls back here from its completion handler, which
	 * forms the loop.
	 */
	public static void TimeLapseRun() {
		try {						
			if (AppShared.StopDetetionProcess) {
            	mTimeLapseHandler.removeCallbacks(mTimeLapseRun);
            	return;
            }

			if (mCamera==null) {
				if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
					AppShared.gActivity.runOnUiThread(new Runnable() {
        				public void run() {
        						OnTopService.SetCameraPreviewStatus(true);            				
			    		}
				    });
    			} else {
    				AppShared.gActivity.runOnUiThread(new Runnable() {
        				public void run() {
        					AppMain.SetCameraPreviewStatus(true);            				
			    		}
				    });
    				
    			}
			} else {
				mCamera.startPreview();
				RunCreatePreviewImages();
			}
			
			// Seconds to milliseconds in int arithmetic: "30" gives 30,000. Values above 2,147,483
			// seconds overflow before widening to long.
			long delayMillis=Integer.parseInt(AppShared.PrefTimelapseInterval)*1000;
			// FrameNumber is raised by each save, so while it is still below 1 the shot runs at
			// once instead of after the interval.
			if (AppShared.FrameNumber<1) {
				mTimeLapseHandler.postDelayed(mTimeLapseRun, 0);
			} else {
				mTimeLapseHandler.postDelayed(mTimeLapseRun, delayMillis);
			}			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Sets the shared stop flag, which save completion handlers also read to end the session, and
	 * cancels a pending time-lapse shot.
	 */
	public static void StopTimeLapse() {
		try {
			AppShared.StopDetetionProcess=true;
            mTimeLapseHandler.removeCallbacks(mTimeLapseRun);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One time-lapse shot: a full photo when PrefTriggerOutput is "photo", otherwise a preview
	 * frame save, including for video. It does nothing without a camera, which ends the loop.
	 */
	private static class RunTimeLapse implements Runnable {		
		public void run() {
			if (mCamera!=null) {
				if (AppShared.gPreviewMonoMode) SetDefaultColorMode();
				if (AppShared.PrefTriggerOutput.equalsIgnoreCase("photo")) {
	    			SaveNewPhoto();
	    		} else if (AppShared.PrefTriggerOutput.equalsIgnoreCase("preview")) {
	    			FrameSaveHandler.sendEmptyMessage(AppShared.MESSAGE_PREVIEW_SAVE_REQUEST);
	    		} else {	    					    			
	    			FrameSaveHandler.sendEmptyMessage(AppShared.MESSAGE_PREVIEW_SAVE_REQUEST);
	    		}
			}			
		}
	};	

	
	/**
	 * Writes gPreviewImage as a JPEG under AppShared.RootFolder: single mode uses
	 * <date>/<time>.jpg in a dated folder, continuous mode records/<burst folder>/<frame
	 * number>.jpg. After a good write it announces the picture and, when online and past
	 * UtilNotification.NextSendTime, sends the enabled notifications. A file that cannot be opened
	 * is caught and leaves SaveResult false.
	 */
	private static void SaveBurstFrame() {
		Boolean success=false;
		try {
			String fileName="";
			Date dt=new Date();
			
			// Raised before naming, so the frame file uses the new value: after 6 it writes 7.jpg.
			AppShared.FrameNumber++;
			if (AppShared.DetectMode==AppShared.DETECT_SINGLE) {
				String date = DateFormat.format("yyyy-MM-dd", dt).toString();				
				success=UtilGeneralHelper.CheckAndCreateSubFolder(AppShared.RootFolder, date);
				if (success) {
					Date day=new Date(System.currentTimeMillis());
					// hh is a 12-hour hour and aa the AM/PM marker; spaces are replaced with
					// hyphens so the name has none.
					String time = DateFormat.format("yyyy-MM-dd-hh-mm-ss-aa", day).toString().replace(" ", "-");
					fileName=AppShared.RootFolder+date+"/"+time+".jpg";
				} else {
					if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
						OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_FILEFOLDER);
    				} else {
    					AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_FILEFOLDER);
    				}
					return;
				}				
			} else {
				// A missing burst folder name is prepared first; the path is then built from
				// AppShared.CurrentBurstFolder.
				if (AppShared.CurrentBurstFolder==null || AppShared.CurrentBurstFolder.length()<1) {
					UtilGeneralHelper.PrepareRecordFolder();
				}
				fileName=AppShared.RootFolder+"records/"+AppShared.CurrentBurstFolder+"/"+String.valueOf(AppShared.FrameNumber)+".jpg";
			}
			
			if (out!=null) out=null;
			// Opening fails with FileNotFoundException when the folder is missing, which skips
			// everything below.
			out=new FileOutputStream(fileName);
			
			if (AppShared.gPreviewImage!=null) {
				int quality=Integer.parseInt(AppShared.PrefJpegQuality);
				// compress reports whether the bitmap was written; the path is recorded for
				// notifications either way.
				success=AppShared.gPreviewImage.compress(Bitmap.CompressFormat.JPEG, quality, out);
				AppShared.gLastPhotoPath=fileName;
				
				if (out!=null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					out=null;
				}
				// SaveResult is set once the image was written to, even if compress returned
				// false.
				SaveResult=true;
			}
			
			if (success) {
				AppShared.LastSaveTime=System.currentTimeMillis();
				
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {						
					Uri fileUri = FileProvider.getUriForFile(mContext, "com.velleren.cameratrigger.FileProvider", new File(fileName));
					Intent mediaScanIntent = new Intent("com.android.camera.NEW_PICTURE", fileUri);
			    	mediaScanIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					ParentContext.sendBroadcast(mediaScanIntent);
				} else {
					Uri fileUri = Uri.fromFile(new File(fileName));
					ParentContext.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", fileUri));	
				}
				
				SendEmailForTest=false;
				UtilNotification.NewTriggerEvent=true;
				UtilNotification.LastPreviewPath=AppShared.gLastPhotoPath;
				
				// Send notification
				if (UtilGeneralHelper.IsOnline(mContext)) {
					// Check for notification interval
					if (AppShared.LastSaveTime<UtilNotification.NextSendTime) {
						// Within the interval nothing is sent, and NewTriggerEvent stays true for
						// a later send.
						SaveResult=true;
						return;
					}
					
					// Past the interval: the next send is allowed PrefNotificationInterval seconds
					// from now, or 60 s in debug. With an interval of 600, a send at T holds back
					// later saves until T plus 600,000 ms.
					UtilNotification.LastSendTime=System.currentTimeMillis();
					if (AppShared.FOR_DEBUG) {
						UtilNotification.NextSendTime=UtilNotification.LastSendTime+(60*1000);
					} else {
						UtilNotification.NextSendTime=UtilNotification.LastSendTime+(AppShared.PrefNotificationInterval*1000);
					}
					// Cleared because this event is being sent now.
					UtilNotification.NewTriggerEvent=false;
					
					if (mNotificationEvents!=null) mNotificationEvents.Started();
					
					if (AppShared.PrefNotifyEmail || AppShared.PrefNotifyTimelapse) {
						if (mNotificationEvents!=null) mNotificationEvents.EmailSendStarted();					
						// Email and Drive run on this save thread and hold it until they return;
						// Dropbox is handed to the UI thread.
						Boolean sent=UtilNotification.SendNotificationEmail(mNotificationEvents, false);
					}
					
					if (AppShared.PrefNotifyDrive) {
						if (mNotificationEvents!=null) mNotificationEvents.UploadDriveStarted();
						
						if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
							if (AppOnTop.IsPlayServiceLoggedIn()) {
								Boolean uploaded=UtilNotification.UploadToDrive(mNotificationEvents, false, AppOnTop.googleClientDrive);							
							}
						} else {
							if (AppMain.IsPlayServiceLoggedIn()) {
								Boolean uploaded=UtilNotification.UploadToDrive(mNotificationEvents, false, AppMain.googleClientDrive);
							}
						}
					}
					
					if (AppShared.PrefNotifyDropbox) {
						if (mNotificationEvents!=null) mNotificationEvents.UploadDropboxStarted();
						
						boolean loggedIn=false;
						if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
							loggedIn=OnTopService.IsDropboxLoggedIn();
						} else {
							loggedIn=AppMain.IsDropboxLoggedIn();
						}
						
						if (loggedIn) {
							// A Handler made inside runOnUiThread uses the UI looper, so the
							// Dropbox upload starts there 500 ms later.
							AppShared.gActivity.runOnUiThread(new Runnable() {
								public void run() {
									Handler h=new Handler();
									h.postDelayed(new Runnable() {										
										@Override
										public void run() {
											UtilNotification.UploadToDropbox(UploadProcessHandler, false);
										}
									}, 500);
					        	}
							});
						}
					}
					
					if (mNotificationEvents!=null) mNotificationEvents.Ended();
				}				
			}
			
			// Reached after any pass without an early return, including one where compress failed.
			SaveResult=true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Document-tree counterpart of SaveBurstFrame, writing into the tree named by PrefUserFolder:
	 * <date>/<time>.jpg in single mode or records/<burst folder>/<frame number>.jpg in continuous
	 * mode. A missing dated or burst folder reports a file-folder error; an empty burst folder
	 * name returns with nothing reported.
	 */
	private static void SaveBurstFrameUserFolder() {
		Boolean success=false;
		try {
			String fileName="";
			Date dt=new Date();
			DocumentFile newFile;
			
			AppShared.FrameNumber++;
			String date = DateFormat.format("yyyy-MM-dd", dt).toString();				
			UtilGeneralHelper.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
			// PrefUserFolder holds a tree URI string; DocumentFile works through it instead of
			// file paths.
			Uri rootUri=Uri.parse(AppShared.PrefUserFolder);
			DocumentFile root=DocumentFile.fromTreeUri(AppShared.gContext, rootUri);
			if (AppShared.DetectMode==AppShared.DETECT_SINGLE) {
				DocumentFile dateFolder=UtilGeneralHelper.CreateNewUserFolder(root, date);
				if (dateFolder!=null) {
					Date day=new Date(System.currentTimeMillis());
					String time = DateFormat.format("yyyy-MM-dd-hh-mm-ss-aa", day).toString().replace(" ", "-");
					fileName=time+".jpg";
				} else {
					if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
						OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_FILEFOLDER);
    				} else {
    					AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_FILEFOLDER);
    				}
					return;
				}
				newFile=dateFolder.createFile("image", fileName);
			} else {
				if (AppShared.CurrentBurstFolder==null || AppShared.CurrentBurstFolder.length()<1) {
					UtilGeneralHelper.PrepareRecordUserFolder();
				}
				
				if (AppShared.CurrentBurstFolder==null || AppShared.CurrentBurstFolder.equalsIgnoreCase("")) return;
				
				// records is looked up by name under the tree root.
				DocumentFile recordFolder=root.findFile("records");
				DocumentFile burstFolder=UtilGeneralHelper.CreateNewUserFolder(recordFolder, AppShared.CurrentBurstFolder);				
				if (burstFolder==null) {
					if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
						OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_FILEFOLDER);
					} else {
						AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_FILEFOLDER);
					}
					return;
				}
				
				fileName=String.valueOf(AppShared.FrameNumber)+".jpg";				
				newFile=burstFolder.createFile("image", fileName);
			}
			// Set before writing, so it names the document even if compress fails.
			AppShared.gLastDocumentFile=newFile;
			
			ContentResolver content = AppShared.gActivity.getContentResolver();
			// Opened through the content resolver in write mode; a missing document throws
			// FileNotFoundException, caught at the end.
			OutputStream outputStream=content.openOutputStream(newFile.getUri(), "w");

			if (AppShared.gPreviewImage!=null) {
				int quality=Integer.parseInt(AppShared.PrefJpegQuality);
				success=AppShared.gPreviewImage.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
				
				File file=new File(newFile.getUri().getPath());
				// UriUtil turns the document URI into a path for notifications.
				AppShared.gLastPhotoPath=UriUtil.getPath(mContext, newFile.getUri());
				
				if (outputStream!=null) {
					try {
						outputStream.flush();
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				SaveResult=true;
			}

			// Same broadcast and notification steps as SaveBurstFrame, but the broadcast carries
			// the document URI directly.
			if (success) {				
				AppShared.LastSaveTime=System.currentTimeMillis();

				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {						
					Intent mediaScanIntent = new Intent("com.android.camera.NEW_PICTURE", newFile.getUri());
					mediaScanIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					ParentContext.sendBroadcast(mediaScanIntent);	
				} else {
					ParentContext.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", newFile.getUri()));	
				}				

				SendEmailForTest=false;
				UtilNotification.NewTriggerEvent=true;
				UtilNotification.LastPreviewPath=AppShared.gLastPhotoPath;

				// Send notification
				if (UtilGeneralHelper.IsOnline(mContext)) {
					// Check for notification interval
					if (AppShared.LastSaveTime<UtilNotification.NextSendTime) {
						SaveResult=true;
						return;
					}
					
					UtilNotification.LastSendTime=System.currentTimeMillis();
					if (AppShared.FOR_DEBUG) {
						UtilNotification.NextSendTime=UtilNotification.LastSendTime+(60*1000);
					} else {
						UtilNotification.NextSendTime=UtilNotification.LastSendTime+(AppShared.PrefNotificationInterval*1000);
					}
					UtilNotification.NewTriggerEvent=false;
					
					if (mNotificationEvents!=null) mNotificationEvents.Started();
					
					if (AppShared.PrefNotifyEmail || AppShared.PrefNotifyTimelapse) {
						if (mNotificationEvents!=null) mNotificationEvents.EmailSendStarted();
						Boolean sent=UtilNotification.SendNotificationEmail(mNotificationEvents, false);
					}
					
					if (AppShared.PrefNotifyDrive) {
						if (mNotificationEvents!=null) mNotificationEvents.UploadDriveStarted();
						
						if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
							if (AppOnTop.IsPlayServiceLoggedIn()) {
								Boolean uploaded=UtilNotification.UploadToDrive(mNotificationEvents, false, AppOnTop.googleClientDrive);							
							}
						} else {
							if (AppMain.IsPlayServiceLoggedIn()) {
								Boolean uploaded=UtilNotification.UploadToDrive(mNotificationEvents, false, AppMain.googleClientDrive);
							}
						}
					}
					
					if (AppShared.PrefNotifyDropbox) {
						if (mNotificationEvents!=null) mNotificationEvents.UploadDropboxStarted();
						
						boolean loggedIn=false;
						if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
							loggedIn=OnTopService.IsDropboxLoggedIn();
						} else {
							loggedIn=AppMain.IsDropboxLoggedIn();
						}
						
						if (loggedIn) {
							AppShared.gActivity.runOnUiThread(new Runnable() {
								public void run() {
									Handler h=new Handler();
									h.postDelayed(new Runnable() {										
										@Override
										public void run() {
											UtilNotification.UploadToDropbox(UploadProcessHandler, false);
										}
									}, 500);
					        	}
							});
						}
					}
					
					if (mNotificationEvents!=null) mNotificationEvents.Ended();
				}
			}
			
			SaveResult=true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts a full-resolution photo; RunPhotoSave runs on myPhotoSaveHandler and the rest follows
	 * in the camera callbacks.
	 */
	public static void SaveNewPhoto() {
		try {
			SaveResult=false;
			myPhotoSaveHandler.post(myPhotoSaveRun);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes NewPhotoImage under AppShared.RootFolder: <date>/<time>.jpg in single mode,
	 * records/<burst folder>/<frame number>.jpg in continuous mode. Without a memory card it
	 * reports an SD card error and returns. Notifications follow as for preview saves, except that
	 * email and Dropbox run on the UI thread and Drive on its own thread. The finally block
	 * recycles the bitmap, so each photo is saved once.
	 */
	private static void SavePhoto() {
		try {
			// Check for Memory card
			if (!UtilGeneralHelper.CheckSDCardIsAvailable()) {		    	
		    	if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {				
					OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_SDCARD);
				} else {
					AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_SDCARD);
				}
		    	return;
		    }
			
			String fileName="";
			String fileNameU="";
			boolean success=false;
			Date dt=new Date();
			
			// One timestamp serves both folder and file names, so they agree.
			AppShared.FrameNumber++;
			String time = DateFormat.format("yyyy-MM-dd-hh-mm-ss-aa", dt).toString().replace(" ", "-");
			
			if (AppShared.DetectMode==AppShared.DETECT_SINGLE) {
				String date = DateFormat.format("yyyy-MM-dd", dt).toString();				
				success=UtilGeneralHelper.CheckAndCreateSubFolder(AppShared.RootFolder, date);
				if (success) {
					fileName=AppShared.RootFolder+date+"/"+time+".jpg";
					fileNameU=AppShared.RootFolder+date+"/"+time+"U.jpg";
				} else {		
					if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {						
						OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_FILEFOLDER);
					} else {
						AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_FILEFOLDER);
					}
					return;
				}				
			} else {
				if (AppShared.CurrentBurstFolder==null || AppShared.CurrentBurstFolder.length()<1) {
					UtilGeneralHelper.PrepareRecordFolder();
				}
				fileName=AppShared.RootFolder+"records/"+AppShared.CurrentBurstFolder+"/"+String.valueOf(AppShared.FrameNumber)+".jpg";
				fileNameU=AppShared.RootFolder+"records/"+AppShared.CurrentBurstFolder+"/"+String.valueOf(AppShared.FrameNumber)+"-"+time+".jpg";
			}
			
			if (out!=null) {
				out=null;
			}
			success=false;

			// No decoded image means no file is written and no broadcast sent.
			if (NewPhotoImage!=null) {
				out=new FileOutputStream(fileName);
				int quality=Integer.parseInt(AppShared.PrefJpegQuality);
				success=NewPhotoImage.compress(Bitmap.CompressFormat.JPEG, quality, out);
				AppShared.gLastPhotoPath=fileName;
				
				if (out!=null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					out=null;
					
				}
				// Set whenever the image was written to, before the result of compress is checked.
				SaveResult=true;
			}
			
			if (success) {
				AppShared.LastSaveTime=System.currentTimeMillis();
				
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {						
					Uri fileUri = FileProvider.getUriForFile(mContext, "com.velleren.cameratrigger.FileProvider", new File(fileName));
					Intent mediaScanIntent = new Intent("com.android.camera.NEW_PICTURE", fileUri);
			    	mediaScanIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					ParentContext.sendBroadcast(mediaScanIntent);
				} else {
					Uri fileUri = Uri.fromFile(new File(fileName));
					ParentContext.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", fileUri));	
				}
				
				SendEmailForTest=false;
				UtilNotification.NewTriggerEvent=true;
				UtilNotification.LastPhotoPath=AppShared.gLastPhotoPath;

				// Send notification
				if (UtilGeneralHelper.IsOnline(mContext)) {
					// Check for notification interval
					if (AppShared.LastSaveTime<UtilNotification.NextSendTime) {
						SaveResult=true;
						return;
					}
					
					UtilNotification.LastSendTime=System.currentTimeMillis();
					if (AppShared.FOR_DEBUG) {
						UtilNotification.NextSendTime=UtilNotification.LastSendTime+(60*1000);
					} else {
						UtilNotification.NextSendTime=UtilNotification.LastSendTime+(AppShared.PrefNotificationInterval*1000);
					}
					UtilNotification.NewTriggerEvent=false;
					
					if (mNotificationEvents!=null) mNotificationEvents.Started();
					
					// Email is posted to the UI thread with a 50 ms delay instead of running on
					// this save thread.
					if (AppShared.PrefNotifyEmail || AppShared.PrefNotifyTimelapse) {
						AppShared.gActivity.runOnUiThread(new Runnable() {
							public void run() {
								Handler h=new Handler();
								h.postDelayed(new Runnable() {										
									@Override
									public void run() {										
										UtilNotification.SendNotificationEmail(mNotificationEvents, false);
									}
								}, 50);
				        	}
						});			
					}
					
					// Drive uploads get their own thread so the save thread can return.
					if (AppShared.PrefNotifyDrive) {
						if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
							if (AppOnTop.IsPlayServiceLoggedIn()) {
								Thread thread = new Thread(new Runnable() {
									public void run() {
										Boolean uploaded=UtilNotification.UploadToDrive(mNotificationEvents, false, AppOnTop.googleClientDrive);
									}
								});
								thread.start();
							}
						} else {
							if (AppMain.IsPlayServiceLoggedIn()) {								
								Thread thread = new Thread(new Runnable() {
									public void run() {
										Boolean uploaded=UtilNotification.UploadToDrive(mNotificationEvents, false, AppMain.googleClientDrive);
									}
								});
								thread.start();
							}
						}
					}
					
					if (AppShared.PrefNotifyDropbox) {
						boolean loggedIn=false;
						if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
							loggedIn=OnTopService.IsDropboxLoggedIn();
						} else {
							loggedIn=AppMain.IsDropboxLoggedIn();
						}
						
						if (loggedIn) {
							AppShared.gActivity.runOnUiThread(new Runnable() {
								public void run() {
									Handler h=new Handler();
									h.postDelayed(new Runnable() {										
										@Override
										public void run() {
											UtilNotification.UploadToDropbox(UploadProcessHandler, false);
										}
									}, 500);
					        	}
							});			
						}
					}
										
					if (mNotificationEvents!=null) mNotificationEvents.Ended();
				}
			}
			
			SaveResult=true;			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The bitmap is released after every attempt, so a later save finds it null.
			if (NewPhotoImage!=null) {
				if (!NewPhotoImage.isRecycled()) NewPhotoImage.recycle();
        		NewPhotoImage=null;
        	}
        	System.gc();
		}
	}
	
	/**
	 * Document-tree counterpart of SavePhoto. The broadcast and notification steps run only when
	 * compress succeeded.
	 */
	private static void SavePhotoUserFolder() {
		// The tree root and its records folder are looked up before the mode check; only
		// continuous mode uses records.
		try {
			String fileName="";
			String fileNameU="";
			Boolean success=false;
			DocumentFile newFile;

			UtilGeneralHelper.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
			Uri rootUri=Uri.parse(AppShared.PrefUserFolder);
			DocumentFile root=DocumentFile.fromTreeUri(AppShared.gContext, rootUri);			
			DocumentFile recordFolder=root.findFile("records");
			
			Date dt=new Date();			
			AppShared.FrameNumber++;			
			String time = DateFormat.format("yyyy-MM-dd-hh-mm-ss-aa", dt).toString().replace(" ", "-");			
			
			if (AppShared.DetectMode==AppShared.DETECT_SINGLE) {
				String date = DateFormat.format("yyyy-MM-dd", dt).toString();											
				DocumentFile subFolder=UtilGeneralHelper.CreateNewUserFolder(root, date);
				
				if (subFolder!=null) {
					fileName=time+".jpg";
					fileNameU=time+"U.jpg";
				} else {					
					if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {						
						OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_FILEFOLDER);
					} else {
						AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_ERROR_FILEFOLDER);
					}
					return;
				}
				newFile=subFolder.createFile("image", fileName);
			} else {
				// The burst folder is prepared if its name is empty, then created or found under
				// records.
				if (AppShared.CurrentBurstFolder==null || AppShared.CurrentBurstFolder.length()<1) {
					UtilGeneralHelper.PrepareRecordUserFolder();
				}				
				DocumentFile burstFolder=UtilGeneralHelper.CreateNewUserFolder(recordFolder, AppShared.CurrentBurstFolder);
				fileName=String.valueOf(AppShared.FrameNumber)+".jpg";
				fileNameU=String.valueOf(AppShared.FrameNumber)+"-"+time+".jpg";
				newFile=burstFolder.createFile("image", fileName);
			}
			ContentResolver content = AppShared.gActivity.getContentResolver();
			
			if (NewPhotoImage!=null) {
				OutputStream outputStream=content.openOutputStream(newFile.getUri(), "w");
				int quality=Integer.parseInt(AppShared.PrefJpegQuality);
				success=NewPhotoImage.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
				
				File file=new File(newFile.getUri().getPath());
				// The path is resolved through AppShared.gContext here, while the preview-frame
				// writer uses mContext.
				AppShared.gLastPhotoPath=UriUtil.getPath(AppShared.gContext, newFile.getUri());
				
				if (outputStream!=null) {
					try {
						outputStream.flush();
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				SaveResult=true;
			}
						
			if (success) {
				AppShared.LastSaveTime=System.currentTimeMillis();
				
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {						
					Intent mediaScanIntent = new Intent("com.android.camera.NEW_PICTURE", newFile.getUri());
					mediaScanIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					ParentContext.sendBroadcast(mediaScanIntent);	
				} else {
					ParentContext.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", newFile.getUri()));	
				}				

				SendEmailForTest=false;
				// Set only after a good write, unlike SaveBurstFrameUserFolder, which sets it
				// before writing.
				AppShared.gLastDocumentFile=newFile;
				UtilNotification.NewTriggerEvent=true;
				UtilNotification.LastPhotoPath=AppShared.gLastPhotoPath;
				// Send notification
				if (UtilGeneralHelper.IsOnline(mContext)) {
					// Check for notification interval
					if (AppShared.LastSaveTime<UtilNotification.NextSendTime) {
						SaveResult=true;
						return;
					}
					
					UtilNotification.LastSendTime=System.currentTimeMillis();
					if (AppShared.FOR_DEBUG) {
						UtilNotification.NextSendTime=UtilNotification.LastSendTime+(60*1000);
					} else {
						UtilNotification.NextSendTime=UtilNotification.LastSendTime+(AppShared.PrefNotificationInterval*1000);
					}
					UtilNotification.NewTriggerEvent=false;
					
					if (mNotificationEvents!=null) mNotificationEvents.Started();
					
					if (AppShared.PrefNotifyEmail || AppShared.PrefNotifyTimelapse) {
						AppShared.gActivity.runOnUiThread(new Runnable() {
							public void run() {
								Handler h=new Handler();
								h.postDelayed(new Runnable() {										
									@Override
									public void run() {										
										UtilNotification.SendNotificationEmail(mNotificationEvents, false);
									}
								}, 50);
				        	}
						});			
					}
					
					if (AppShared.PrefNotifyDrive) {
						if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
							if (AppOnTop.IsPlayServiceLoggedIn()) {
								Thread thread = new Thread(new Runnable() {
									public void run() {
										Boolean uploaded=UtilNotification.UploadToDrive(mNotificationEvents, false, AppOnTop.googleClientDrive);
									}
								});
								thread.start();
							}
						} else {
							if (AppMain.IsPlayServiceLoggedIn()) {		
								Thread thread = new Thread(new Runnable() {
									public void run() {
										Boolean uploaded=UtilNotification.UploadToDrive(mNotificationEvents, false, AppMain.googleClientDrive);
									}
								});
								thread.start();
							}
						}
					}
					
					if (AppShared.PrefNotifyDropbox) {
						boolean loggedIn=false;
						if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
							loggedIn=OnTopService.IsDropboxLoggedIn();
						} else {
							loggedIn=AppMain.IsDropboxLoggedIn();
						}
						
						if (loggedIn) {
							AppShared.gActivity.runOnUiThread(new Runnable() {
								public void run() {
									Handler h=new Handler();
									h.postDelayed(new Runnable() {										
										@Override
										public void run() {
											UtilNotification.UploadToDropbox(UploadProcessHandler, false);
										}
									}, 500);
					        	}
							});			
						}
					}
										
					if (mNotificationEvents!=null) mNotificationEvents.Ended();
				}
			}
			
			SaveResult=true;			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (NewPhotoImage!=null) {
				if (!NewPhotoImage.isRecycled()) NewPhotoImage.recycle();
				NewPhotoImage=null;
        	}
        	System.gc();
		}
	}

	/**
	 * Starts a video on the UI thread: prepares a records folder of the right kind, then calls
	 * RequestVideoRecord. When recording was set up, the timed stop -99 is scheduled for
	 * PrefVideoDuration plus one second. Any exception shows a generic error message.
	 */
	public static void StartVideoRecord() {		
		if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
			activity=AppShared.gActivity;
		} else {
			activity=AppMain.mActivity;
		}
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {															
					if (AppShared.PrefUserFolder!=null && AppShared.PrefUserFolder.length()>0) {
						UtilGeneralHelper.PrepareRecordUserFolder();
					} else {										
						UtilGeneralHelper.PrepareRecordFolder();
					}
					AppShared.FrameBurstStart=System.currentTimeMillis();
					boolean recordstarted=RequestVideoRecord();
					
					if (recordstarted) {
						// The start time is taken again after setup so setup time does not count
						// against the clip.
						AppShared.FrameBurstStart=System.currentTimeMillis();
				    	int VideoDuration=Integer.parseInt(AppShared.PrefVideoDuration);
				    	VideoDuration++;
				    	// One extra second is added: "10" becomes 11, so the stop is posted 11,000
				    	// ms after the start.
				    	AppShared.FrameBurstEnd=AppShared.FrameBurstStart+(VideoDuration*1000);		    	
				    	VideoRecordStopHandler.sendEmptyMessageDelayed(-99, (AppShared.FrameBurstEnd-AppShared.FrameBurstStart));
					}					
				} catch (Exception e) {
					e.printStackTrace();
					UtilGeneralHelper.ShowBadValueMessage(mContext, "Unkonwn Error", "Unknown system error occurred, please try again.");
				}
			}
		});
	}
	
	/**
	 * Frees the recorder and the preview camera, picks the output and prepares a recorder on a
	 * freshly opened camera. With a user folder the output is a new <burst>.mp4 document in
	 * records/<burst>; otherwise a path under AppShared.gRootFolder. On success it marks work in
	 * progress and posts VideoRecordRun. Returns false when the folder or document is missing or
	 * preparation fails.
	 */
	public static boolean RequestVideoRecord() throws IOException {
		boolean prepared=false;
		ReleaseVideoRecord();
		// The preview camera is released because PrepareVideoRecord opens its own.
		ReleaseCamera();		
		
		if (AppShared.PrefUserFolder!=null && AppShared.PrefUserFolder.length()>0) {
			if (AppShared.CurrentBurstFolder==null || AppShared.CurrentBurstFolder.length()<1) {
				UtilGeneralHelper.PrepareRecordUserFolder();			
			}
			Uri rootUri=Uri.parse(AppShared.PrefUserFolder);
			DocumentFile root=DocumentFile.fromTreeUri(AppShared.gContext, rootUri);
			DocumentFile recordFolder=root.findFile("records");
			// Without the burst folder the method returns false and records nothing.
			DocumentFile burstFolder=recordFolder.findFile(AppShared.CurrentBurstFolder);
			if (burstFolder==null) return prepared;
			DocumentFile videoFile=burstFolder.createFile("video/mp4", AppShared.CurrentBurstFolder+".mp4");
			// Stored before the null check; PrepareVideoRecord later opens its descriptor.
			AppShared.gLastDocumentFile=videoFile;
			if (videoFile==null) return prepared;
			AppShared.gVideoFilePath=UriUtil.getPath(AppShared.gContext, videoFile.getUri());
			Log.i("DBG", "gVideoFilePaht: "+AppShared.gVideoFilePath);
		} else {
			if (AppShared.CurrentBurstFolder==null || AppShared.CurrentBurstFolder.length()<1) {
				UtilGeneralHelper.PrepareRecordFolder();			
			}
			// Plain path: records/<burst>/<burst>.mp4 under AppShared.gRootFolder.
			AppShared.gVideoFilePath=AppShared.gRootFolder+"records/"+AppShared.CurrentBurstFolder+"/"+AppShared.CurrentBurstFolder+".mp4";
		}					
		prepared=PrepareVideoRecord(AppShared.gVideoFilePath);				
				
		if (prepared) {
			// The recording message is set on AppMain whatever the AppMode.
			AppMain.SetVideoRecordingMsg("Video recording.");
			AppShared.gDataProcessing=true;
			// A Handler on this thread runs VideoRecordRun after this method returns, so start()
			// comes after StartVideoRecord has scheduled the stop.
			Handler handler=new Handler();
			handler.post(VideoRecordRun);
		}
		return prepared;
	}
		
	/**
	 * Opens the camera, unlocks it for MediaRecorder and configures the recorder for
	 * PrefVideoSize, choosing settings by SDK level, camera and size, then sets the preview
	 * surface and output and prepares. Any exception releases the recorder and returns false.
	 */
	public static boolean PrepareVideoRecord(String outFile) {
		boolean ret=false;
		PackageManager pm = ParentContext.getPackageManager();
        try {       	       	
        	if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.GINGERBREAD) {        		
        		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
    				mCamera=Camera.open();
    			}
        	} else {
        		CameraInfo cameraInfo = new CameraInfo();
        		int cameraCount = Camera.getNumberOfCameras();
      			// From GINGERBREAD the camera chosen in AppShared.CameraId is opened; no match
      			// returns false.
      			openCameraById(cameraCount, cameraInfo);
      			if (mCamera==null) {
        			return false;
        		}
        	}
        	
        	// The saved focus mode is applied; errors, such as an unsupported mode, are ignored.
        	if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
        		try {
        			Camera.Parameters params=mCamera.getParameters();
        			params.setFocusMode(AppShared.PrefFocusMode);
        			mCamera.setParameters(params);
				} catch (Exception e) {
					
				}        		
        	}
        	mMediaRecorder = new MediaRecorder();
        	if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
        		mMediaRecorder.setOrientationHint(AppShared.CameraRotation);
        	}
        	
            // The camera must be unlocked before setCamera so the recorder can use it;
            // ReleaseVideoRecord locks it again.
            mCamera.unlock();
       	    
	    	mMediaRecorder.setCamera(mCamera);
	    	// Camera 0 in front mode records from the microphone source; all other cases use the
	    	// camcorder source.
	    	if (AppShared.CameraId==0 && AppShared.FrontCameraMode) {
	    		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    	} else {
	    		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
	    	}
	    	mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
	    	
	    	// Cleared when the fallback in the last size branch has already configured the
	    	// recorder, so the later fallback does not set the output format a second time;
	    	// MediaRecorder allows that call only once per setup.
	    	boolean checkAgain=true;
	    	
	    	String videoSize=AppShared.PrefVideoSize;
	    	String[] vsizes=videoSize.split("x");
        	int vw=Integer.parseInt(vsizes[0]);
        	int vh=Integer.parseInt(vsizes[1]);
	    	// Before FROYO: default format and encoders at 15 fps with the saved size.
	    	if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {	    
	    		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
	    		mMediaRecorder.setVideoSize(vw, vh);
	        	mMediaRecorder.setVideoFrameRate(15);
	        	mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
	        	mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
	    	} else if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
	    		mCamcorderProfile=CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
	        	if (mCamcorderProfile==null) {
	        		mCamcorderProfile=CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
	        	}
	        	mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	        	if (mCamcorderProfile!=null){
	        		mMediaRecorder.setVideoFrameRate(mCamcorderProfile.videoFrameRate);
	        		mMediaRecorder.setVideoSize(vw, vh);	        		
	        		mMediaRecorder.setVideoEncodingBitRate(mCamcorderProfile.videoBitRate);
	        		mMediaRecorder.setAudioChannels(mCamcorderProfile.audioChannels);
	        		mMediaRecorder.setAudioSamplingRate(mCamcorderProfile.audioSampleRate);
	        		mMediaRecorder.setAudioEncoder(mCamcorderProfile.audioCodec);
	        		mMediaRecorder.setVideoEncoder(mCamcorderProfile.videoCodec);
	        	} else {	        		
	        		mMediaRecorder.setVideoFrameRate(15);	        		
	        		mMediaRecorder.setVideoSize(vw, vh);
	        		mMediaRecorder.setVideoEncodingBitRate(3000000);
	        		mMediaRecorder.setAudioChannels(1);
	        		mMediaRecorder.setAudioSamplingRate(8000);
	        		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	        		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
	        	}
	    	} else {
	    		mCamcorderProfile=null;
	    		
	    		// Front Camera
	    		if (AppShared.CameraId>0 && AppShared.FrontCameraMode) {	    			
	    			// A front camera with an index above 0 uses that camera's own profile; without
	    			// one it falls back to 30 fps, 384,000 bps video and 12,200 bps mono AMR_NB
	    			// audio at 8 kHz.
	    			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	    			mCamcorderProfile = CamcorderProfile.get(AppShared.CameraId, CamcorderProfile.QUALITY_HIGH);
	    			if (mCamcorderProfile==null) {
	    				mCamcorderProfile = CamcorderProfile.get(AppShared.CameraId, CamcorderProfile.QUALITY_LOW);
	    			}
	    			if (mCamcorderProfile==null) {
	    				mMediaRecorder.setVideoFrameRate(30);
		        		mMediaRecorder.setVideoSize(vw, vh);
		        		mMediaRecorder.setVideoEncodingBitRate(384000);
		        		mMediaRecorder.setAudioChannels(1);
		        		mMediaRecorder.setAudioSamplingRate(8000);
		        		mMediaRecorder.setAudioEncodingBitRate(12200);
		        		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		        		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
	    			} else {
	    				mMediaRecorder.setVideoFrameRate(mCamcorderProfile.videoFrameRate);
		        		mMediaRecorder.setVideoSize(vw, vh);
		        		mMediaRecorder.setVideoEncodingBitRate(mCamcorderProfile.videoBitRate);
		        		mMediaRecorder.setAudioChannels(mCamcorderProfile.audioChannels);
		        		mMediaRecorder.setAudioSamplingRate(mCamcorderProfile.audioSampleRate);
		        		mMediaRecorder.setAudioEncodingBitRate(mCamcorderProfile.audioBitRate);
		        		mMediaRecorder.setAudioEncoder(mCamcorderProfile.audioCodec);
		        		mMediaRecorder.setVideoEncoder(mCamcorderProfile.videoCodec);
	    			}
	    		} else {
			    	// Named sizes use setProfile, which sets format, encoders and size from the
			    	// profile, so PrefVideoSize itself is not applied. Example: "1280x720" uses
			    	// the 720P profile if present, else the high one; if neither exists,
			    	// mCamcorderProfile stays null and the check after this chain configures the
			    	// recorder.
			    	if (videoSize.equalsIgnoreCase("1920x1080") || videoSize.equalsIgnoreCase("1920x1088")) {
						if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
							mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
							mMediaRecorder.setProfile(mCamcorderProfile);
			    		} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
			    			mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
							mMediaRecorder.setProfile(mCamcorderProfile);
			    		}
	
	    			} else if (videoSize.equalsIgnoreCase("1280x720")) {	    	   			
	    				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
							mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
							mMediaRecorder.setProfile(mCamcorderProfile);
			    		} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
			    			mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
							mMediaRecorder.setProfile(mCamcorderProfile);
			    		}
	    				
		    		} else if (videoSize.equalsIgnoreCase("720x480")) {
	    				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
							mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
							mMediaRecorder.setProfile(mCamcorderProfile);
			    		} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
			    			mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
							mMediaRecorder.setProfile(mCamcorderProfile);
			    		}
	    				
		    		} else if (videoSize.equalsIgnoreCase("352x288")) {
		    			if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF)) {
							mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
							mMediaRecorder.setProfile(mCamcorderProfile);
			    		} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
			    			mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
							mMediaRecorder.setProfile(mCamcorderProfile);
			    		} else {
			    			mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
							if (mCamcorderProfile!=null) mMediaRecorder.setProfile(mCamcorderProfile);
			    		}	    				
		    			
		    		} else if (videoSize.equalsIgnoreCase("176x144")) {
		    			if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QCIF)) {
							mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_QCIF);
							mMediaRecorder.setProfile(mCamcorderProfile);
			    		} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
			    			mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
							mMediaRecorder.setProfile(mCamcorderProfile);
			    		}	    				
		    			
		    		} else {
		    			// Other sizes set MPEG_4 here and copy values from a matching profile
		    			// while keeping the saved width and height; a size with no entry gets no
		    			// profile and uses the high, low or fixed fallback below.
		    			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		    			if (videoSize.equalsIgnoreCase("320x240")) {
			    			if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF)) {
								mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
				    		} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
				    			mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
				    		}		    			
		    			} else if (videoSize.equalsIgnoreCase("480x360")) {
			    			if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
								mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
				    		} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
				    			mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
				    		}	    			
		    			} else if (videoSize.equalsIgnoreCase("640x480")) {
			    			if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
								mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
				    		} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
				    			mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
				    		}	    			
		    			} else if (videoSize.equalsIgnoreCase("720x640") || videoSize.equalsIgnoreCase("720x704")) {
			    			if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
								mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
				    		} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
				    			mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
				    		}	    			
		    			} else {
		    				mCamcorderProfile=null;
		    			}
		    			
		    			if (mCamcorderProfile!=null) {								
							mMediaRecorder.setVideoFrameRate(mCamcorderProfile.videoFrameRate);
			        		mMediaRecorder.setVideoSize(vw, vh);
			        		mMediaRecorder.setVideoEncodingBitRate(mCamcorderProfile.videoBitRate);
			        		mMediaRecorder.setAudioChannels(mCamcorderProfile.audioChannels);
			        		mMediaRecorder.setAudioSamplingRate(mCamcorderProfile.audioSampleRate);
			        		mMediaRecorder.setAudioEncodingBitRate(mCamcorderProfile.audioBitRate);
			        		mMediaRecorder.setAudioEncoder(mCamcorderProfile.audioCodec);
			        		mMediaRecorder.setVideoEncoder(mCamcorderProfile.videoCodec);
						} else {
							CamcorderProfile cf=null;
							if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
								cf = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
							} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
								cf = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
							}
							
							if (cf!=null) {	
								checkAgain=false;
								mMediaRecorder.setVideoFrameRate(cf.videoFrameRate);
				        		mMediaRecorder.setVideoSize(vw, vh);
				        		mMediaRecorder.setVideoEncodingBitRate(cf.videoBitRate);
				        		mMediaRecorder.setAudioChannels(cf.audioChannels);
				        		mMediaRecorder.setAudioSamplingRate(cf.audioSampleRate);
				        		mMediaRecorder.setAudioEncodingBitRate(cf.audioBitRate);
				        		mMediaRecorder.setAudioEncoder(cf.audioCodec);
				        		mMediaRecorder.setVideoEncoder(cf.videoCodec);
							} else {
								checkAgain=false;
								mMediaRecorder.setVideoFrameRate(30);
				        		mMediaRecorder.setVideoSize(vw, vh);
				        		mMediaRecorder.setVideoEncodingBitRate(384000);
				        		mMediaRecorder.setAudioChannels(1);
				        		mMediaRecorder.setAudioSamplingRate(8000);
				        		mMediaRecorder.setAudioEncodingBitRate(12200);
				        		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				        		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
							}
						}	    			
	    			}
		    		
		    		// Runs for named sizes whose profiles were unavailable: sets MPEG_4, then
		    		// copies the high or low profile's values, or fixed ones, with the saved size.
		    		if (mCamcorderProfile==null && checkAgain) {
		    			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);				    			
		    			CamcorderProfile cf=null;
				    	if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
							cf = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
						} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
							cf = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
						}
						
						if (cf!=null) {								
							mMediaRecorder.setVideoFrameRate(cf.videoFrameRate);
			        		mMediaRecorder.setVideoSize(vw, vh);
			        		mMediaRecorder.setVideoEncodingBitRate(cf.videoBitRate);
			        		mMediaRecorder.setAudioChannels(cf.audioChannels);
			        		mMediaRecorder.setAudioSamplingRate(cf.audioSampleRate);
			        		mMediaRecorder.setAudioEncodingBitRate(cf.audioBitRate);
			        		mMediaRecorder.setAudioEncoder(cf.audioCodec);
			        		mMediaRecorder.setVideoEncoder(cf.videoCodec);
						} else {
							mMediaRecorder.setVideoFrameRate(30);
			        		mMediaRecorder.setVideoSize(vw, vh);
			        		mMediaRecorder.setVideoEncodingBitRate(384000);
			        		mMediaRecorder.setAudioChannels(1);
			        		mMediaRecorder.setAudioSamplingRate(8000);
			        		mMediaRecorder.setAudioEncodingBitRate(12200);
			        		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			        		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
						}
		    		}
	    		}
	    	}
	    	
        	// The preview surface must be set before prepare.
        	mMediaRecorder.setPreviewDisplay(mHolder.getSurface());
            
            ParcelFileDescriptor parcelFileDescriptor=null;
            // For a document tree the recorder writes to a descriptor opened on
            // AppShared.gLastDocumentFile; otherwise it writes to the path.
            if (AppShared.PrefUserFolder!=null && AppShared.PrefUserFolder.length()>0) {
            	parcelFileDescriptor=AppShared.gActivity.getContentResolver().openFileDescriptor(AppShared.gLastDocumentFile.getUri(), "w");
            	FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            	
            	mMediaRecorder.setOutputFile(fileDescriptor);
            } else {
            	mMediaRecorder.setOutputFile(outFile);
            }
            
            mMediaRecorder.prepare();
            // The recorder holds its own copy of the descriptor once prepared.
            if (parcelFileDescriptor!=null) parcelFileDescriptor.close();

            ret=true;
        } 
        catch (Exception e) {
        	e.printStackTrace();
        	// Releasing here also relocks the camera; the camera itself stays open.
        	ReleaseVideoRecord();
        }
        return ret;
	}
	
	/**
	 * Resets and releases the recorder, clears the reference, then locks the camera back for the
	 * app's own use; does nothing without a recorder.
	 */
	public static void ReleaseVideoRecord() {
		if (mMediaRecorder!=null) {
        	mMediaRecorder.reset();
            mMediaRecorder.release();

            mMediaRecorder = null;
            mCamera.lock();
        }
	}
	
	/**
	 * Stops preview and releases the camera; does nothing when none is open.
	 */
	public static void ReleaseCamera() {
		if (mCamera!=null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera=null;
		}
	}
	
	/**
	 * Runs on a save thread once recording stops. It reports the save at once, then for plain
	 * files waits until the video can be read and broadcasts a media scan; for a document tree it
	 * broadcasts the document URI and copies it to a temp file that notifications use.
	 * Notifications follow the same interval rule as photo saves, and SavePostDelay is set to 5000
	 * ms.
	 */
	static public void SaveVideoFile() {
		try {
			// The busy flag is cleared and SAVEED sent before the file is checked.
			AppShared.gDataProcessing=false;
			AppShared.VideoCount++;
			
			if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
				OnTopService.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_SAVEED);
			} else {
				AppMain.DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_SAVEED);
			}
			
			boolean success=false;			
			File newFile=null;
			if (AppShared.PrefUserFolder==null || AppShared.PrefUserFolder.length()<1) {			
				// Wait until the recorded file can be read
				while (!success) {
					// Polls every 200 ms until the file exists and is readable; only the break
					// leaves the loop.
					newFile=new File(AppShared.gVideoFilePath);
					if (newFile.exists() && newFile.canRead()) {
						break;
					}
					newFile=null;
					 
					try {
						Thread.sleep(200);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
				
				SaveResult=true;
				
				// From N a FileProvider content URI with a read grant is used instead of a file
				// URI.
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {						
					Uri fileUri = FileProvider.getUriForFile(mContext, "com.velleren.cameratrigger.FileProvider", newFile);
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
			    	mediaScanIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					ParentContext.sendBroadcast(mediaScanIntent);
				} else {
		    		Uri fileUri = Uri.fromFile(newFile);
		        	ParentContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
				}
				UtilNotification.NewTriggerEvent=true;
				UtilNotification.LastVideoPath=AppShared.gVideoFilePath;								
			} else {
				SaveResult=true;
				// The document URI is broadcast as it is.
				ParentContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, AppShared.gLastDocumentFile.getUri()));
				String fileName=AppShared.gLastDocumentFile.getName();
				
				// A document name without the extension gets it: "clip" becomes "clip.mp4".
				if (!fileName.toLowerCase().endsWith(".mp4")) fileName+=".mp4";
				// The copy goes to CameraTrigger/temp under external storage and becomes the file
				// for Drive video uploads.
				String tempRootFolder=Environment.getExternalStorageDirectory().toString()+"/CameraTrigger/";
				String tempVideoPath=tempRootFolder+"temp/"+fileName ;
				newFile=new File(tempVideoPath);
				if (!newFile.exists()) newFile.createNewFile();
				success=UriUtil.copyDocumentFileToFile(AppShared.gLastDocumentFile, newFile);
				// A failed copy returns before notifications; SaveResult is already true and
				// SavePostDelay keeps its old value.
				if (success==false) return;
				UtilNotification.NewTriggerEvent=true;
				UtilNotification.LastVideoPath=tempVideoPath;
			}

			SendEmailForTest=false;
			// LastSaveTime is compared with NextSendTime just below to apply the notification
			// interval.
			AppShared.LastSaveTime=System.currentTimeMillis();
			
			// Send notification
			if (UtilGeneralHelper.IsOnline(mContext)) {
				// Check for notification interval
				if (AppShared.LastSaveTime<UtilNotification.NextSendTime) {
					SaveResult=true;
					return;
				}
				
				UtilNotification.LastSendTime=System.currentTimeMillis();
				if (AppShared.FOR_DEBUG) {
					UtilNotification.NextSendTime=UtilNotification.LastSendTime+(60*1000);
				} else {
					UtilNotification.NextSendTime=UtilNotification.LastSendTime+(AppShared.PrefNotificationInterval*1000);
				}
				UtilNotification.NewTriggerEvent=false;
				
				if (AppShared.PrefNotifyEmail || AppShared.PrefNotifyTimelapse) {
					AppShared.gActivity.runOnUiThread(new Runnable() {
						public void run() {
							Handler h=new Handler();
							h.postDelayed(new Runnable() {										
								@Override
								public void run() {										
									UtilNotification.SendNotificationEmail(mNotificationEvents, false);
								}
							}, 50);
			        	}
					});			
				}
				
				if (AppShared.PrefNotifyDrive) {
					// Captured as final for the upload thread: the readable file or the temp copy.
					final File videoFile=newFile;
					if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
						if (AppOnTop.IsPlayServiceLoggedIn()) {
							Thread thread = new Thread(new Runnable() {
								public void run() {
									// With video uploads on, the file is uploaded after a short
									// wait, 2 s in camera mode and 1 s otherwise; without them
									// UploadToDrive is used.
									if (AppShared.PrefNotifyDriveVideo) {
										try {
											Thread.sleep(2000);
										} catch (InterruptedException e) {
											
											e.printStackTrace();
										}
										UtilNotification.UploadToDriveVideo(mNotificationEvents, false, videoFile, AppOnTop.googleClientDrive);
									} else {
										UtilNotification.UploadToDrive(mNotificationEvents, false, AppOnTop.googleClientDrive);
									}
								}
							});
							thread.start();
						}
					} else {
						if (AppMain.IsPlayServiceLoggedIn()) {								
							Thread thread = new Thread(new Runnable() {
								public void run() {
									if (AppShared.PrefNotifyDriveVideo) {
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											
											e.printStackTrace();
										}
										UtilNotification.UploadToDriveVideo(mNotificationEvents, false, videoFile, AppMain.googleClientDrive);
									} else {
										UtilNotification.UploadToDrive(mNotificationEvents, false, AppMain.googleClientDrive);
									}
								}
							});
							thread.start();
						}
					}
				}
				
				if (AppShared.PrefNotifyDropbox) {
					boolean loggedIn=false;
					if (AppShared.AppMode==AppShared.APPMODE_CAMERA) {
						loggedIn=OnTopService.IsDropboxLoggedIn();
					} else {
						loggedIn=AppMain.IsDropboxLoggedIn();
					}
					
					if (loggedIn) {
						AppShared.gActivity.runOnUiThread(new Runnable() {
							public void run() {
								Handler h=new Handler();
								h.postDelayed(new Runnable() {										
									@Override
									public void run() {
										UtilNotification.UploadToDropbox(UploadProcessHandler, false);
									}
								}, 500);
				        	}
						});			
					}
				}
			}			
			// Five seconds before detection, matching the DetectionStart delay in
			// VideoRecordStopHandler.
			AppShared.SavePostDelay=5000;
			SaveResult=true;
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
    }
	
	/**
	 * Lists sizes as "WxH" strings: preview sizes before HONEYCOMB, video sizes from then on,
	 * falling back to preview sizes when none are listed. Needs an open camera.
	 */
	@SuppressLint("NewApi")
	public static ArrayList<String> getVideoSizes() {	
		
		ArrayList<String> vsizes = new ArrayList<String>();
		List<Size> sizes = null;
		String s;
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO ) {
			sizes = mCamera.getParameters().getSupportedPreviewSizes();			
		} else if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO && Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
			sizes = mCamera.getParameters().getSupportedPreviewSizes();
		} else if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			sizes = mCamera.getParameters().getSupportedVideoSizes();
			if (sizes==null) sizes=mCamera.getParameters().getSupportedPreviewSizes();			
		}
		for (Size vs: sizes) {
			s=String.valueOf(vs.width) + "x" + String.valueOf(vs.height);
			vsizes.add(s);
		}
		return vsizes;
	}
	
	/**
	 * Lists supported picture sizes as "WxH" strings; needs an open camera.
	 */
	@SuppressLint("NewApi")
	public static ArrayList<String> getPhotoSizes() {	
		
		ArrayList<String> psizes = new ArrayList<String>();
		List<Size> sizes = null;
		String s="";
		sizes=mCamera.getParameters().getSupportedPictureSizes();
		for (Size vs: sizes) {
			s=String.valueOf(vs.width) + "x" + String.valueOf(vs.height);
			psizes.add(s);
		}
				  
		return psizes;
	}
	
	/**
	 * Sets the raw "picture-size" parameter, which takes a "WxH" string such as "1280x960", and
	 * restarts preview. Returns false when no camera is open or the camera rejects the value.
	 */
	public static boolean SetCameraPictureSize(String pictureSize) {
		boolean success=false;
		
		if (mCamera==null) {
			success=false;
		} else {
			try {
				Parameters param=mCamera.getParameters();
				param.set("picture-size", pictureSize);			
				mCamera.setParameters(param);
				mCamera.startPreview();
				success=true;
			} catch (Exception e) {
				e.printStackTrace();
				success=false;
			}
		}
		
		return success;
	}
	
	/**
	 * Reads camera features, then scans camera indexes, keeping the last back-facing index in
	 * RearCameraId and the last front-facing one in FrontCameraId. Errors are only printed.
	 */
	public static void GetCamerasAvailability(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			HasFrontCam=pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
			HasRearCam=pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
			
			int mNumberOfCameras = Camera.getNumberOfCameras();
	        // Find the IDs of the rear and front cameras
	        CameraInfo cameraInfo = new CameraInfo();
	        for (int i = 0; i < mNumberOfCameras; i++) {
	            Camera.getCameraInfo(i, cameraInfo);
	            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
	            	AppShared.RearCameraId=i;
	            	if (AppShared.CameraId==i) {
	            		AppShared.CameraId=i;            		
	            	}	                
	            } else if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
	            	AppShared.FrontCameraId=i;
	                // Without the rear camera feature, the front camera becomes the working one.
	                if (!HasRearCam) {
	                	AppShared.CameraId=i;	                		
	                }
	            }
	        }
		} catch (Exception e) {			
			e.printStackTrace();			
			String s=AppShared.RootFolder+"err_GetCamerasAvailability_"+String.valueOf(System.currentTimeMillis())+".txt";
		}
	}
	
	/**
	 * When a front camera exists the given index is opened; otherwise the default camera.
	 */
	public static Camera GetCameraInstanceById(Context context, int id) {
		Camera cam=null;
		
		if (HasFrontCam && HasRearCam) {
			cam=Camera.open(id);			
		} else if (HasFrontCam && !HasRearCam) {
			cam=Camera.open(id);
		} else {
			cam=GetDefaultCameraInstance();
		}
		return cam; 				
	}
	
	/**
	 * Camera.open() with no index opens the first back-facing camera and returns null when there
	 * is none.
	 */
	public static Camera GetDefaultCameraInstance() {
		Camera cam=null;
		cam=Camera.open();
		return cam;
	}	
	
	/**
	 * Stops and releases the shared camera, ignoring every error; a failed stop still leads to
	 * release. On old SDKs the persistent callback is cleared first.
	 */
	public static void StopPreviewReleaseCamera() {
		try {
			if (mCamera!=null) {
				try {
					if (!useOneShotPreviewCallback) mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
				} catch(Exception e) {
				}
				mCamera.release();
	    		mCamera = null;
			}
		} catch (Exception e) {
		}
	}
	
	public static void SetMonoColorMode() {
	}
	
	public static void SetDefaultColorMode() {
	}
}
