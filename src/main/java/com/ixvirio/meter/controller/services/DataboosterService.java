/*
 * Runs a sticky service that, on a single-threaded scheduler, repeatedly checks the data plan and
 * enqueues traffic-stats collection. onCreate builds the notification manager, collector and
 * executor and starts the 10-minute background schedule. RESUME and PAUSE intents switch to the
 * 15-second or 10-minute schedule by replacing the executor. A DUMP_TRAFFIC_STATS intent, as sent
 * by the connectivity receiver, enqueues one collection for a given network type. Each tick
 * recalculates usage, then posts or cancels data-plan notifications and records in preferences
 * that it notified.
 */
package com.ixvirio.meter.controller.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.ixvirio.meter.R;
import com.ixvirio.meter.controller.DBLogger;
import com.ixvirio.meter.controller.db.PreferencesResolver;
import com.ixvirio.meter.controller.models.DataFormatter;
import com.ixvirio.meter.controller.models.DataPlanChecker;
import com.ixvirio.meter.controller.models.DataUsageCalculator;
import com.ixvirio.meter.controller.models.DataUsageCalculator.CalculationPlan;
import com.ixvirio.meter.controller.models.TrafficStatsCollector;
import com.ixvirio.meter.controller.models.TrafficStatsCollector.NetworkType;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DataboosterService extends Service {

	private static final DBLogger L = DBLogger.getLogger(DataboosterService.class.getSimpleName());

	/** Foreground collecting interval in millis */
	private static final long FOREGROUND_COLLECTING_INTERVAL_MS = 15 * 1000;
	/** Background collecting interval in millis */
	private static final long BACKGROUND_COLLECTING_INTERVAL_MS = 10 * 60 * 1000;

	public static final String ACTION_DUMP_TRAFFIC_STATS = "com.ixvirio.meter.action.DUMP_TRAFFIC_STATS";
	public static final String EXTRA_NETWORK_TYPE = "com.ixvirio.meter.extra.networkType";

	public static final String ACTION_APPLICATION_PAUSE = "com.ixvirio.meter.action.PAUSE";
	public static final String ACTION_APPLICATION_RESUME = "com.ixvirio.meter.action.RESUME";

	private ScheduledExecutorService scheduledExecutor;

	private NotificationManager notificationManager;

	private TrafficStatsCollector trafficStatsCollector;

	private DataPlanChecker dataPlanChecker;

	/**
	 * Shared by both schedules; each tick checks the plan before queueing collection, so
	 * notifications reflect usage recalculated just before.
	 */
	private Runnable collectRunnable = new Runnable() {

		@Override
		public void run() {

			checkDataPlan();

			trafficStatsCollector.enqueueStatsCollecting();

		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A sticky service can be restarted with a null intent; that case matches no action below
		// and only returns START_STICKY.
		String action = intent == null ? null : intent.getAction();

		L.d("DataboosterService started with Intent Action = " + action);

		if (ACTION_DUMP_TRAFFIC_STATS.equals(action)) {

			// The extra is used only when it really is a NetworkType; anything else, or a missing
			// extra, is passed on as null.
			NetworkType nt = intent.getSerializableExtra(EXTRA_NETWORK_TYPE) instanceof NetworkType ? (NetworkType) intent.getSerializableExtra(EXTRA_NETWORK_TYPE) : null;
			trafficStatsCollector.enqueueStatsCollectingForNetworkType(nt);

		} else if (ACTION_APPLICATION_RESUME.equals(action)) {

			startForegroundCollecting();

		} else if (ACTION_APPLICATION_PAUSE.equals(action)) {

			startBackgroundCollecting();
		}

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		// shutdownNow interrupts a tick in progress and drops any pending runs.
		scheduledExecutor.shutdownNow();

		super.onDestroy();
	}

	/**
	 * Each field is created only while still null; the executor must exist before
	 * startBackgroundCollecting, which calls shutdownNow on it first.
	 */
	private void init() {

		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (trafficStatsCollector == null) {
			trafficStatsCollector = new TrafficStatsCollector(getApplicationContext());
		}
		if (scheduledExecutor == null) {
			scheduledExecutor = Executors.newScheduledThreadPool(1);
		}

		startBackgroundCollecting();
	}

	private void checkDataPlan() {

		if (dataPlanChecker == null) {
			dataPlanChecker = new DataPlanChecker();
		}

		dataPlanChecker = new DataPlanChecker();
		DataUsageCalculator calc = DataUsageCalculator.getInstance();
		// Refreshes the shared calculator's totals from the content resolver so the checker and
		// the notification texts below read current numbers.
		calc.recalculate(getContentResolver(), CalculationPlan.TOTALS_AND_DATA, -1);
		dataPlanChecker.checkDataPlan(getApplicationContext(), calc);

		Resources res = getResources();

		// The end-of-billing-cycle notice takes precedence: when it fires, the almost-used and
		// almost-expired checks are skipped for this tick.
		if (dataPlanChecker.isEndOfBillingCycle()) {

			String notificationTitle = res.getString(R.string.NotificationDataPlanCycleEnd);
			String notificationText = String.format(res.getString(R.string.NotificationDataPlanSaved), DataFormatter.getHumanReadableTrafficUsage(calc.getTotalWifiBytes()));

			createDataPlanNotification(NotificationDataPlan.END_OF_BILLING_CYCLE, notificationTitle, notificationText, calc);
			PreferencesResolver.putBoolean(getContentResolver(), "com.ixvirio.meter.pref.dataplanendnotified", true);

		} else {

			if (dataPlanChecker.isMostDataUsed()) {

				String notificationTitle = getResources().getString(R.string.NotificationDataPlanTitle);
				String notificationText;
				// Zero or negative bytes left gives the fixed used-up text; a positive amount, for
				// example 50 MB, fills the chosen template with its human-readable form.
				if (dataPlanChecker.getBytesLeft() <= 0) {
					notificationText = res.getString(R.string.NotificationDataPlanUsed);
				} else {

					String tmpl;
					// Only the exact type string dataPlanTypeAsYouGo picks the pay-as-you-go
					// template; every other type gets the monthly one.
					if (dataPlanChecker.getDataPlanType().equals("dataPlanTypeAsYouGo")) {

						tmpl = res.getString(R.string.NotificationDataPlanPAYGAlmostUsedTmpl);

					} else {

						tmpl = res.getString(R.string.NotificationDataPlanMonthlyAlmostUsedTmpl);
					}

					notificationText = String.format(tmpl, DataFormatter.getHumanReadableTrafficUsage(dataPlanChecker.getBytesLeft()));
				}
				createDataPlanNotification(NotificationDataPlan.ALMOST_USED, notificationTitle, notificationText, calc);
				PreferencesResolver.putLong(getContentResolver(), "com.ixvirio.meter.pref.dataplanalmostusednotifiedat", System.currentTimeMillis());

			} else {

				// Only the ALMOST_USED notification is cancelled when usage drops back; the expiry
				// and cycle-end notices stay.
				cancelDataPlanNotification();
			}

			// Checked independently of the almost-used branch, so both notifications can be shown
			// in the same tick.
			if (dataPlanChecker.isDataAlmostExpired()) {

				String notificationTitle = res.getString(R.string.NotificationDataPlanTitle);
				String notificationText = String.format(res.getString(R.string.NotificationDataPlanAlmostExpiredTmpl), 1);

				createDataPlanNotification(NotificationDataPlan.ALMOST_EXPIRED, notificationTitle, notificationText, calc);
				PreferencesResolver.putBoolean(getContentResolver(), "com.ixvirio.meter.pref.dataplanalmostexpirednotified", true);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void createDataPlanNotification(NotificationDataPlan notificationId, String contentTitle, String contentText, DataUsageCalculator calc) {

		Intent intent = new Intent();
		// Every notification shares request code 0 and an empty intent; FLAG_UPDATE_CURRENT reuses
		// the existing pending intent, and FLAG_ONE_SHOT lets it fire once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification;

		// API 16 brings Notification.Builder.build and BigTextStyle; older devices get a
		// hand-built notification with a custom RemoteViews layout.
		if (Build.VERSION.SDK_INT >= 16) {

			Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.status_alert).setWhen(0).setContentTitle(contentTitle)
					.setContentText(contentText).setContentIntent(pendingIntent).setStyle(new Notification.BigTextStyle().bigText(contentText));

			notification = builder.build();

		} else {

			notification = new Notification();
			notification.icon = R.drawable.status_alert;
			notification.when = 0;
			notification.setLatestEventInfo(this, contentTitle, contentText, pendingIntent);

			RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification);
			notification.contentView = rv;
			notification.contentView.setTextViewText(R.id.notification_title, contentTitle);
			notification.contentView.setTextViewText(R.id.notification_text, contentText);
			notification.contentView.setImageViewResource(R.id.notification_icon, R.drawable.status_alert);
		}

		// Assignment replaces any flags set before, leaving only auto-cancel so a tap dismisses
		// it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Each kind has its own id, so the three notices can coexist, while reposting a kind
		// replaces its earlier notice.
		notificationManager.notify(notificationId.id(), notification);
	}

	private void cancelDataPlanNotification() {

		if (notificationManager != null) {

			notificationManager.cancel(NotificationDataPlan.ALMOST_USED.id());
		}
	}

	private void startForegroundCollecting() {
		// The schedule is changed by discarding the old executor and making a new one; initial
		// delay 0 runs a tick immediately, then every 15 seconds.
		scheduledExecutor.shutdownNow();
		scheduledExecutor = Executors.newScheduledThreadPool(1);
		scheduledExecutor.scheduleAtFixedRate(collectRunnable, 0, FOREGROUND_COLLECTING_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	private void startBackgroundCollecting() {
		// Same swap as for the foreground schedule, but ticks come every 10 minutes, starting at
		// once.
		scheduledExecutor.shutdownNow();
		scheduledExecutor = Executors.newScheduledThreadPool(1);
		scheduledExecutor.scheduleAtFixedRate(collectRunnable, 0, BACKGROUND_COLLECTING_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Binds each data-plan notification kind to a fixed notification id, 1001 to 1003.
	 */
	public enum NotificationDataPlan {
		ALMOST_USED(1001), ALMOST_EXPIRED(1002), END_OF_BILLING_CYCLE(1003);

		public int id() {
			return id;
		}

		private final int id;

		NotificationDataPlan(int id) {
			this.id = id;
		}
	}
}
