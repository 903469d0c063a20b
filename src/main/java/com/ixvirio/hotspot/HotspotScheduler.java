package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue of scheduled tasks, one item per task type. The service's scheduler alarm calls
 * evaluateTaskQueue, which starts every due task on its own thread and queues the task's next
 * item. The queue is kept in the "hotspotservice" preferences, so it survives a service restart.
 */
public class HotspotScheduler {
	private static final String TAG = "HotspotScheduler";

	/**
	 * Preferences key of the saved queue: a JSON array of {type, time, params}.
	 */
	private static final String SCHEDULE_PREF = "hotspot-scheduler-items";

	private final HotspotService mHotspotService;

	/**
	 * Scheduled items by task type.
	 */
	private final HashMap<String, HotspotSchedulerItem> mItems = new HashMap<String, HotspotSchedulerItem>();

	/**
	 * Items started by the last evaluation, for the diagnostic tool.
	 */
	private ArrayList<HotspotSchedulerItem> mPreviousItems = new ArrayList<HotspotSchedulerItem>();

	/**
	 * Task types now executing, with a count because a type can also be run outside the
	 * scheduler (executeWithThread) while its scheduled item runs.
	 */
	private final HashMap<String, Integer> mRunningTasks = new HashMap<String, Integer>();

	private boolean mRunning = false;
	private long mPreviousRunTime = 0;
	private long mNextRunTime = 0;

	/**
	 * Creates the scheduler and restores the queue saved by saveSchedule. Items whose type no
	 * longer names a task with a (HotspotSchedulerItem, HotspotService) constructor are dropped.
	 */
	public HotspotScheduler(HotspotService hotspotService) {
		mHotspotService = hotspotService;

		String saved = prefs().getString(SCHEDULE_PREF, null);
		if (saved != null) {
			try {
				JSONArray array = new JSONArray(saved);
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					HotspotSchedulerItem item = new HotspotSchedulerItem(o.getString("type"), o.getLong("time"));
					JSONObject params = o.optJSONObject("params");
					if (params != null) {
						Iterator<String> keys = params.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							item.mParameters.put(key, params.getString(key));
						}
					}
					if (taskConstructor(item.getType()) != null) {
						mItems.put(item.getType(), item);
						Hotspot.hotspotLog(TAG, "restored " + item.getType() + " for " + item.getScheduledTime());
					}
				}
			} catch (JSONException e) {
				Hotspot.hotspotLog(TAG, "discarding unreadable saved schedule: " + e.toString());
			}
		}
	}

	private SharedPreferences prefs() {
		return mHotspotService.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	}

	/**
	 * The (HotspotSchedulerItem, HotspotService) constructor of the task class named by type, or
	 * null if there is none.
	 */
	private static Constructor<?> taskConstructor(String type) {
		try {
			Class<?> c = Class.forName(type);
			if (!HotspotSchedulableTask.class.isAssignableFrom(c)) {
				Hotspot.hotspotLog(TAG, type + " is not a schedulable task");
				return null;
			}
			return c.getConstructor(HotspotSchedulerItem.class, HotspotService.class);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "no task for type " + type + ": " + e.toString());
			return null;
		}
	}

	/**
	 * Saves the queue. With commit set the write is finished before this returns (used when the
	 * service is destroyed); otherwise it is written in the background.
	 */
	public synchronized void saveSchedule(boolean commit) {
		JSONArray array = new JSONArray();
		try {
			for (HotspotSchedulerItem item : mItems.values()) {
				JSONObject o = new JSONObject();
				o.put("type", item.getType());
				o.put("time", item.getScheduledTime());
				o.put("params", new JSONObject(item.mParameters));
				array.put(o);
			}
		} catch (JSONException e) {
			Hotspot.hotspotLog(TAG, "saveSchedule: " + e.toString());
			return;
		}
		SharedPreferences.Editor editor = prefs().edit();
		editor.putString(SCHEDULE_PREF, array.toString());
		if (commit) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	/**
	 * Schedules item at time, replacing any queued item of the same type.
	 */
	public synchronized void rescheduleItem(HotspotSchedulerItem item, long time) {
		item.mScheduledTime = time;
		mItems.put(item.getType(), item);
		saveSchedule(false);
	}

	/**
	 * Moves the queued item of this type to time, or queues a new one.
	 */
	public synchronized void rescheduleItem(String type, long time) {
		HotspotSchedulerItem item = mItems.get(type);
		if (item == null) {
			item = new HotspotSchedulerItem(type, time);
		}
		rescheduleItem(item, time);
	}

	public synchronized void cancelScheduleItem(String type) {
		if (mItems.remove(type) != null) {
			Hotspot.hotspotLog(TAG, "cancelled " + type);
			saveSchedule(false);
		}
	}

	/**
	 * Cancels every queued item whose type is not in types.
	 */
	public synchronized void cancelAllScheduleItemExcluding(String[] types) {
		List<String> keep = Arrays.asList(types);
		mItems.keySet().retainAll(keep);
		saveSchedule(false);
	}

	public synchronized boolean scheduleItemExists(String type) {
		return mItems.containsKey(type);
	}

	/**
	 * True while evaluateTaskQueue is running.
	 */
	public synchronized boolean isRunning() {
		return mRunning;
	}

	/**
	 * Starts the due tasks, highest priority (lowest value) first, each on its own thread. A task
	 * whose type is still running stays queued for the next run. A due EXCLUSIVE_PRIORITY task is
	 * started only when no task runs, and no other task is started with it or while it waits.
	 * Each started task's next item is queued unless it is null or has INVALID_SCHEDULE_TIME;
	 * such tasks reschedule themselves or end.
	 */
	public void evaluateTaskQueue() {
		ArrayList<HotspotSchedulableTask> toStart = new ArrayList<HotspotSchedulableTask>();

		synchronized (this) {
			if (mRunning) {
				return;
			}
			mRunning = true;
		}
		try {
			synchronized (this) {
				long now = System.currentTimeMillis();
				ArrayList<HotspotSchedulableTask> due = new ArrayList<HotspotSchedulableTask>();
				for (HotspotSchedulerItem item : new ArrayList<HotspotSchedulerItem>(mItems.values())) {
					if (item.getScheduledTime() > now) {
						continue;
					}
					HotspotSchedulableTask task = createTask(item);
					if (task == null) {
						mItems.remove(item.getType());
					} else {
						due.add(task);
					}
				}
				Collections.sort(due, new Comparator<HotspotSchedulableTask>() {
					public int compare(HotspotSchedulableTask a, HotspotSchedulableTask b) {
						if (a.priority() != b.priority()) {
							return a.priority() < b.priority() ? -1 : 1;
						}
						long ta = a.getSchedulerItem().getScheduledTime();
						long tb = b.getSchedulerItem().getScheduledTime();
						return ta < tb ? -1 : (ta == tb ? 0 : 1);
					}
				});

				mPreviousItems = new ArrayList<HotspotSchedulerItem>();
				for (HotspotSchedulableTask task : due) {
					String type = task.getType();
					if (mRunningTasks.containsKey(type)) {
						Hotspot.hotspotLog(TAG, type + " still running, left for the next run");
						continue;
					}
					if (task.priority() == HotspotSchedulableTask.EXCLUSIVE_PRIORITY
							&& (!mRunningTasks.isEmpty() || !toStart.isEmpty())) {
						// Nothing else starts, so the running tasks can finish.
						Hotspot.hotspotLog(TAG, type + " is exclusive, waiting for running tasks");
						break;
					}
					mItems.remove(task.getSchedulerItem().getType());
					mPreviousItems.add(task.getSchedulerItem());
					toStart.add(task);

					HotspotSchedulerItem next = task.getNextSchedulerItem();
					if (next != null && next.getScheduledTime() != HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
						mItems.put(next.getType(), next);
					}
					if (task.priority() == HotspotSchedulableTask.EXCLUSIVE_PRIORITY) {
						break;
					}
				}
				saveSchedule(false);
			}

			for (HotspotSchedulableTask task : toStart) {
				Hotspot.hotspotLog(TAG, "starting " + task.getType());
				task.executeWithThread();
			}
		} finally {
			synchronized (this) {
				mRunning = false;
			}
		}
	}

	private HotspotSchedulableTask createTask(HotspotSchedulerItem item) {
		Constructor<?> ctor = taskConstructor(item.getType());
		if (ctor == null) {
			return null;
		}
		try {
			return (HotspotSchedulableTask) ctor.newInstance(item, mHotspotService);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "failed to create " + item.getType() + ": " + e.toString());
			return null;
		}
	}

	public synchronized void addRunningTask(String type) {
		Integer n = mRunningTasks.get(type);
		mRunningTasks.put(type, n == null ? 1 : n + 1);
	}

	public synchronized void removeRunningTask(String type) {
		Integer n = mRunningTasks.get(type);
		if (n == null || n <= 1) {
			mRunningTasks.remove(type);
		} else {
			mRunningTasks.put(type, n - 1);
		}
	}

	public synchronized void setPreviousSchedulerRunTime() {
		mPreviousRunTime = System.currentTimeMillis();
	}

	public synchronized long getPreviousSchedulerRunTime() {
		return mPreviousRunTime;
	}

	/**
	 * Sets the next run time to when the scheduler alarm fires: the current second plus the
	 * policy's "scheduler-alarm-period" (seconds, default 60), as setSchedulerAlarm computes it.
	 */
	public synchronized void setNextSchedulerRunTime() {
		long period = mHotspotService.getHotspotPolicy().getValueInteger("scheduler-alarm-period", 60) * 1000L;
		mNextRunTime = (System.currentTimeMillis() / 1000) * 1000 + period;
	}

	public synchronized long getNextSchedulerRunTime() {
		return mNextRunTime;
	}

	/**
	 * The items started by the last evaluation.
	 */
	public synchronized ArrayList<HotspotSchedulerItem> previousItems() {
		return new ArrayList<HotspotSchedulerItem>(mPreviousItems);
	}

	/**
	 * All queued items, earliest first.
	 */
	public synchronized ArrayList<HotspotSchedulerItem> allItems() {
		ArrayList<HotspotSchedulerItem> items = new ArrayList<HotspotSchedulerItem>(mItems.values());
		Collections.sort(items, new Comparator<HotspotSchedulerItem>() {
			public int compare(HotspotSchedulerItem a, HotspotSchedulerItem b) {
				long ta = a.getScheduledTime();
				long tb = b.getScheduledTime();
				return ta < tb ? -1 : (ta == tb ? 0 : 1);
			}
		});
		return items;
	}

	/**
	 * One queued run of a task: the task type (its class's binary name), the time it is due and
	 * optional string parameters.
	 */
	public static class HotspotSchedulerItem {
		private final String mType;
		private long mScheduledTime;
		private final HashMap<String, String> mParameters = new HashMap<String, String>();

		public HotspotSchedulerItem(String type, long time) {
			mType = type;
			mScheduledTime = time;
		}

		public String getType() {
			return mType;
		}

		public long getScheduledTime() {
			return mScheduledTime;
		}

		/**
		 * False when the parameter is absent.
		 */
		public boolean getParameterAsBoolean(String key) {
			return Boolean.parseBoolean(mParameters.get(key));
		}
	}

	/**
	 * Base of every scheduled task. A task's type is its class's binary name, and every task has
	 * a (HotspotSchedulerItem, HotspotService) constructor, by which the scheduler builds it when
	 * its item is due.
	 */
	public static abstract class HotspotSchedulableTask {
		/**
		 * Returned by getNextScheduleTime when the task cannot be scheduled.
		 */
		public static final long INVALID_SCHEDULE_TIME = -1L;

		/**
		 * Priorities, lower values first. An exclusive task runs alone.
		 */
		public static final int EXCLUSIVE_PRIORITY = 0;
		public static final int HIGHEST_PRIORITY = 1;
		public static final int HIGH_PRIORITY = 2;
		public static final int NORMAL_PRIORITY = 3;

		protected HotspotService mHotspotService;
		protected HotspotSchedulerItem mSchedulerItem;

		/**
		 * The subclass sets mSchedulerItem from its next schedule time.
		 */
		public HotspotSchedulableTask(HotspotService hotspotService) {
			mHotspotService = hotspotService;
		}

		public HotspotSchedulableTask(HotspotSchedulerItem item, HotspotService hotspotService) {
			mHotspotService = hotspotService;
			mSchedulerItem = item;
		}

		/**
		 * The time task schedules are counted from: now, truncated to the second as the scheduler
		 * alarm is, so a task due one alarm period from now is due when that alarm fires.
		 */
		public static long getBaseScheduleTime() {
			return (System.currentTimeMillis() / 1000) * 1000;
		}

		public abstract String getType();

		public abstract long getNextScheduleTime();

		/**
		 * The item to queue after this run, or null when the task reschedules itself or ends.
		 */
		public abstract HotspotSchedulerItem getNextSchedulerItem();

		public abstract void execute();

		public int priority() {
			return NORMAL_PRIORITY;
		}

		public HotspotSchedulerItem getSchedulerItem() {
			return mSchedulerItem;
		}

		/**
		 * Runs execute on a new thread, counted in the service's outstanding threads until it
		 * ends.
		 */
		public void executeWithThread() {
			final AtomicInteger outstanding = mHotspotService.getOutstandingThreads();
			Thread t = new Thread(getType()) {
				public void run() {
					try {
						execute();
					} catch (Throwable e) {
						Hotspot.hotspotLog(TAG, "Throwable in " + getType() + ": " + e.toString());
						Hotspot.hotspotLogStackTrace(TAG, e);
					} finally {
						outstanding.decrementAndGet();
						HotspotService.signalWaitObject();
					}
				}
			};
			outstanding.incrementAndGet();
			t.start();
		}
	}
}
