/*
 * Drives the app once under Robolectric: start() takes the application, launch() resolves and
 * builds the launcher activity, and the activity that launcher started, if any, is built next with
 * the same intent. show() and print() walk each window's view tree depth-first, printing visible
 * texts.
 */
package com.misania.tachl.tensiontamer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: the manifest's application and launcher
 * activity, then the screen that the launcher opens next. Prints each screen and its visible
 * texts. Run: mvn -q test -Dtest=Start
 */
@RunWith(HostClockRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		Activity launcher = launch(app);
		// Takes the first intent the launcher started; null when it started none.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		if (next != null)
			show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
	}

	/** Builds the activity that answers MAIN/LAUNCHER, as a launcher finds it, and shows it. */
	static Activity launch(Application app) throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Uses only the first match; an app without a launcher activity makes get(0) throw.
		String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
		// Runs tasks posted during setup, so a screen the launcher opens from a posted task is
		// started before start() reads it.
		shadowOf(Looper.getMainLooper()).idle();
		show(activity);
		return activity;
	}

	static void show(Activity activity) {
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// isShown also checks ancestors, so a hidden view's whole subtree is skipped.
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// Empty text falls back to the hint in brackets; a null hint prints as "[null]".
			String text = tv.getText().length() > 0 ? tv.getText().toString() : "[" + tv.getHint() + "]";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + text.trim());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
