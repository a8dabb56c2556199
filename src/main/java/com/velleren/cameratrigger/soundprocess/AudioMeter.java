package com.velleren.cameratrigger.soundprocess;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Sound level of the microphone for AudioMeterView. A thread reads 16-bit mono PCM at 44100 Hz
 * (the rate every device supports) and keeps the PEAK amplitude of the last buffer read, scaled so
 * that 32767 is 100. stop() ends the thread and frees the microphone; start() may run again after.
 */
public class AudioMeter {
    private static final String TAG = "AudioMeter";

    private static final int SAMPLE_RATE = 44100;

    private volatile boolean mRunning = false;
    private volatile int mLevelPercent = 0;
    private Thread mThread = null;

    public AudioMeter() {
    }

    /**
     * A meter already running is left as it is.
     */
    public synchronized void start() {
        if (mThread != null && mThread.isAlive()) {
            return;
        }
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLevels();
            }
        }, TAG);
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Waits for the reading thread to let the microphone go, so start() may follow at once.
     */
    public synchronized void stop() {
        mRunning = false;
        if (mThread != null) {
            try {
                mThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mThread = null;
        }
        mLevelPercent = 0;
    }

    /**
     * 0-100; 0 while stopped.
     */
    public int CurrentAudioLevelPercent() {
        return mLevelPercent;
    }

    private void readLevels() {
        AudioRecord record = null;
        try {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize <= 0) {
                Log.e(TAG, "Audio format not supported: " + bufferSize);
                return;
            }
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "Microphone not available");
                return;
            }
            record.startRecording();

            short[] buffer = new short[bufferSize / 2];
            while (mRunning) {
                // blocks until the buffer is full
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) {
                    Log.e(TAG, "AudioRecord read error: " + read);
                    break;
                }
                int peak = 0;
                for (int i = 0; i < read; i++) {
                    int v = Math.abs(buffer[i]);
                    if (v > peak) {
                        peak = v;
                    }
                }
                // 32767 (and -32768) give 100, 16384 gives 50
                mLevelPercent = peak * 100 / Short.MAX_VALUE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (record != null) {
                try {
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        record.stop();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                record.release();
            }
            mLevelPercent = 0;
        }
    }
}
