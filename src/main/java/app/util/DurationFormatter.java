package app.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats media durations ("3:05", "1:02:03") and dates or times in the user's format.
 */
public final class DurationFormatter {
	private DurationFormatter() {
	}

	/** A duration in seconds as h:mm:ss, or m:ss under an hour. */
	public static String format(long seconds) {
		long hours = seconds / 3600, minutes = seconds / 60 % 60, rest = seconds % 60;
		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, rest) : String.format("%d:%02d", minutes, rest);
	}

	/** Date and time; a null time zone means the default one. */
	public static String format(Context context, Date date, TimeZone timeZone) {
		if (date == null) return "";
		return formatDate(context, date, timeZone) + " " + formatTime(context, date, timeZone);
	}

	public static String formatDate(Context context, Date date, TimeZone timeZone) {
		java.text.DateFormat format = DateFormat.getMediumDateFormat(context);
		format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
		return format.format(date);
	}

	public static String formatTime(Context context, Date date, TimeZone timeZone) {
		java.text.DateFormat format = DateFormat.getTimeFormat(context);
		format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
		return format.format(date);
	}

	public static boolean isSameDay(Date first, Date second) {
		if (first == null || second == null) return false;
		Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
		a.setTime(first);
		b.setTime(second);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
