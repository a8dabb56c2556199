/*
 * Shows a rectangle over this view's children that the user can move and resize, and keeps it in
 * AppShared.DetectionArea, which other code shares. onMeasure records the view size and calls
 * InitDetectionArea, which turns an all-ones rectangle into a centred default and sizes the two
 * detection pixel buffers from the rectangle and gDetectionBitmapRatio. A touch moves the box, or
 * resizes it from the bottom-right handle. On release the box is clamped to the view, both buffers
 * are reallocated and the edges are saved under pref_detection_area_key. Paints, path, size and
 * drag state are static, so every instance shares them.
 */
package com.velleren.cameratrigger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class AreaDetectorView extends LinearLayout
{
	// ----------------------------------------------------------------------------------------------------
	// global member variables
	// ----------------------------------------------------------------------------------------------------
	public static int Width;
	/**
	 * Set by onMeasure, together with Width, to the measured size. onTouchEvent uses both as the
	 * bounds that a moved box must stay inside and that the released box is clamped to.
	 */
	public static int Height;

	/**
	 * The paints, path and scratch rect are static and built only once, by InitMemberVariables.
	 * Colour changes made during a drag therefore affect every instance.
	 */
	private static Paint BoxPaint = null;
	private static Paint TextPaint = null;
	private static Paint ArrowPaint = null;
	private static Path mPath = null;
	private static Rect mRect = null;
	/**
	 * lastX and lastY hold the touch point at which the box was last changed. Each move adds only
	 * the delta since that point, so they are updated only when a change is applied.
	 */
	private static int lastX;
	private static int lastY = 0;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP. They decide whether ACTION_MOVE moves the box,
	 * resizes it, or does nothing.
	 */
	private static boolean mBoxTouched = false;
	private static boolean mArrowTouched = false;
	/**
	 * Side length in pixels of the resize handle. It stays 0 in the layout editor.
	 */
	private static int ArrowWidth = 0;
	private static Paint BoxPaint2 = null;

	// ----------------------------------------------------------------------------------------------------
	// constructor
	// ----------------------------------------------------------------------------------------------------
	public AreaDetectorView(Context context)
	{
		// Passes a null attribute set, so both construction paths share the same setup.
		this(context, null);
	}
	
	public AreaDetectorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The layout editor has no UtilGeneralHelper context to use here, so ArrowWidth stays 0
		// there.
		if(!getRootView().isInEditMode())
		{
			ArrowWidth = UtilGeneralHelper.GetDisplayPixel(context, 30);
		}

		// Must run before any drawing or touch handling, because dispatchDraw and onTouchEvent use
		// the paints and path without null checks.
		InitMemberVariables();
		// LinearLayout, as a ViewGroup, skips its own drawing by default. Clearing that flag lets
		// onDraw run.
		setWillNotDraw(false);
	}

	// ----------------------------------------------------------------------------------------------------
	// Method: initializing, called in AreaDetectorView constructor
	// ----------------------------------------------------------------------------------------------------
	public static void InitMemberVariables()
	{
		// Each paint is created only if it is null, so later constructions keep the existing
		// static paints and any colour they currently have.
		if(BoxPaint == null)
		{
			BoxPaint = new Paint();
			BoxPaint.setAntiAlias(true);
			BoxPaint.setStrokeWidth(2f);
			BoxPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			BoxPaint.setColor(AppShared.gResources.getColor(R.color.bwff_60));
		}

		if(ArrowPaint == null)
		{
			ArrowPaint = new Paint();
			ArrowPaint.setAntiAlias(true);
			ArrowPaint.setColor(AppShared.gResources.getColor(R.color.redDD));
			ArrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		}

		if(TextPaint == null)
		{
			TextPaint = new Paint();
			TextPaint.setColor(Color.WHITE);
			TextPaint.setTextSize(16f);
			TextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		}

		if(mPath == null)
		{
			mPath = new Path();
		}
		else
		{
			// An existing path is emptied so that no leftover segments are drawn again.
			mPath.reset();
		}
		
		if(mRect == null)
		{
			mRect = new Rect();
		}

		if(BoxPaint2 == null)
		{
			BoxPaint2 = new Paint();
			BoxPaint2.setAntiAlias(true);
			BoxPaint2.setStrokeWidth(2f);
			BoxPaint2.setStyle(Paint.Style.STROKE);
			BoxPaint2.setColor(AppShared.gResources.getColor(R.color.bwff_9e));
		}

	}
	
	// ----------------------------------------------------------------------------------------------------
	// Method: InitDetectionArea()
	// ----------------------------------------------------------------------------------------------------
	public static void InitDetectionArea()
	{
		// Any exception, for example when AppShared.DetectionArea is still null, is printed and
		// leaves the rectangle and buffers unchanged.
		try
		{
			// "AppShared.DetectionArea" is the rectangle value of the detection area, this value is saved in the preference key "pref_detection_area_key"
			int width = AppShared.DetectionArea.width();
			int height = AppShared.DetectionArea.height();
			int left = AppShared.DetectionArea.left;
			int top = AppShared.DetectionArea.top;

			// An area whose four edges all equal 1 is replaced by a default box. Any other stored
			// rectangle keeps its position and size.
			if((AppShared.DetectionArea.left == 1) && (AppShared.DetectionArea.top == 1) && (AppShared.DetectionArea.right == 1) && (AppShared.DetectionArea.bottom == 1))
			{
				//--------------------------
				// use the default size: 1/4 of view width and 1/3 of view height, saved to the shared variable AppShared.DetectorWidth and AppShared.DetectorHeight
				//--------------------------
				int newWidth = AppShared.DisplayWidth / 4;
				int newHeight = AppShared.DisplayHeight / 3;
				// The default box is a quarter of the view width and a third of its height. For an
				// 800x480 view this gives 200x160.
				width = AreaDetectorView.Width / 4;
				height = AreaDetectorView.Height / 3;

				//--------------------------
				// set global detector width and height
				//--------------------------
				AppShared.DetectorWidth = width;
				AppShared.DetectorHeight = height;

				//--------------------------
				// center the box in the view
				//--------------------------
				left = (AppShared.DisplayWidth / 2) - (width / 2);
				top = (AppShared.DisplayHeight / 2) - (height / 2);
				// Centres the box in the view. With 800x480 this gives left 400-100=300 and top
				// 240-80=160, so the rectangle is (300,160,500,320).
				left = (AreaDetectorView.Width / 2) - (width / 2);
				top = (AreaDetectorView.Height / 2) - (height / 2);
			}
			
			// The rectangle is rebuilt even when it was not the default. Because onMeasure calls
			// this method on every measure pass, both buffers are reallocated each time.
			AppShared.DetectionArea = new Rect(left, top, left + width, top + height);
			// Each buffer holds the scaled width times the scaled height, with each factor
			// truncated separately. For a 200x160 box and a ratio of 0.5, that is 100*80 = 8000
			// ints.
			AppShared.gDetectionBitmapInt = new int[(int)(AppShared.DetectionArea.width() * AppShared.gDetectionBitmapRatio) * (int)(AppShared.DetectionArea.height() * AppShared.gDetectionBitmapRatio)];
			AppShared.gDetectionBitmapIntPrev = new int[(int)(AppShared.DetectionArea.width() * AppShared.gDetectionBitmapRatio) * (int)(AppShared.DetectionArea.height() * AppShared.gDetectionBitmapRatio)];

		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	// ----------------------------------------------------------------------------------------------------
	// Method: setDetectionArea()
	// ----------------------------------------------------------------------------------------------------
	public static void SetDetectionArea(int left, int top, int width, int height)
	{
		try
		{
			// Only the rectangle is replaced. The detection buffers keep the size they already
			// had.
			AppShared.DetectionArea = new Rect(left, top, left + width, top + height);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// Method: DrawAreaBox()
	// ----------------------------------------------------------------------------------------------------
	private void DrawAreaBox(Canvas canvas)
	{
		try
		{
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// Method: dispatchDraw()
	// ----------------------------------------------------------------------------------------------------
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		try
		{
			// In the layout editor only the children are drawn, because the static paints and the
			// shared rectangle may not be set up there.
			if(getRootView().isInEditMode())
			{
				super.dispatchDraw(canvas);
			}
			else
			{
				canvas.drawColor(Color.TRANSPARENT);

				mPath.reset();

				// draw detection area box, using rectangle "AppShared.DetectionArea"
				canvas.drawRect(AppShared.DetectionArea, BoxPaint);

				// resize handle triangle at the bottom right corner
				mPath.moveTo(AppShared.DetectionArea.right - ArrowWidth, AppShared.DetectionArea.bottom);
				mPath.lineTo(AppShared.DetectionArea.right, AppShared.DetectionArea.bottom - ArrowWidth);
				mPath.lineTo(AppShared.DetectionArea.right, AppShared.DetectionArea.bottom);

				mPath.lineTo(AppShared.DetectionArea.right - ArrowWidth, AppShared.DetectionArea.bottom);
				mPath.close();

				canvas.drawPath(mPath, ArrowPaint);
				mPath.reset();

				TextPaint.setTextSize(16f);
				TextPaint.setColor(getResources().getColor(R.color.bwff));
				// Only the first character is measured. Its height places the baseline so the text
				// sits just inside the top-left corner of the box.
				TextPaint.getTextBounds(getResources().getString(R.string.str_detectarea), 0, 1, mRect);
				canvas.drawText(getResources().getString(R.string.str_detectarea), AppShared.DetectionArea.left + 4, AppShared.DetectionArea.top + 4 + mRect.height(), TextPaint);
		    	int textHeight = mRect.height();

				TextPaint.setStrokeWidth(1.2f);
				TextPaint.setTextSize(18f);
				TextPaint.setColor(getResources().getColor(R.color.redD_9e));
				TextPaint.getTextBounds(getResources().getString(R.string.str_dragandmove), 0, 1, mRect);
				// The second and third lines are pushed down by multiples of the first-character
				// height plus fixed gaps, so the three labels stack without overlapping.
				canvas.drawText(getResources().getString(R.string.str_dragandmove), AppShared.DetectionArea.left + 4, AppShared.DetectionArea.top + 20 + mRect.height() * 2, TextPaint);
				TextPaint.getTextBounds(getResources().getString(R.string.str_scalearea), 0, 1, mRect);
				canvas.drawText(getResources().getString(R.string.str_scalearea), AppShared.DetectionArea.left + 4, AppShared.DetectionArea.top + 36 + mRect.height() * 3, TextPaint);

				// Children are drawn last, so they appear on top of the box, the handle and the
				// text.
				super.dispatchDraw(canvas);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// Method: onDraw
	// ----------------------------------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			super.onDraw(canvas);

			// Asks for another draw after every draw, so the view keeps redrawing as long as it is
			// shown.
			invalidate();

		} catch(Exception e) {
			e.printStackTrace();

		} finally {
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// Methd: onTouchEvent()
	// ----------------------------------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean retValue = false;

		{
			// Every touch event is consumed, including those outside the box, so views underneath
			// this one do not receive them.
			retValue = true;

			int X = (int) event.getX();
			int Y = (int) event.getY();

			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// The handle is checked only when the touch lands inside the box, so a touch
					// outside the box does nothing until it is released.
					mBoxTouched = TouchedInBoxArea(X, Y);
					if(mBoxTouched)
					{
						lastX = X;
						lastY = Y;
						BoxPaint.setStyle(Paint.Style.FILL_AND_STROKE);
						BoxPaint.setColor(AppShared.gResources.getColor(R.color.redD_9e));

						mArrowTouched = TouchedInArrow(X, Y);
						if(mArrowTouched)
						{
							ArrowPaint.setColor(AppShared.gResources.getColor(R.color.bwff_9e));
						}
					}

					break;

				case MotionEvent.ACTION_MOVE:

					if(mBoxTouched)
					{
						int newX = X - lastX;
						int newY = Y - lastY;

						// A resize skips the bounds check. A move is applied only if the whole box
						// would still lie within 0..Width and 0..Height, otherwise that step is
						// ignored.
						if((mArrowTouched) || ((AppShared.DetectionArea.left + newX >= 0) && (AppShared.DetectionArea.right + newX <= Width) && (AppShared.DetectionArea.top + newY >= 0) && (AppShared.DetectionArea.bottom + newY <= Height)))
						{
							if(mArrowTouched)
							{
								// move bottom and right delimitating points
								if((AppShared.DetectionArea.width() + newX >= ArrowWidth * 2) && (AppShared.DetectionArea.height() + newY >= ArrowWidth * 2))
								{
									AppShared.DetectionArea.right += newX;
									AppShared.DetectionArea.bottom += newY;
									
									lastX = X;
									lastY = Y;
								}
							}
							else
							{
								// move all delimitating points together
								AppShared.DetectionArea.left += newX;
								AppShared.DetectionArea.right += newX;
								AppShared.DetectionArea.top += newY;
								AppShared.DetectionArea.bottom += newY;
	
								lastX = X;
								lastY = Y;
							}
						}
					}
					break;

				case MotionEvent.ACTION_UP:

					// reset all touched flags and colors
					mBoxTouched = false;
					mArrowTouched = false;
					BoxPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					BoxPaint.setColor(AppShared.gResources.getColor(R.color.bwff_60));
	
					ArrowPaint.setColor(AppShared.gResources.getColor(R.color.redDD));

					// The clamps correct resizes that went past the view edges. Moves were already
					// kept inside by the check during ACTION_MOVE.
					if(AppShared.DetectionArea.left < 0)
					{
						AppShared.DetectionArea.left = 0;
					}
					if(AppShared.DetectionArea.right > Width)
					{
						AppShared.DetectionArea.right = Width;
					}
					if(AppShared.DetectionArea.top < 0)
					{
						AppShared.DetectionArea.top = 0;
					}
					if(AppShared.DetectionArea.bottom > Height)
					{
						AppShared.DetectionArea.bottom = Height;
					}

					// The buffers are resized to the final rectangle with the same formula as in
					// InitDetectionArea.
					AppShared.gDetectionBitmapInt = new int[(int)(AppShared.DetectionArea.width() * AppShared.gDetectionBitmapRatio) * (int)(AppShared.DetectionArea.height() * AppShared.gDetectionBitmapRatio)];
					AppShared.gDetectionBitmapIntPrev = new int[(int)(AppShared.DetectionArea.width() * AppShared.gDetectionBitmapRatio) * (int)(AppShared.DetectionArea.height() * AppShared.gDetectionBitmapRatio)];
					
					// The edges are saved as "left,top,right,bottom". For the default 800x480 box
					// this is "300,160,500,320".
					String areaRect = String.valueOf(AppShared.DetectionArea.left) + "," + String.valueOf(AppShared.DetectionArea.top) + "," + String.valueOf(AppShared.DetectionArea.right) + "," + String.valueOf(AppShared.DetectionArea.bottom);
					UtilGeneralHelper.SavePreferenceSetting(AppShared.gContext, "pref_detection_area_key", areaRect);

					break;
			}

			// Redraws after every event so the colours and position reflect the new state.
			this.invalidate();
		}

		return retValue;
	}

	// ----------------------------------------------------------------------------------------------------
	// Method: TouchedInBoxArea()
	// ----------------------------------------------------------------------------------------------------
	private boolean TouchedInBoxArea(int x, int y)
	{
		boolean retValue = false;

		try
		{
			// The comparisons are strict, so a touch exactly on an edge counts as outside the box.
			if((x > AppShared.DetectionArea.left) && (x < AppShared.DetectionArea.right) && (y > AppShared.DetectionArea.top) && (y < AppShared.DetectionArea.bottom))
			{
				retValue = true;
			}

		} catch(Exception e) {
			e.printStackTrace();
		}

		return retValue;
	}

	// ----------------------------------------------------------------------------------------------------
	// Method: TouchedInArrow()
	// ----------------------------------------------------------------------------------------------------
	private boolean TouchedInArrow(int x, int y)
	{
		boolean retValue = false;

		try
		{
			// The hit area is the whole ArrowWidth square at the bottom-right corner, which is
			// larger than the triangle drawn there.
			if((x > AppShared.DetectionArea.right - ArrowWidth) && (x < AppShared.DetectionArea.right) && (y > AppShared.DetectionArea.bottom - ArrowWidth) && (y < AppShared.DetectionArea.bottom))
			{
				retValue = true;
			}

		} catch(Exception e) {
			e.printStackTrace();
		}

		return retValue;
	}
	
	// ----------------------------------------------------------------------------------------------------
	// Method: onMeasure()
	//
	// The view takes the full size given by its parent
	// ----------------------------------------------------------------------------------------------------
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Uses the full sizes from the parent's measure specs as given, whatever their mode.
		setMeasuredDimension(width, height);
		Width = width;
		Height = height;
		
		// Runs on every measure pass, so the default box is laid out from the size just recorded.
		InitDetectionArea();
	};

	// ----------------------------------------------------------------------------------------------------
	// Method: onFinishInflate()
	// ----------------------------------------------------------------------------------------------------
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
	}

	// ----------------------------------------------------------------------------------------------------
	// Method: onLayout()
	// ----------------------------------------------------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Each child receives the same bounds this view was given.
		final int count = getChildCount();
		for(int i = 0 ; i < count; i++)
		{
			final View child = getChildAt(i);
			child.layout(l, t, r, b);
		}

		if(changed && r == Width && b != Height)
		{
		}
	}
}
