// Stand-in for the Wear support library's android.support.wearable.view.DismissOverlayView: the app only
// declares one, so this is a plain frame.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DismissOverlayView extends FrameLayout {
    public DismissOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
