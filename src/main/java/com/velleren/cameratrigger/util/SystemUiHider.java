package com.velleren.cameratrigger.util;

import android.app.Activity;
import android.view.View;

/**
 * Hides the status and navigation bars of one activity; the system shows them again on the
 * next touch.
 */
public class SystemUiHider {
    private Activity mActivity;

    public SystemUiHider(Activity activity) {
        mActivity = activity;
    }

    public void hide() {
        mActivity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
