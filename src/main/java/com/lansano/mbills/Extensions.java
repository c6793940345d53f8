package com.lansano.mbills;

import android.app.Activity;
import android.net.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Extensions {

	/**
	 * Adding 0.5 rounds to the nearest pixel: 10 dp at density 1.5 gives 15.5, stored as 15.
	 */
	public static int ConvertToPixels(Activity activity, int dp) {

		// Get the screen's density scale
		final float scale = activity.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale (0.5f is for
		// rounding)
		return (int) (dp * scale + 0.5f);

	}

	/**
	 * Divides by density, the reverse of ConvertToPixels, and truncates: 15 at density 1.5 gives 10.
	 */
	public static int ConvertToDip(Activity activity, int pixel) {
		float density = activity.getResources().getDisplayMetrics().density;
		return (int) (pixel / density);
	}

	/**
	 * Rotates the elements from 0 to referenceIndex right by one, in place, and returns the same
	 * array. Example: {a,b,c,d} with index 2 gives {c,a,b,d}.
	 */
	public static Object[] MoveLastItemToTop(Object[] array, int referenceIndex) {
		Object obj = array[referenceIndex];
		for (int i = (referenceIndex); i > 0; i--) {
			array[i] = array[i - 1];
		}

		array[0] = obj;
		return array;
	}


	public static String FormatDate(Date date, String outputFormat) {
		return new SimpleDateFormat(outputFormat).format(date);
	}

	public static Date ConvertJSONStringToDate(String dateString) throws ParseException{
		// "/Date(1000+0100)/" splits into "1000" (millis) and "0100"; only a sign after a digit
		// splits, so "/Date(-1000)/" gives "-1000" alone. The zone set next does not change the
		// instant that getTime returns.
		String[] dateComponent = dateString.replace("/Date(", "").replace(")/", "").split("(?<=\\d)[+-]");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(dateComponent[0]));
		if (dateComponent.length > 1)
			cal.setTimeZone(TimeZone.getTimeZone(dateComponent[1]));
		
		return cal.getTime();
	}
	public static Date ConvertStringToDate(String dateString) throws ParseException, java.text.ParseException{
		// HH is the 24-hour field (00-23).
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	    Date date = formatter.parse(dateString);
		
		return date;
	}
	
	/**
	 * Copies in 1024-byte chunks until end of stream. A read or write error stops the copy and is
	 * thrown to the caller; neither stream is closed.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 1024;
		while (true) {
			byte[] bytes = new byte[buffer_size];
			int count = 0;
			try {
				count = is.read(bytes, 0, buffer_size);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
			if (count == -1)
				break;
			try {
				os.write(bytes, 0, count);
			} catch (Exception ex) {
				throw ex;
			}
		}
	}

	
}
