/*
 * Routes incoming camera-control commands to listener callbacks, picking the callback from the
 * command's type, name and mode and from whether this app runs in camera (controller) mode or
 * remote mode, as read from AppShared.AppMode. A single static Handler takes a
 * Camera2Util.CommandData from each Message and branches on its Type. Some branches call a
 * listener directly on the Handler's own thread; others first post to the UI thread through the
 * Activity captured when the class loads. The per-name Handle methods split each command by
 * command mode and app mode, and they wrap their work in try/catch. The two listeners are static
 * state stored by InitCommandHandler, which must run before any message that reaches a listener
 * arrives. AppShared.gActivity must be set before this class is first loaded.
 */
package com.velleren.cameratrigger.handlers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velleren.cameratrigger.AppShared;
import com.velleren.cameratrigger.camera.Camera2Util;

/**
 * Holds only static members. Its state is the Activity and Context captured at class
 * initialization plus the two listener references, and all routing starts at the static
 * commandHandler.
 */
public class CommandHandler {
    static {
        // Runs once, when the class is first initialized, so it copies whatever
        // AppShared.gActivity and gContext hold at that moment; later assignments to those globals
        // are not seen here. Assigning fields declared further down is legal because their
        // declarations carry no initializers. Adding "= null" to those declarations would run
        // after this block, in textual order, and wipe the captured values.
        HandlerActivity = AppShared.gActivity;
        HandlerContext = AppShared.gContext;
    }

    /**
     * Used by handleMessage to post work to the UI thread with runOnUiThread. If it is null, the
     * CAMERA_INFO and CAMERA_PARAM branches throw NullPointerException out of handleMessage, while
     * the CONNECTION_INFO_MESSAGE branch checks for null and skips the post.
     */
    private static Activity HandlerActivity;
    private static Context HandlerContext;

    /**
     * Command Handler interfaces: events from commands
     */
    public interface CommandEvents {
        /**
         * Callbacks for the camera side. Because CommandEventsRemote extends this interface, they
         * are also the shared callbacks of the remote side. Each one receives the whole
         * CommandData, so the implementer reads Value, Code or CommonValue itself.
         * ProcessStateChange, ProcessWifiInfoRequest, ProcessConnectedDeviceName,
         * ProcessCaptureAction, ProcessWifiCloseRequest and ProcessPreviewQualityChanged are
         * called on the Handler's thread. ProcessMessage, ProcessManualModeChange and
         * ProcessCameraModeChange run on the UI thread.
         */
        void ProcessStateChange(Camera2Util.CommandData commandParams);
        void ProcessMessage(Camera2Util.CommandData commandParams);
        void ProcessWifiInfoRequest(Camera2Util.CommandData commandParams);
        void ProcessConnectedDeviceName(Camera2Util.CommandData commandParams);
        void ProcessCameraModeChange(Camera2Util.CommandData commandParams);
        void ProcessManualModeChange(Camera2Util.CommandData commandParams);
        void ProcessCaptureAction(Camera2Util.CommandData commandParams);
        void ProcessWifiCloseRequest(Camera2Util.CommandData commandParams);
        void ProcessPreviewQualityChanged(Camera2Util.CommandData commandParams);

        /**
         * Reached only from the Handle...Command methods that the CAMERA_PARAM branch runs inside
         * runOnUiThread, so implementations run on the UI thread. In camera mode each one fires
         * for REQUEST_CHANGE; in remote mode it fires for RESPONSE_CHANGE.
         */
        void ProcessImageFormatChange(Camera2Util.CommandData commandParams);
        void ProcessIsoChange(Camera2Util.CommandData commandParams);
        void ProcessFlashModeChange(Camera2Util.CommandData commandParams);
        void ProcessFocusDistanceChange(Camera2Util.CommandData commandParams);
        void ProcessColorEffectChange(Camera2Util.CommandData commandParams);
        void ProcessVideoSizeChange(Camera2Util.CommandData commandParams);
        void ProcessExposureChange(Camera2Util.CommandData commandParams);
    }

    /**
     * Command Handler interfaces used by the remote
     */
    public interface CommandEventsRemote extends CommandEvents {
        /**
         * Remote-only callbacks. An implementer must also supply every CommandEvents method,
         * because the remote side receives state changes, messages, capture results and parameter
         * responses through the inherited methods on this same object. ProcessCameraInfoReceived
         * and ProcessSensorInfoReceived run on the UI thread; ProcessWifiInfoResponse runs on the
         * Handler's thread.
         */
        void ProcessCameraInfoReceived(Camera2Util.CommandData commandParams);
        void ProcessSensorInfoReceived(Camera2Util.CommandData commandParams);
        void ProcessWifiInfoResponse(Camera2Util.CommandData commandParams);
        /**
         * Takes no argument. HandlePreviewDataCommand calls it for a RESPONSE_CONTENTS
         * preview-data message without passing the CommandData, so the implementer receives no
         * frame content through this call. It runs on the Handler's thread.
         */
        void ProcessPreviewReady();
        /**
         * Called only from HandleVideoStatusCommand, for a RESPONSE_CHANGE while in remote mode.
         */
        void ProcessVideoRecordingStatus(Camera2Util.CommandData commandParams);
    }

    // Field to store static section event command handlers
    private static CommandEvents mCommandEvents; //Events for the controller
    /**
     * Both listeners stay null until InitCommandHandler stores them, and any path that reaches a
     * null listener throws NullPointerException. The Handle methods catch and print it. In the
     * PREVIEW and CONNECTION branches, which call listeners outside any try, it escapes
     * handleMessage. mCommandEvents serves camera mode and mCommandEventsRemote serves remote
     * mode, except in the PREVIEW_INFO branch, which picks by command mode.
     */
    private static CommandEventsRemote mCommandEventsRemote; //Events for remote only

    // Retrieved frame data
    private static byte[] FrameData;

    /**
     * Command Handler main method
     */
    public static final Handler commandHandler = new Handler() {
        // Runs on the thread whose Looper this Handler is bound to. The no-argument Handler
        // constructor takes the Looper of the thread that initializes this class, so that thread
        // needs a Looper. Dispatch first tests for type and name both CAMERA_INFO, then tests the
        // remaining types in one if/else-if chain; a message matching no branch is dropped without
        // a log. For example, Type CAMERA_ACTION with Name CAMERA_ACTION_CAPTURE fails the
        // CAMERA_INFO and CAMERA_PARAM tests and reaches HandleCaptureAction on this thread.
        @Override
        public void handleMessage(Message msg) {
            //AppShared.AppMode == 1 - Controller
            //AppMode == 2 - Remote

            Camera2Util.CommandData RemoteCommandData;
            Camera2Util.CommandType CommandTypeData;
            Camera2Util.CommandName CommandNameData;
            Camera2Util.CommandMode CommandModeData;
            Camera2Util.CommonCommandValue CommandCommonValue;

            // msg.obj must be a Camera2Util.CommandData. Any other object throws
            // ClassCastException here, and a null obj throws NullPointerException on the field
            // reads below; both happen outside any try, so they leave handleMessage.
            RemoteCommandData = (Camera2Util.CommandData) msg.obj;

            // Read once into locals. Every later test compares enum constants with ==, which works
            // because each constant is a single instance.
            CommandTypeData = RemoteCommandData.Type;
            CommandNameData = RemoteCommandData.Name;
            CommandModeData = RemoteCommandData.Mode;
            CommandCommonValue = RemoteCommandData.CommonValue;

            // HANDLE PER ACTION

            // CAMERA INFO handler
            if ((CommandTypeData == Camera2Util.CommandType.CAMERA_INFO) && (CommandNameData == Camera2Util.CommandName.CAMERA_INFO)) {
                // The final copies let the anonymous Runnable capture them. The Runnable may run
                // after handleMessage returns, so it depends only on these captured references.
                final Camera2Util.CommandData dCommandData = RemoteCommandData;
                final Camera2Util.CommandMode dCommandMode = CommandModeData;
                // runOnUiThread runs the Runnable at once if the current thread is already the UI
                // thread and otherwise queues it. HandleCameraInfoCommand may therefore finish
                // before or after handleMessage returns.
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        HandleCameraInfoCommand(dCommandMode, dCommandData);
                    }
                });
            }
            // CAMERA PARAM handler
            if (CommandTypeData == Camera2Util.CommandType.CAMERA_PARAM) {
                // Runs on the MAIN thread, dispatching by Camera2Util.CommandName
                final Camera2Util.CommandData dCommandData = RemoteCommandData;
                // CAMERA_PARAM opens a new if rather than an else-if after the CAMERA_INFO test. A
                // message cannot carry both types, so at most one of the two blocks runs.
                final Camera2Util.CommandMode dCommandMode = CommandModeData;
                final Camera2Util.CommandName dCommandName = CommandNameData;
                // Every parameter command is handled on the UI thread, so the parameter callbacks
                // it reaches may update views directly.
                HandlerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Names are compared in order. A CAMERA_PARAM message whose Name is not
                        // listed is still posted but does nothing when it runs.
                        if (dCommandName == Camera2Util.CommandName.SENSOR_INFO) {
                            HandleSensorInfoCommand(dCommandMode, dCommandData);
                        } else if (dCommandName == Camera2Util.CommandName.PARAM_MANUAL_MODE) {
                            HandleManualModeCommand(dCommandMode, dCommandData);
                        } else if (dCommandName == Camera2Util.CommandName.PARAM_CAPTURE_MODE) {
                            HandleCaptureModeCommand(dCommandMode, dCommandData);
                        } else if (dCommandName == Camera2Util.CommandName.PARAM_IMAGE_FORMAT) {
                            HandleImageFormatCommand(dCommandMode, dCommandData);
                        } else if (dCommandName == Camera2Util.CommandName.PARAM_IMAGE_SIZE) {
                            HandleImageSizeCommand(dCommandMode, dCommandData);
                        } else if (dCommandName == Camera2Util.CommandName.PARAM_PREVIEW_FORMAT) {
                            HandlePreviewFormatCommand(dCommandMode, dCommandData);
                        } else if (dCommandName == Camera2Util.CommandName.PARAM_PREVIEW_SIZE) {
                            HandlePreviewSizeCommand(dCommandMode, dCommandData);
                        } else if (dCommandName == Camera2Util.CommandName.PARAM_VIDEO_FORMAT) {
                            HandleVideoFormatCommand(dCommandMode, dCommandData);
                        } else if (dCommandName == Camera2Util.CommandName.PARAM_VIDEO_SIZE) {
                            HandleVideoSizeCommand(dCommandMode, dCommandData);
                        } else if (dCommandName == Camera2Util.CommandName.PARAM_ISO) {
                            HandleIsoCommand(dCommandMode, dCommandData);
                        } else if (dCommandName == Camera2Util.CommandName.PARAM_EXPOSURE) {
                            HandleExposureCommand(dCommandMode, dCommandData);
                        } else if (dCommandName == Camera2Util.CommandName.PARAM_FOCUS_DISTANCE) {
                            HandleFocusDistanceCommand(dCommandMode, dCommandData);
                        }
                        else if (dCommandName == Camera2Util.CommandName.PARAM_APERTURE) {
                            // Aperture, zoom, focus-area and metering-area names follow the same
                            // pattern, each going to its own Handle method on the UI thread.
                            HandleApertureCommand(dCommandMode, dCommandData);
                        }
                        else if (dCommandName == Camera2Util.CommandName.PARAM_OPTICAL_ZOOM) {
                            HandleOpticalZoomCommand(dCommandMode, dCommandData);
                        }
                        else if (dCommandName == Camera2Util.CommandName.PARAM_DIGITAL_ZOOM) {
                            HandleDigitalZoomCommand(dCommandMode, dCommandData);
                        }
                        else if (dCommandName == Camera2Util.CommandName.PARAM_FOCUS_AREA) {
                            HandleFocusAreaCommand(dCommandMode, dCommandData);
                        }
                        else if (dCommandName == Camera2Util.CommandName.PARAM_METERING_AREA) {
                            HandleMeteringAreaCommand(dCommandMode, dCommandData);
                        }
                        else if (dCommandName == Camera2Util.CommandName.PARAM_FLASH) {
                            HandleFlashCommand(dCommandMode, dCommandData);
                        }
                        else if (dCommandName == Camera2Util.CommandName.PARAM_COLOR_EFFECT) {
                            HandleColorEffectCommand(dCommandMode, dCommandData);
                        }
                        else if (dCommandName == Camera2Util.CommandName.PARAM_SCENE_MODE) {
                            HandleSceneModeCommand(dCommandMode, dCommandData);
                        }
                        else if (dCommandName == Camera2Util.CommandName.PARAM_AE_COMPENSATION) {
                            HandleAeCompensationCommand(dCommandMode, dCommandData);
                        }
                    }
                });
            }
            // CAMERA ACTION handler
            else if (CommandTypeData == Camera2Util.CommandType.CAMERA_ACTION) {
                // Action commands are handled directly on the Handler's thread with no hop to the
                // UI thread. ProcessCaptureAction therefore runs on whichever thread owns this
                // Handler's Looper.
                final Camera2Util.CommandData dCommandData = RemoteCommandData;
                final Camera2Util.CommandMode dCommandMode = CommandModeData;
                // Each action name maps to exactly one Handle...Action method; a CAMERA_ACTION
                // message with any other name is ignored.
                if (CommandNameData == Camera2Util.CommandName.CAMERA_ACTION_CONTROL_MODE) {
                    HandleControlModeAction(dCommandMode, dCommandData);
                }
                else if (CommandNameData == Camera2Util.CommandName.CAMERA_ACTION_CAPTURE) {
                    HandleCaptureAction(dCommandMode, dCommandData);
                }
                else if (CommandNameData == Camera2Util.CommandName.CAMERA_ACTION_STOP_PREVIEW) {
                    HandleStopPreviewAction(dCommandMode, dCommandData);
                }
                else if (CommandNameData == Camera2Util.CommandName.CAMERA_ACTION_START_PREVIEW) {
                    HandleStartPreviewAction(dCommandMode, dCommandData);
                }
                else if (CommandNameData == Camera2Util.CommandName.CAMERA_ACTION_STOP_HISTOGRAM) {
                    HandleStopHistogramAction(dCommandMode, dCommandData);
                }
                else if (CommandNameData == Camera2Util.CommandName.CAMERA_ACTION_START_HISTOGRAM) {
                    HandleStartHistogramAction(dCommandMode, dCommandData);
                }
                else if (CommandNameData == Camera2Util.CommandName.CAMERA_ACTION_REMOTE_CONNECTION) {
                    HandleRemoteConnectionAction(dCommandMode, dCommandData);
                }
            }
            // PREVIEW handler
            else if (CommandTypeData == Camera2Util.CommandType.PREVIEW) {
                // Preview messages are also handled on the Handler's thread, without
                // runOnUiThread.
                final Camera2Util.CommandData dCommandData = RemoteCommandData;
                final Camera2Util.CommandMode dCommandMode = CommandModeData;
                if (CommandNameData == Camera2Util.CommandName.PREVIEW_DATA) {
                    HandlePreviewDataCommand(dCommandMode, dCommandData);
                }
                else if (CommandNameData == Camera2Util.CommandName.PREVIEW_INFO) {
                    // Here the listener is chosen by command mode, not by AppShared.AppMode.
                    // RESPONSE_CHANGE goes to the remote listener and REQUEST_CHANGE to the
                    // controller listener, so the matching listener must be registered on
                    // whichever side receives that mode. Any other mode does nothing.
                    if (dCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                        mCommandEventsRemote.ProcessPreviewQualityChanged(dCommandData); //REMOTE
                    }
                    else if (dCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                        mCommandEvents.ProcessPreviewQualityChanged(dCommandData); //CONTROLLER
                    }
                }
            }
            // CONNECTION INFO handler
            else if (CommandTypeData == Camera2Util.CommandType.CONNECTION_INFO) {
                // Connection-info messages are handled on the Handler's thread, except
                // CONNECTION_INFO_MESSAGE, which posts to the UI thread.
                final Camera2Util.CommandData dCommandData = RemoteCommandData;
                final Camera2Util.CommandMode dCommandMode = CommandModeData;
                if (CommandNameData == Camera2Util.CommandName.CONNECTION_INFO) {

                }
                else if (CommandNameData == Camera2Util.CommandName.CONNECTION_INFO_STATE) {
                    // Only four CommonValue states reach a listener: STATE_CONNECTED,
                    // STATE_CONNECTING, STATE_LISTEN and STATE_NONE. Each passes the full
                    // CommandData to ProcessStateChange, so the listener reads the state from
                    // CommonValue itself. Any other CommonValue is dropped.
                    if (CommandCommonValue == Camera2Util.CommonCommandValue.STATE_CONNECTED) {
                        // Camera mode goes to mCommandEvents. Every other AppMode value, not only
                        // APPMODE_REMOTE, goes to the remote listener, whereas the Handle methods
                        // below test APPMODE_REMOTE explicitly.
                        if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                            mCommandEvents.ProcessStateChange(dCommandData);
                        }
                        else { //REMOTE
                            mCommandEventsRemote.ProcessStateChange(dCommandData);
                        }
                    }
                    else if (CommandCommonValue == Camera2Util.CommonCommandValue.STATE_CONNECTING) {
                        if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                            mCommandEvents.ProcessStateChange(dCommandData);
                        }
                        else { //REMOTE
                            mCommandEventsRemote.ProcessStateChange(dCommandData); //REMOTE
                        }
                    }
                    else if (CommandCommonValue == Camera2Util.CommonCommandValue.STATE_LISTEN) {
                        if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                            mCommandEvents.ProcessStateChange(dCommandData);
                        }
                        else { //REMOTE
                            mCommandEventsRemote.ProcessStateChange(dCommandData); //REMOTE
                        }
                    }
                    else if (CommandCommonValue == Camera2Util.CommonCommandValue.STATE_NONE) {
                        if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                            mCommandEvents.ProcessStateChange(dCommandData);
                        }
                        else { //REMOTE
                            mCommandEventsRemote.ProcessStateChange(dCommandData); //REMOTE
                        }
                    }
                }
                else if (CommandNameData == Camera2Util.CommandName.CONNECTION_INFO_NAME) {
                    // CONTROLLER
                    if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                        // In camera mode, a REQUEST_VALUE name message becomes
                        // ProcessWifiInfoRequest; any other mode is passed on as the connected
                        // device's name.
                        if (dCommandMode == Camera2Util.CommandMode.REQUEST_VALUE) {
                            mCommandEvents.ProcessWifiInfoRequest(dCommandData);
                        } else {
                            mCommandEvents.ProcessConnectedDeviceName(dCommandData);
                        }
                    }
                    // REMOTE
                    else {
                        // In remote mode, the same REQUEST_VALUE mode maps to
                        // ProcessWifiInfoResponse, and any other mode again goes to
                        // ProcessConnectedDeviceName.
                        if (dCommandMode == Camera2Util.CommandMode.REQUEST_VALUE) {
                            mCommandEventsRemote.ProcessWifiInfoResponse(dCommandData);
                        } else {
                            mCommandEventsRemote.ProcessConnectedDeviceName(dCommandData);
                        }
                    }
                }
                else if (CommandNameData == Camera2Util.CommandName.CONNECTION_INFO_MESSAGE) {
                    // Single command using String value
                    String MessageText = RemoteCommandData.Value;
                    // Unlike the CAMERA_INFO and CAMERA_PARAM branches, this one checks
                    // HandlerActivity first, so with no Activity the message is dropped without an
                    // exception.
                    if (HandlerActivity != null) {
                        HandlerActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // AppShared.AppMode is read when the Runnable runs on the UI
                                // thread, not when the message arrived. If the mode changes in
                                // between, the message goes to the other listener.
                                if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                                    mCommandEvents.ProcessMessage(dCommandData);
                                } else { //REMOTE
                                    mCommandEventsRemote.ProcessMessage(dCommandData);
                                }
                            }
                        });
                    }
                }
            }
            // CONNECTION ACTION handler (handled only at CONTROLLER side)
            else if (CommandTypeData == Camera2Util.CommandType.CONNECTION_ACTION) {
                // Connection actions are handled on the Handler's thread.
                final Camera2Util.CommandData dCommandData = RemoteCommandData;
                final Camera2Util.CommandMode dCommandMode = CommandModeData;
                if (CommandNameData == Camera2Util.CommandName.CONNECTION_ACTION_OPEN) {

                }
                else if (CommandNameData == Camera2Util.CommandName.CONNECTION_ACTION_CLOSE) {
                    // A close request reaches ProcessWifiCloseRequest only when the mode is
                    // REQUEST_ACTION, CommonValue is WIFI and this instance is in camera mode; any
                    // other combination does nothing.
                    if (dCommandMode == Camera2Util.CommandMode.REQUEST_ACTION) {
                        if (CommandCommonValue == Camera2Util.CommonCommandValue.WIFI) {
                            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                                mCommandEvents.ProcessWifiCloseRequest(dCommandData);
                            }
                        }
                    }
                }
            }
        }
    };

    /* Camera2Util.CommandHandler Actions */
    public static void HandleCameraInfoCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        // Reached on the UI thread from the CAMERA_INFO branch. Only remote mode with
        // RESPONSE_VALUES_LIST reaches a listener, which receives the CommandData through
        // ProcessCameraInfoReceived.
        try {
            // AppMode is compared against both constants, so a value that is neither
            // APPMODE_CAMERA nor APPMODE_REMOTE matches neither branch and the call has no effect.
            // Every Handle method below uses this same two-way test.
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_VALUES_LIST) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_VALUES_LIST) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_VALUES_LIST) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_VALUES_LIST) {
                    Camera2Util.ResponseCode CameraCode =  rCommandData.Code;
                    // A null rCommandData fails on the Code read just above, and a null
                    // mCommandEventsRemote fails here. Either way the catch below prints the stack
                    // trace and the camera info is lost.
                    mCommandEventsRemote.ProcessCameraInfoReceived(rCommandData);
                }
            }
        }
        catch (Exception e) {
                // Catching Exception keeps a listener failure from leaving the Runnable and
                // reaching the UI thread's Looper. The error is only printed, and nothing is
                // reported back to the sender.
                e.printStackTrace();
        }
    }

    /**
     * Same shape as HandleCameraInfoCommand, for the SENSOR_INFO name under CAMERA_PARAM: only a
     * remote RESPONSE_VALUES_LIST reaches ProcessSensorInfoReceived, on the UI thread.
     */
    public static void HandleSensorInfoCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_VALUES_LIST) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_VALUES_LIST) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_VALUES_LIST) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_VALUES_LIST) {
                    Camera2Util.ResponseCode SensorInfoCode =  rCommandData.Code;
                    mCommandEventsRemote.ProcessSensorInfoReceived(rCommandData);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Manual-mode changes follow a request/response pair. The camera acts on a REQUEST_CHANGE, and
     * the remote learns the result through a RESPONSE_CHANGE. The same method name,
     * ProcessManualModeChange, is called on a different listener object on each side.
     */
    public static void HandleManualModeCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    // Runs on the UI thread, because the CAMERA_PARAM branch posts every parameter
                    // command there.
                    mCommandEvents.ProcessManualModeChange(rCommandData);
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode ManualModeCode =  rCommandData.Code;
                    // The remote listener gets the response CommandData as it arrived, Code
                    // included, so success or failure is judged there.
                    mCommandEventsRemote.ProcessManualModeChange(rCommandData);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the PARAM_CAPTURE_MODE name but calls ProcessCameraModeChange on both sides: for
     * REQUEST_CHANGE in camera mode and for RESPONSE_CHANGE in remote mode.
     */
    public static void HandleCaptureModeCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    mCommandEvents.ProcessCameraModeChange(rCommandData);
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode CameraModeCode =  rCommandData.Code;
                    mCommandEventsRemote.ProcessCameraModeChange(rCommandData);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the request/response split of HandleManualModeCommand for PARAM_IMAGE_FORMAT,
     * delivering to ProcessImageFormatChange on the UI thread.
     */
    public static void HandleImageFormatCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    mCommandEvents.ProcessImageFormatChange(rCommandData);
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    // Response
                    Camera2Util.ResponseCode ImageFormatCode =  rCommandData.Code;
                    mCommandEventsRemote.ProcessImageFormatChange(rCommandData);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached on the UI thread for PARAM_IMAGE_SIZE. In remote mode with RESPONSE_CHANGE, a null
     * rCommandData raises NullPointerException at the Code read, and the catch below prints it.
     */
    public static void HandleImageSizeCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    // Response
                    Camera2Util.ResponseCode ImageSizeCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached on the UI thread for PARAM_PREVIEW_FORMAT, with the same mode split and null
     * handling as HandleImageSizeCommand.
     */
    public static void HandlePreviewFormatCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    // Response
                    Camera2Util.ResponseCode PreviewFormatCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached on the UI thread for PARAM_PREVIEW_SIZE; a failure anywhere inside the try is
     * printed, and the message is dropped.
     */
    public static void HandlePreviewSizeCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    // Response
                    Camera2Util.ResponseCode PreviewSizeCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached on the UI thread for PARAM_VIDEO_FORMAT, with the same camera/remote and CHANGE-mode
     * split as the other parameter handlers.
     */
    public static void HandleVideoFormatCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    // Response
                    Camera2Util.ResponseCode VideoFormatCode = rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Video size uses the request/response pair: REQUEST_CHANGE in camera mode and RESPONSE_CHANGE
     * in remote mode both go to ProcessVideoSizeChange, on the UI thread.
     */
    public static void HandleVideoSizeCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    mCommandEvents.ProcessVideoSizeChange(rCommandData);
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    // Response
                    Camera2Util.ResponseCode VideoSizeCode =  rCommandData.Code;
                    mCommandEventsRemote.ProcessVideoSizeChange(rCommandData);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ISO follows the same pair. The camera listener gets the request, and the remote listener
     * later gets the response CommandData carrying the result Code.
     */
    public static void HandleIsoCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    mCommandEvents.ProcessIsoChange(rCommandData);
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode IsoCode =  rCommandData.Code;
                    mCommandEventsRemote.ProcessIsoChange(rCommandData);

                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exposure follows the same pair, through ProcessExposureChange on each side's listener.
     */
    public static void HandleExposureCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    mCommandEvents.ProcessExposureChange(rCommandData);
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode ExposureCode =  rCommandData.Code;
                    mCommandEventsRemote.ProcessExposureChange(rCommandData);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Focus distance follows the same pair, through ProcessFocusDistanceChange.
     */
    public static void HandleFocusDistanceCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    mCommandEvents.ProcessFocusDistanceChange(rCommandData);
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode FocusDistanceCode =  rCommandData.Code;
                    mCommandEventsRemote.ProcessFocusDistanceChange(rCommandData);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached on the UI thread for PARAM_APERTURE. All work is inside the try, so any exception is
     * printed and the message dropped.
     */
    public static void HandleApertureCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode ApertureCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached on the UI thread for PARAM_OPTICAL_ZOOM, with the same structure and exception
     * handling as HandleApertureCommand.
     */
    public static void HandleOpticalZoomCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode OpticalZoomCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached on the UI thread for PARAM_DIGITAL_ZOOM, with the same structure as
     * HandleOpticalZoomCommand.
     */
    public static void HandleDigitalZoomCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode DigitalZoomCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached on the UI thread for PARAM_FOCUS_AREA; the remote RESPONSE_CHANGE path dereferences
     * rCommandData, so a null there ends in the catch.
     */
    public static void HandleFocusAreaCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode FocusAreaCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached on the UI thread for PARAM_METERING_AREA, with the same structure as
     * HandleFocusAreaCommand.
     */
    public static void HandleMeteringAreaCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode MeteringAreaCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flash mode follows the request/response pair, through ProcessFlashModeChange on the camera
     * listener and then the remote listener.
     */
    public static void HandleFlashCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    mCommandEvents.ProcessFlashModeChange(rCommandData);
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode FlashCode =  rCommandData.Code;
                    mCommandEventsRemote.ProcessFlashModeChange(rCommandData);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Color effect follows the same pair, through ProcessColorEffectChange.
     */
    public static void HandleColorEffectCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    mCommandEvents.ProcessColorEffectChange(rCommandData);
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode ColorEffectCode =  rCommandData.Code;
                    mCommandEventsRemote.ProcessColorEffectChange(rCommandData);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached on the UI thread for PARAM_SCENE_MODE; each side branches on REQUEST_CHANGE versus
     * RESPONSE_CHANGE.
     */
    public static void HandleSceneModeCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode SceneModeCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached on the UI thread for PARAM_AE_COMPENSATION, with the same structure as
     * HandleSceneModeCommand.
     */
    public static void HandleAeCompensationCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode AeCompensationCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called directly on the Handler's thread, not the UI thread, for CAMERA_ACTION_CONTROL_MODE.
     * This handler branches on the CHANGE modes.
     */
    public static void HandleControlModeAction(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode ControlModeCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Capture is an action pair. The camera acts on REQUEST_ACTION through ProcessCaptureAction,
     * and the remote receives the outcome as RESPONSE_ACTION. Both run on the Handler's thread.
     */
    public static void HandleCaptureAction(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_ACTION) {
                    mCommandEvents.ProcessCaptureAction(rCommandData);
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_ACTION) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_ACTION) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_ACTION) {
                    // Logs the response Value at info level under tag "DBG" before forwarding.
                    // String concatenation renders a null Value as "null", so this line does not
                    // throw on a missing value.
                    Log.i("DBG", "REMOTE: received data (Handler) >>> " + rCommandData.Value);
                    Camera2Util.ResponseCode CaptureActionCode =  rCommandData.Code;
                    // The remote listener receives the whole response, so it can read both Value
                    // and Code from it.
                    mCommandEventsRemote.ProcessCaptureAction(rCommandData);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the Handler's thread for CAMERA_ACTION_STOP_PREVIEW; it branches on REQUEST_ACTION
     * versus RESPONSE_ACTION, like the other preview and histogram actions.
     */
    public static void HandleStopPreviewAction(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_ACTION) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_ACTION) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_ACTION) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_ACTION) {
                    Camera2Util.ResponseCode StopPreviewCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the Handler's thread for CAMERA_ACTION_START_PREVIEW, with the same structure as
     * HandleStopPreviewAction.
     */
    public static void HandleStartPreviewAction(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_ACTION) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_ACTION) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_ACTION) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_ACTION) {
                    Camera2Util.ResponseCode StartPreviewCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the Handler's thread for CAMERA_ACTION_STOP_HISTOGRAM; any exception inside is
     * printed and swallowed.
     */
    public static void HandleStopHistogramAction(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_ACTION) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_ACTION) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_ACTION) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_ACTION) {
                    Camera2Util.ResponseCode StopHistogramCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the Handler's thread for CAMERA_ACTION_START_HISTOGRAM, with the same structure as
     * HandleStopHistogramAction.
     */
    public static void HandleStartHistogramAction(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_ACTION) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_ACTION) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_ACTION) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_ACTION) {
                    Camera2Util.ResponseCode StartHistogramCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the Handler's thread for CAMERA_ACTION_REMOTE_CONNECTION. Its remote
     * RESPONSE_ACTION path dereferences rCommandData, so a null there lands in the catch.
     */
    public static void HandleRemoteConnectionAction(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_ACTION) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_ACTION) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_ACTION) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_ACTION) {
                    Camera2Util.ResponseCode RemoteConnectionCode =  rCommandData.Code;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Communication section
     */
    public static void HandlePreviewDataCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        // Called on the Handler's thread from the PREVIEW branch for PREVIEW_DATA. In remote mode,
        // a RESPONSE_CONTENTS message signals ProcessPreviewReady without handing over the
        // CommandData.
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CONTENTS) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CONTENTS) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CONTENTS) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CONTENTS) {
                    Camera2Util.ResponseCode PreviewCode =  rCommandData.Code;
                    mCommandEventsRemote.ProcessPreviewReady();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * It posts nothing itself, so it runs on its caller's thread. In remote mode a RESPONSE_CHANGE
     * goes to ProcessVideoRecordingStatus, and a null listener or null rCommandData ends in the
     * catch.
     */
    public static void HandleVideoStatusCommand(Camera2Util.CommandMode rCommandMode, Camera2Util.CommandData rCommandData) {
        try {
            if (AppShared.AppMode == AppShared.APPMODE_CAMERA) {
                // CONTROLLER
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                }
            } else if (AppShared.AppMode == AppShared.APPMODE_REMOTE) {
                // REMOTE
                if (rCommandMode == Camera2Util.CommandMode.REQUEST_CHANGE) {
                    //Ignore
                } else if (rCommandMode == Camera2Util.CommandMode.RESPONSE_CHANGE) {
                    Camera2Util.ResponseCode VideoStatusCode =  rCommandData.Code;
                    mCommandEventsRemote.ProcessVideoRecordingStatus(rCommandData);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the listeners used by every branch above. A null argument leaves the previous
     * listener in place, so this call cannot clear a listener, while a non-null argument replaces
     * it. For example, InitCommandHandler(cameraEvents, null) sets only mCommandEvents. A
     * remote-side object can be passed as both arguments, since CommandEventsRemote extends
     * CommandEvents.
     */
    public static void InitCommandHandler(CommandEvents CE, CommandEventsRemote CER) {
        try {
            // Skipping null keeps a listener stored by an earlier call, so each side can register
            // its own listener in a separate call.
            if (CE != null) {
                mCommandEvents = CE;
            }
            if (CER != null) {
                mCommandEventsRemote = CER;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
