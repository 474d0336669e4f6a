/*
 * Decides for each service name whether a notification is due. It keeps the next due time and a
 * step index in a private preferences file as "time,index". The constructor loads that state.
 * showNotification compares it with the current time. calculateNext moves to the next interval in
 * days and saves it, and reset erases it. The default intervals run 1, 1, 2, 3, 5 and so on, and
 * end with -1, which stops further notifications.
 */
package com.syvetro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Date;

public class NotificationGenerator {
	private final static String PREF_NAME = "notificationGen";
	private static final FibonacciGenerator sFibGenerator = new FibonacciGenerator();
	private static final long DAY = 1000 * 60 * 60 * 24;

	private final String mServiceName;
	private final SharedPreferences mPreferences;
	private IntervalGenerator mGenerator;

	private int mIndex;
	private long mNextDate;

	public NotificationGenerator(Context ctx, String serviceName) {
		this(ctx, serviceName, sFibGenerator);
	}

	public NotificationGenerator(Context ctx, String serviceName,
			IntervalGenerator generator) {
		mGenerator = generator;
		mServiceName = serviceName;
		mPreferences = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String info = mPreferences.getString(mServiceName, "");
		if (!TextUtils.isEmpty(info)) {
			// Millis come before the comma and the index after it, so "123,4" gives a due time of
			// 123 and index 4.
			mNextDate = Long.valueOf(info.substring(0, info.indexOf(",")));
			mIndex = Integer.valueOf(info.substring(info.indexOf(",") + 1,
					info.length()));
		} else {
			// -1 marks a service with no saved state, so the first check shows the notification.
			mIndex = -1;
			mNextDate = -1;
		}
	}

	public boolean showNotification() {
		boolean flag = false;
		if (mNextDate == -1) {
			flag = true;
		} else if (mNextDate == 0) {
			flag = false;
		} else {
			long currentDate = (new Date()).getTime();
			if (mNextDate <= currentDate) {
				flag = true;
			} else {
				flag = false;
			}
		}
		return flag;
	}

	public void reset() {
		mPreferences.edit().remove(mServiceName).commit();
		mIndex = -1;
		mNextDate = -1;
	}

	public void calculateNext() {
		mIndex++;
		int interval = mGenerator.getInterval(mIndex);
		// DAY is a long, so the product is computed as a long. For index 3, 3 days adds 259200000
		// ms to now.
		mNextDate = interval == -1 ? 0 : (new Date()).getTime()
				+ interval * DAY;
		mPreferences.edit()
				.putString(mServiceName, String.format("%d,%d", mNextDate, mIndex))
				.commit();
	}

	public static interface IntervalGenerator {
		public int getInterval(int index);
	}

	private static class FibonacciGenerator implements IntervalGenerator {
		private static int[] array = { 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, -1 };

		@Override
		public int getInterval(int index) {
			// Index 11 holds -1, so the twelfth call to calculateNext ends the sequence.
			if (index >= 0 && index <= 11) {
				return array[index];
			}
			return -1;
		}
	}
}
