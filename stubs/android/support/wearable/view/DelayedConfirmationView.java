// Stand-in for the Wear support library's android.support.wearable.view.DelayedConfirmationView: an image
// that, once started, calls onTimerFinished after the total time; a tap calls onTimerSelected.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Draws no countdown ring, unlike the Wear library's view, which animates progress around the
 * image; start() only posts onTimerFinished after the total time.
 */
public class DelayedConfirmationView extends ImageView {
    private DelayedConfirmationListener mListener;
    private long mTotalTimeMs = 0;
    private final Runnable mTimerFinished = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) mListener.onTimerFinished(DelayedConfirmationView.this);
        }
    };

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onTimerSelected(DelayedConfirmationView.this);
            }
        });
    }

    public void setTotalTimeMs(long totalTimeMs) {
        mTotalTimeMs = totalTimeMs;
    }

    public void setListener(DelayedConfirmationListener listener) {
        mListener = listener;
    }

    public void start() {
        removeCallbacks(mTimerFinished);
        postDelayed(mTimerFinished, mTotalTimeMs);
    }

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }
}
