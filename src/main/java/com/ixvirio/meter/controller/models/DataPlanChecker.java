package com.ixvirio.meter.controller.models;

import android.content.ContentResolver;
import android.content.Context;

import com.ixvirio.meter.controller.db.PreferencesResolver;

import java.util.Calendar;

/**
 * Checks the data plan set in the meter's preferences against the usage DataUsageCalculator
 * computed, and tells which data-plan notifications are due.
 *
 * A monthly plan ("dataPlanTypeMonthly") renews on its reset day of every month; a pay-as-you-go
 * plan ("dataPlanTypeAsYouGo") runs from its start for its number of days. Most of the data is used
 * from 90% of the plan's bytes on. The end of a billing cycle (monthly) and the near expiry
 * (pay-as-you-go) are due once, within the last day of the period; outside it their notified flag
 * is cleared again, so the next period is notified too.
 */
public class DataPlanChecker {

	static final String PLAN_TYPE_MONTHLY = "dataPlanTypeMonthly";
	static final String PLAN_TYPE_AS_YOU_GO = "dataPlanTypeAsYouGo";

	private static final String PREF_TYPE = "com.ixvirio.meter.pref.dataplantype";
	/** The plan's data amount in bytes. */
	private static final String PREF_BYTES = "com.ixvirio.meter.pref.dataplanbytes";
	/** Monthly: the day of the month (1 to 31) a cycle starts, at midnight. */
	private static final String PREF_RESET_DAY = "com.ixvirio.meter.pref.dataplanresetday";
	/** Pay-as-you-go: the start in milliseconds since the epoch, and the number of days it runs. */
	private static final String PREF_START = "com.ixvirio.meter.pref.dataplanstart";
	private static final String PREF_EXPIRATION_DAYS = "com.ixvirio.meter.pref.dataplanexpirationdays";
	/** Set by DataboosterService once the notification is posted. */
	private static final String PREF_END_NOTIFIED = "com.ixvirio.meter.pref.dataplanendnotified";
	private static final String PREF_ALMOST_EXPIRED_NOTIFIED = "com.ixvirio.meter.pref.dataplanalmostexpirednotified";

	private static final double MOST_DATA_USED = 0.9;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private String dataPlanType;
	private long bytesLeft;
	private boolean endOfBillingCycle;
	private boolean mostDataUsed;
	private boolean dataAlmostExpired;

	/** Without a plan (no known type or no data amount) nothing is due. */
	public void checkDataPlan(Context context, DataUsageCalculator calc) {
		ContentResolver cr = context.getContentResolver();
		long now = System.currentTimeMillis();
		dataPlanType = null;
		bytesLeft = 0;
		endOfBillingCycle = mostDataUsed = dataAlmostExpired = false;

		long planBytes = PreferencesResolver.getLong(cr, PREF_BYTES, 0);
		long[] period = getPlanPeriod(cr, now);
		if (period == null || planBytes <= 0) {
			return;
		}
		dataPlanType = PreferencesResolver.getString(cr, PREF_TYPE, null);
		long used = calc.getDataPlanUsedBytes();
		bytesLeft = planBytes - used;
		mostDataUsed = used >= planBytes * MOST_DATA_USED;

		boolean monthly = PLAN_TYPE_MONTHLY.equals(dataPlanType);
		String notifiedKey = monthly ? PREF_END_NOTIFIED : PREF_ALMOST_EXPIRED_NOTIFIED;
		boolean notified = PreferencesResolver.getBoolean(cr, notifiedKey, false);
		if (period[1] - now <= DAY_MS) {
			if (monthly) {
				endOfBillingCycle = !notified;
			} else {
				dataAlmostExpired = !notified && now < period[1];
			}
		} else if (notified) {
			PreferencesResolver.putBoolean(cr, notifiedKey, false);
		}
	}

	public boolean isEndOfBillingCycle() {
		return endOfBillingCycle;
	}

	public boolean isMostDataUsed() {
		return mostDataUsed;
	}

	public boolean isDataAlmostExpired() {
		return dataAlmostExpired;
	}

	/** Zero or negative once the plan is used up. */
	public long getBytesLeft() {
		return bytesLeft;
	}

	/** "dataPlanTypeMonthly" or "dataPlanTypeAsYouGo"; null without a plan. */
	public String getDataPlanType() {
		return dataPlanType;
	}

	/**
	 * The start and end, in milliseconds since the epoch, of the plan period that now falls in; for
	 * pay-as-you-go, of the plan itself. Null when no plan type is set.
	 */
	static long[] getPlanPeriod(ContentResolver cr, long now) {
		String type = PreferencesResolver.getString(cr, PREF_TYPE, null);
		if (PLAN_TYPE_MONTHLY.equals(type)) {
			int resetDay = (int) PreferencesResolver.getLong(cr, PREF_RESET_DAY, 1);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(now);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			setResetDay(c, resetDay, 0);
			if (c.getTimeInMillis() > now) {
				setResetDay(c, resetDay, -1);
			}
			long start = c.getTimeInMillis();
			setResetDay(c, resetDay, 1);
			return new long[] { start, c.getTimeInMillis() };
		}
		if (PLAN_TYPE_AS_YOU_GO.equals(type)) {
			long start = PreferencesResolver.getLong(cr, PREF_START, 0);
			return new long[] { start, start + PreferencesResolver.getLong(cr, PREF_EXPIRATION_DAYS, 0) * DAY_MS };
		}
		return null;
	}

	/** Moves c by months and onto the reset day, or the month's last day when it is shorter. */
	private static void setResetDay(Calendar c, int resetDay, int months) {
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, months);
		c.set(Calendar.DAY_OF_MONTH, Math.min(resetDay, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}
}
