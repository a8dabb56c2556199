/*
 * Builds its whole screen in code, with no layout resource: a vertical column holding an
 * explanatory text and a button that opens the store listing of the images-to-video app, whose
 * package name comes from a string resource.
 */
package com.velleren.cameratrigger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown when the images-to-video app is not installed: says what it does and opens its store
 * page.
 */
public class AppHelpImgToVideo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 16 dp of padding on each side, converted for the screen density; at density 2.0 this is
		// (int)(16 * 2.0 + 0.5) = 32 pixels.
		int padding = UtilGeneralHelper.GetDisplayPixel(this, 16);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		TextView text = new TextView(this);
		text.setText("Images to Video turns the pictures of a record folder into one video file, "
				+ "which is easier to watch and to share than many single pictures.\n\n"
				+ "Install it from the store, then use the images-to-video button of a record.");
		layout.addView(text);

		Button button = new Button(this);
		button.setText("Open store page");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The market: scheme needs a store app to handle it; without one startActivity
					// throws, and the catch lets the button do nothing.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
							+ getString(R.string.str_images_to_video_package_name))));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		layout.addView(button);

		setContentView(layout);
	}
}
