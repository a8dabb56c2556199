package com.velleren.cameratrigger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		System.out.println("Window saved to " + Device.savePng(app.get(), "target/AppMain.png"));
	}

	@Test
	public void watch() throws Exception {
		ActivityController<AppSplashWear> app = Robolectric.buildActivity(AppSplashWear.class, launcher(AppSplashWear.class)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		System.out.println("Window saved to " + Device.savePng(app.get(), "target/AppSplashWear.png"));
	}

	/** The intent with which Android's launcher starts an activity. */
	private static Intent launcher(Class<?> activity) {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.velleren.cameratrigger", activity.getName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
