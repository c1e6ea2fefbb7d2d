package tw.com.garrazo.youtube.playlist;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats durations and dates for display.
 */
public class Utility {

	/**
	 * 245 gives "4:05"; hours are shown only when there are any, e.g. 3725 gives "1:02:05".
	 */
	public static String secondsToTime(int seconds) {
		int hours = seconds / 3600;
		// The whole hours are dropped first. For 3725, 3725 % 3600 leaves 125, so minutes is 2,
		// not 62.
		int minutes = (seconds % 3600) / 60;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format("%d:%02d", minutes, seconds % 60);
	}

	public static String millisecondsToDate(long milliseconds) {
		// SimpleDateFormat uses the default time zone, so the same instant can show a different
		// day elsewhere.
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date(milliseconds));
	}

	public static String millisecondsToDateAndTime(long milliseconds) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(milliseconds));
	}
}
