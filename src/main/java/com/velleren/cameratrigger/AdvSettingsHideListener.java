/*
 * Hides the advanced-settings layout, held statically on AppMain, by setting it to GONE when the
 * animation it listens to ends; start, cancel and repeat events do nothing.
 */
package com.velleren.cameratrigger;

import android.animation.Animator;
import android.view.View;

class AdvSettingsHideListener implements Animator.AnimatorListener {
    final AppMain appMain;
    AdvSettingsHideListener(AppMain mainActivity) {
        appMain = mainActivity;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        AppMain.layoutAdvSettings.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
