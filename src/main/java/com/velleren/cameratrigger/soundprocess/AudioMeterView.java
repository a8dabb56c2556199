/*
 * A custom View that draws a vertical live sound-level meter with an adjustable threshold and
 * reports when the level reaches it. InitLayout sizes the view, sets the threshold percent and the
 * callback, and starts an AudioMeter. On each frame dispatchDraw reads the meter's current
 * percent, paints the red level bar, the threshold box, the grid and the outline, and calls
 * LevelOverflow when the level meets the threshold. onDraw invalidates on every pass, so drawing
 * and the threshold check repeat continuously. Lifting a finger sets a new threshold, and three
 * public methods stop, restart or drop the meter.
 */
package com.velleren.cameratrigger.soundprocess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velleren.cameratrigger.AppShared;
import com.velleren.cameratrigger.R;

public class AudioMeterView extends View
{
    /**
     * These paints are static, so every instance shares them; the first constructor call builds
     * each one once.
     */
    static private Paint PaintLineLight, PaintLineWhite, PaintLevelBox, PaintMeterRed;
    
    /**
     * Callback invoked from dispatchDraw on each frame while the meter level is at or above the
     * threshold percent.
     */
    public interface SoundLevel {
        void LevelOverflow(boolean notify);
    }

    /**
     * mValue is the threshold line's y pixel measured from the top; mValuePercentage is the
     * threshold percent compared with the meter reading.
     */
    private int mWidth, mHeight, mValuePercentage, mValue;

    private AudioMeter mAudioMeter = null;
    private SoundLevel mSoundLevel = null;

    public AudioMeterView(Context context) {
        this(context, null);
    }

    public AudioMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initMemberVariables();
    }

    /**
     * Colors are read from AppShared.gResources, so it must be set before the first view is built;
     * any exception is printed and the remaining paints stay null.
     */
    private void initMemberVariables() {
        try {
            if (PaintLineWhite == null) {
                PaintLineWhite = new Paint();
                PaintLineWhite.setAntiAlias(true);
                PaintLineWhite.setStrokeWidth(4);
                PaintLineWhite.setStyle(Paint.Style.STROKE);
                PaintLineWhite.setColor(AppShared.gResources.getColor(R.color.bwff_60));
            }
            if (PaintLevelBox == null) {
                PaintLevelBox = new Paint();
                PaintLevelBox.setAntiAlias(true);
                PaintLevelBox.setStyle(Paint.Style.FILL);
                PaintLevelBox.setColor(AppShared.gResources.getColor(R.color.blue2D_60));
            }
            if (PaintMeterRed == null) {
                PaintMeterRed = new Paint();
                PaintMeterRed.setAntiAlias(true);
                PaintMeterRed.setStyle(Paint.Style.FILL_AND_STROKE);
                PaintMeterRed.setColor(AppShared.gResources.getColor(R.color.redDD));
            }
            if (PaintLineLight == null) {
                PaintLineLight = new Paint();
                PaintLineLight.setAntiAlias(true);
                PaintLineLight.setStrokeWidth(1);
                PaintLineLight.setStyle(Paint.Style.STROKE);
                PaintLineLight.setColor(AppShared.gResources.getColor(R.color.bwff_10));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void InitLayout(int w, int h, int percent, SoundLevel soundLevel) {
        mWidth = w;
        mHeight = h;
        mValuePercentage = percent;

        // The integer arithmetic runs first: h=200 and percent=30 give 6000/100 = 60, so the line
        // sits 60 px from the top and the box below it spans 60..200.
        mValue = Math.round(h * percent / 100);
 
        requestLayout();

        // start the AudioMeter
        mAudioMeter = new AudioMeter();
        mAudioMeter.start();
        
        mSoundLevel = soundLevel;
    }

    /**
     * Stops the meter but keeps the instance, so StartAudioMeterForDetection can restart the same
     * object.
     */
    public void StopAudioMeterForVideoRecording() {
        try {
            if (mAudioMeter != null) {
                mAudioMeter.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike the stop method, this also drops the meter reference. dispatchDraw then returns
     * before drawing the meter, and the next start creates a fresh AudioMeter.
     */
    public void ClearAudioMeter() {
        try {
            if (mAudioMeter != null) {
                mAudioMeter.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (mAudioMeter != null) {
                mAudioMeter = null;
            }
        }
    }

    public void StartAudioMeterForDetection() {
        try {
            if (mAudioMeter == null) {
                mAudioMeter = new AudioMeter();
            }
            mAudioMeter.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (mWidth == 0 || mHeight == 0) {
            setMeasuredDimension(widthSize, heightSize);
        } else {
            setMeasuredDimension(widthSize, heightSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            // Requesting another draw from inside onDraw keeps the view repainting, which
            // refreshes the meter and repeats the threshold check.
            this.invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // In the layout editor no meter runs, so only the default dispatch happens.
            if (getRootView().isInEditMode()) {
                super.dispatchDraw(canvas);
                return;
            }

            canvas.drawColor(Color.TRANSPARENT);

            if (mAudioMeter == null) return;
            int v = mAudioMeter.CurrentAudioLevelPercent();
            // Example: mHeight=200 and v=40 give y2=80, so the red bar fills y 120..200 from the
            // bottom up.
            float y2 = Math.round(mHeight * v / 100);
            canvas.drawRect(0, mHeight - y2, mWidth, mHeight, PaintMeterRed);

            canvas.drawRect(0, mValue, mWidth, mHeight, PaintLevelBox);
            // mHeight/8 truncates: 200 gives 25, which draws seven lines at y 175, 150, ..., 25,
            // each inset 4 px at both ends.
            int seg = Math.round(mHeight / 8);
            for (int i = 1; i < 8; i++) {
                int j = i * seg;
                canvas.drawLine(4, mHeight - j, mWidth - 4, mHeight - j, PaintLineLight);
            }

            canvas.drawLine(0, mValue, mWidth, mValue, PaintLineWhite);
            canvas.drawRect(0, 0, mWidth, mHeight, PaintLineWhite);
            
            // This fires on every frame the level stays at or above the threshold, not once per
            // crossing.
            if (mSoundLevel != null && v >= mValuePercentage ) {
                mSoundLevel.LevelOverflow(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                // Only lift-off sets the threshold, and y is clamped into 0..mHeight. Example:
                // mHeight=200 and y=50 give mValue 50 and mValuePercentage 100 - 25 = 75.
                y = Math.max(0, Math.min(y, mHeight));
                mValue = y;
                mValuePercentage = Math.abs(100 - (y * 100 / mHeight));
                break;
        }
        // Returning true for every action keeps the gesture's later events, including ACTION_UP,
        // coming to this view.
        return true;
    }
}
