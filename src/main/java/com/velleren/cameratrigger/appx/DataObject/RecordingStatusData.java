package com.velleren.cameratrigger.appx.DataObject;

/**
 * Recording slot of Status; no caller keeps a figure in it.
 */
public class RecordingStatusData {
}
