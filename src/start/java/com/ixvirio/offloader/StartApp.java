/*
 * Drives the app's start in Robolectric, one screen per round: each activity is built from the
 * intent the previous screen started, the main looper is idled, the services started so far are
 * run, and then the screen's visible text is printed and its picture is saved with any dialogs it
 * newly showed drawn on top. The rounds end when no activity was started. The map of service
 * controllers lasts across rounds, so a service is created once and is only started again by later
 * intents.
 */
package com.ixvirio.offloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start of the app with Robolectric as the device: launches the manifest's launcher activity,
 * follows each activity started after it, prints what each screen shows and saves it as
 * target/screens/N-Name.png. The device has a SIM of the carrier the app is made for and runs the
 * services the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by the resolved service class name. A second intent for the same class reuses the
	 * controller that was already created.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	@Test
	public void start() throws Exception {
		// Set before the first activity is built, so code that reads the SIM operator while
		// starting sees this value.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("310260");
		File dir = new File("target/screens");
		dir.mkdirs();
		// Removes the pictures of an earlier run, so the folder holds only this run's numbered
		// files.
		for (File old : dir.listFiles())
			old.delete();
		Intent next = launcher();
		for (int n = 1; next != null; n++) {
			String name = next.getComponent().getClassName();
			System.out.println("\n== " + n + ". " + name);
			// Counted before the activity is built. The subList below then covers only the dialogs
			// this screen showed: with 2 shown before and 3 after, subList(2, 3) yields just the
			// new one.
			int dialogs = ShadowDialog.getShownDialogs().size();
			Activity a = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
			// Runs the work posted during setup, such as startService calls or shown dialogs,
			// before the screen is read.
			shadowOf(Looper.getMainLooper()).idle();
			runServices();
			System.out.println("title: " + a.getTitle());
			View decor = a.getWindow().getDecorView();
			print(decor);
			// The activity fills the display height exactly. Dialogs below use AT_MOST, so they
			// keep their own height, capped at the display height.
			Bitmap shot = draw(decor, MeasureSpec.EXACTLY);
			for (Dialog d : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
				if (!d.isShowing())
					continue;
				System.out.println("dialog:");
				print(d.getWindow().getDecorView());
				Bitmap b = draw(d.getWindow().getDecorView(), MeasureSpec.AT_MOST);
				Canvas canvas = new Canvas(shot);
				canvas.drawColor(0x99000000); // the dim behind a dialog
				// The dialog is placed at the left edge and centred vertically: on a 1920 px shot,
				// a 600 px dialog starts at (1920 - 600) / 2 = 660.
				canvas.drawBitmap(b, 0, (shot.getHeight() - b.getHeight()) / 2f, null);
			}
			// The file name is the round number and the last segment of the class name, so a class
			// ending in ".Foo" seen in round 3 is saved as 3-Foo.png.
			File png = new File(dir, n + "-" + name.substring(name.lastIndexOf('.') + 1) + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png + (a.isFinishing() ? " (the activity finished)" : ""));
			// Takes one intent from the queue of started activities. Any others stay queued and
			// become later rounds. Null ends the loop.
			next = shadowOf(app).getNextStartedActivity();
		}
		System.out.println("\nNo further activity was started.");
	}

	/** The manifest's first launcher activity (Robolectric's getLaunchIntentForPackage sorts them by name). */
	private Intent launcher() throws Exception {
		PackageManager pm = app.getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = pm.queryIntentActivities(main, 0);
		// Walks the activities in manifest order and returns the first one that also answers
		// MAIN/LAUNCHER, so the manifest order decides rather than the name order.
		for (ActivityInfo a : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
			for (ResolveInfo r : launchers)
				if (r.activityInfo.name.equals(a.name))
					return main.setClassName(app.getPackageName(), a.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Null makes start() skip every round and print only the closing line.
		return null;
	}

	/** What a device does with each service intent: creates the service once, then starts it. */
	private void runServices() {
		// Drains the queue of started services. Services started from a service's own startCommand
		// are queued in turn and handled within the same loop.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			String cls = app.getPackageManager().resolveService(i, 0).serviceInfo.name;
			System.out.println("service " + cls.substring(cls.lastIndexOf('.') + 1) + " <- " + i.getAction());
			try {
				ServiceController<? extends Service> s = services.get(cls);
				if (s == null)
					services.put(cls, s = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), i).create());
				// Each intent is delivered with flags 0 and start id 1.
				s.withIntent(i).startCommand(0, 1);
			} catch (Throwable e) {
				// A service that throws is reported, and the loop goes on with the next intent.
				System.out.println("  stopped: " + e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void print(View v) {
		// A hidden view is skipped together with its whole subtree.
		if (!v.isShown())
			return;
		// Buttons and edit fields extend TextView, so their non-empty text is printed too.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++)
				print(((ViewGroup) v).getChildAt(c));
	}

	private Bitmap draw(View v, int heightMode) {
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		// The width is always exactly the display width. Only the height mode varies between an
		// activity and a dialog.
		v.measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dm.heightPixels, heightMode));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}
}
