package com.velleren.cameratrigger;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of each program under Robolectric, the device's stand-in (README):
 * mvn test -Dtest=StartApp#phone  writes target/AppMain.png;
 * mvn test -Dtest=StartApp#watch  writes target/AppSplashWear.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PhoneCamera.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void phone() throws Exception {
		Device.setUp();
		ActivityController<AppMain> app = Robolectric.buildActivity(AppMain.class, launcher(AppMain.class)).setup();
		Device.createSurfaces(app.get().getWindow().getDecorView());
		// AppMain shows its drawer for 2 s; it slides shut as the display draws
		Device.show(app.get(), 3000);
		System.out.println("Window saved to " + Device.savePng(app.get(), "target/AppMain.png"));
	}

	@Test
	public void watch() throws Exception {
		ActivityController<AppSplashWear> app = Robolectric.buildActivity(AppSplashWear.class, launcher(AppSplashWear.class)).setup();
		Device.show(app.get(), 2000);
		System.out.println("Window saved to " + Device.savePng(app.get(), "target/AppSplashWear.png"));
	}

	/** The intent with which Android's launcher starts an activity. */
	private static Intent launcher(Class<?> activity) {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.velleren.cameratrigger", activity.getName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
