/*
 * Converts the latest location into integers and passes them to native code that writes a shared
 * buffer sized by the watermark width and height. The native library loads when the class is first
 * used, the constructor initialises the shared area and finalize releases it. makeImage fills
 * mGpsInfo with longitude degrees, minutes and seconds at indexes 0 to 2, latitude at 3 to 5 and
 * speed in km/h at 6; the strings built along the way are returned but not used by getGPSInfo.
 */
package com.brarobex.android.atcLocationService;

import android.location.Location;
import android.util.Log;

import java.util.Date;

public class InfoDraw {
	private final static String TAG = "AtcLocationService";

	private Location mLocation = null;
	// Parameters for GPS.
	private String mGPSDegree = "°";
	private String mGPSMinute = "'";
	private String mGPSSecond = "\"";

	private int mSpeed = 0;
	private double mLatitude = 0.0;
	private double mLongitude = 0.0;

	private final int WATER_MARK_WIDTH = 26*10;
	private final int WATER_MARK_HEIGHT = 40;

	/**
	 * 260 × 40 × 15 / 10 gives 15600 bytes.
	 */
	private byte[] mYuv = new byte[WATER_MARK_WIDTH*WATER_MARK_HEIGHT*15/10];
	/**
	 * Only indexes 0 to 6 are written in this class; the rest stay 0.
	 */
	private int []mGpsInfo = new int[100];
	static {
	   System.loadLibrary("locationService_jni");
	}
	native public static void  lockSeqAdd();
	native public static void  lockSeqRecAdd();
	native public static void  locationShareInit(int waterMarkWidth, int waterMarkHeight);
	native public static void  locationShareUnInit(int waterMarkWidth, int waterMarkHeight);
	native public static void   locationShareWriteBuf(int waterMarkWidth, int waterMarkHeight, int [] gpsInfo);


	InfoDraw() {
		locationShareInit(WATER_MARK_WIDTH, WATER_MARK_HEIGHT);
	}

	protected void finalize() {
		locationShareUnInit(WATER_MARK_WIDTH, WATER_MARK_HEIGHT);
	}
	public void setLocation(Location location) {
		// Copies the fix, so later changes to the caller's Location object do not reach the stored
		// one.
		mLocation = new Location(location);
		Log.v(TAG, "setLocation");
	}

	// Format: Nddd°mm'ss"
	private String getNLocationStr() {
		if (null != mLocation) {
			mLatitude = mLocation.getLatitude();
		}
		// Only two decimals of the degree survive, so minutes and seconds come from those digits:
		// 31.2345 gives 3123, la 31, remainder 23, minutes 1380/100 = 13, then 1380 − 1300 = 80,
		// seconds 4800/100 = 48, i.e. N031°13'48".
		int latitude = (int) (mLatitude * 100);
		int la = (0 == latitude ? 0 : latitude / 100);
		latitude -= la * 100;
		int laMinute = (0 == latitude ? 0 : (latitude * 60) / 100);
		latitude = latitude * 60 - laMinute * 100;
		int laSecond = (0 == latitude ? 0 : ((latitude * 60) / 100));
		mGpsInfo[3] = la;
		mGpsInfo[4] = laMinute;
		mGpsInfo[5] = laSecond;
		String strLocation = "";
		strLocation += "N" + String.format("%03d", la) + mGPSDegree;
		strLocation += String.format("%02d", laMinute) + mGPSMinute;
		strLocation += String.format("%02d", laSecond) + mGPSSecond;
		return strLocation;
	}

	// Format: Eddd°mm'ss"
	private String getELocationStr() {
		if (null != mLocation) {
			mLongitude = mLocation.getLongitude();
		}
		// Same arithmetic as getNLocationStr, but the result goes to indexes 0 to 2 with an E
		// prefix.
		int longitude = (int) (mLongitude * 100);
		int lo = (0 == longitude ? 0 : longitude / 100);
		longitude -= lo * 100;
		int loMinute = (0 == longitude ? 0 : (longitude * 60) / 100);
		longitude = longitude * 60 - loMinute * 100;
		int loSecond = (0 == longitude ? 0 : ((longitude * 60) / 100));
		mGpsInfo[0] = lo;
		mGpsInfo[1] = loMinute;
		mGpsInfo[2] = loSecond;
		String strLocation = "";
		strLocation += "E" + String.format("%03d", lo) + mGPSDegree;
		strLocation += String.format("%02d", loMinute) + mGPSMinute;
		strLocation += String.format("%02d", loSecond) + mGPSSecond;
		return strLocation;
	}

	// 40KM
	private String getLocationSpeed() {
		if (null != mLocation) {
			// Metres per second to km/h, truncated to an int.
			mSpeed = (int) (mLocation.getSpeed() * 3.6f);
		}
		// Keeps the last speed when no location has been set, e.g. 10 m/s stored earlier stays 36.
		mGpsInfo[6] = mSpeed;
		String strLocation = "";
		strLocation += mSpeed + "KM";
		return strLocation;
	}

	private String getDateStr() {
		// Built from the device's local time as yyyy-MM-dd HH:mm:ss.
		Date curDate = new Date(System.currentTimeMillis());
		String strDate = "";
		strDate += (curDate.getYear() + 1900) + "-";
		strDate += String.format("%02d", (curDate.getMonth() + 1)) + "-";
		strDate += String.format("%02d", curDate.getDate()) + " ";

		strDate += String.format("%02d", curDate.getHours()) + ":";
		strDate += String.format("%02d", curDate.getMinutes()) + ":";
		strDate += String.format("%02d", curDate.getSeconds());

		return strDate;
	}

	private void getGPSInfo() {
		// Called for their side effects on mGpsInfo; the date string touches no field.
		getELocationStr();
		getNLocationStr();
		getLocationSpeed();
		getDateStr();
	}

	public void makeImage() {
		try {
			getGPSInfo();
			// Any Exception is only printed and logged, so callers continue to bump the counters
			// afterwards.
			locationShareWriteBuf(WATER_MARK_WIDTH, WATER_MARK_HEIGHT, mGpsInfo);
		} catch (Exception e) {
			e.printStackTrace();
			Log.v(TAG, "InfoDraw exception:" + e.toString());
		}
    }
}
