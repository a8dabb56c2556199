/*
 * Plain enums and one mutable record, with no behaviour of their own: a command is built by
 * filling a CommandData, and each of its fields takes one value of an enum declared next to it,
 * apart from the free-text Value.
 */
package com.velleren.cameratrigger.camera;

/**
 * The command vocabulary that handlers.CommandHandler dispatches: what a command is about (Type,
 * Name), which way it goes (Mode), a common value (CommonValue), its text (Value) and, in a
 * response, how it went (Code).
 */
public class Camera2Util {

    public enum CommandType {
        CAMERA_INFO,
        CAMERA_PARAM,
        CAMERA_ACTION,
        PREVIEW,
        CONNECTION_INFO,
        CONNECTION_ACTION
    }

    /**
     * Blank lines split the names into groups that follow the same order as the CommandType
     * values.
     */
    public enum CommandName {
        CAMERA_INFO,
        SENSOR_INFO,

        PARAM_MANUAL_MODE,
        PARAM_CAPTURE_MODE,
        PARAM_IMAGE_FORMAT,
        PARAM_IMAGE_SIZE,
        PARAM_PREVIEW_FORMAT,
        PARAM_PREVIEW_SIZE,
        PARAM_VIDEO_FORMAT,
        PARAM_VIDEO_SIZE,
        PARAM_ISO,
        PARAM_EXPOSURE,
        PARAM_FOCUS_DISTANCE,
        PARAM_APERTURE,
        PARAM_OPTICAL_ZOOM,
        PARAM_DIGITAL_ZOOM,
        PARAM_FOCUS_AREA,
        PARAM_METERING_AREA,
        PARAM_FLASH,
        PARAM_COLOR_EFFECT,
        PARAM_SCENE_MODE,
        PARAM_AE_COMPENSATION,

        CAMERA_ACTION_CONTROL_MODE,
        CAMERA_ACTION_CAPTURE,
        CAMERA_ACTION_STOP_PREVIEW,
        CAMERA_ACTION_START_PREVIEW,
        CAMERA_ACTION_STOP_HISTOGRAM,
        CAMERA_ACTION_START_HISTOGRAM,
        CAMERA_ACTION_REMOTE_CONNECTION,

        PREVIEW_DATA,
        PREVIEW_INFO,

        CONNECTION_INFO,
        CONNECTION_INFO_STATE,
        CONNECTION_INFO_NAME,
        CONNECTION_INFO_MESSAGE,
        CONNECTION_ACTION_OPEN,
        CONNECTION_ACTION_CLOSE
    }

    /**
     * REQUEST_* goes from the remote to the controller, RESPONSE_* back.
     */
    public enum CommandMode {
        /**
         * Each REQUEST_ mode has a RESPONSE_ partner of the same suffix, except REQUEST_VALUE,
         * which has none.
         */
        REQUEST_VALUE,
        REQUEST_VALUES_LIST,
        RESPONSE_VALUES_LIST,
        REQUEST_CHANGE,
        RESPONSE_CHANGE,
        REQUEST_ACTION,
        RESPONSE_ACTION,
        REQUEST_CONTENTS,
        RESPONSE_CONTENTS
    }

    /**
     * Holds connection states (the STATE_ values) and one connection kind, WIFI, in the same enum.
     */
    public enum CommonCommandValue {
        STATE_NONE,
        STATE_LISTEN,
        STATE_CONNECTING,
        STATE_CONNECTED,
        WIFI
    }

    public enum ResponseCode {
        OK,
        ERROR
    }

    /**
     * All fields are public and start null. No constructor or check ties Name to Type, Mode to
     * Code, or requires any field to be set.
     */
    public static class CommandData {
        public CommandType Type;
        public CommandName Name;
        public CommandMode Mode;
        public CommonCommandValue CommonValue;
        /**
         * Text payload, so any value can be carried whatever the Name is.
         */
        public String Value;
        public ResponseCode Code;
    }
}
