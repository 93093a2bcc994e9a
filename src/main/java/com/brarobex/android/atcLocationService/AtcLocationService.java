/*
 * Runs as a sticky background service that keeps InfoDraw's native buffer fed with the latest
 * location and drives its two lock counters. onStartCommand picks a provider, registers
 * locationListener, starts a one-second timer and two file observers, then reads the enable flags.
 * The timer task posts to handler, which looks up the last known location, calls makeImage and
 * bumps the counter for each enabled flag; locationListener does the same for each new fix.
 * mEnable and mEnableRec are shared by the timer thread, the observer callbacks and handler, and
 * onDestroy undoes the timer, observers and listener.
 */
package com.brarobex.android.atcLocationService;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AtcLocationService extends Service{
	private static final String TAG = "AtcLocationService";
	private static AtcLocationService gInst = null;
	private LocationManager locationManager;
	private String locationProvider;
	/**
	 * Built with the service, so InfoDraw's constructor runs its native init before any location
	 * arrives.
	 */
	private InfoDraw mInfoDraw = new InfoDraw();
	/**
	 * One Timer for the service's life; once onDestroy cancels it, it cannot schedule again.
	 */
	private Timer timer = new Timer();
	private TimerTask task;
	private final String ENABLE_FILE = "/sdcard/waterMark/enable";
	private final String ENABLE_REC_FILE = "/sdcard/waterMark/enableRec";
	/**
	 * Flags are 1 (on) until getEnable reads the files; any first byte other than '0' also means
	 * 1.
	 */
	private int mEnable = 1;
	private int mEnableRec = 1;
	/**
	 * mObserver watches ENABLE_FILE and mObserverRec watches ENABLE_REC_FILE; both run the same
	 * onEvent.
	 */
	WaterMarkFileObserver mObserver;
	WaterMarkFileObserver mObserverRec;

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG,"AtcLocationService onBind");
		// Returning null means clients cannot bind; the service only runs when started, as
		// BootCompletedReceiver does.
		return null;
	}

	/*
	 * Prefer the GPS provider; fall back to the network provider
	 * when GPS is not enabled.
	 */
	private void getLocationProvider() {

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Log.v(TAG, "locationManager getSystemService");
		if (locationManager != null) {
			// getProviders(true) lists only enabled providers; if neither GPS nor network is
			// listed, locationProvider keeps its previous value, null on the first call, and
			// onStartCommand skips registration.
			List<String> providers = locationManager.getProviders(true);
			if (providers.contains(LocationManager.GPS_PROVIDER)) {
				Log.v(TAG, "locationManager GPS_PROVIDER");
				locationProvider = LocationManager.GPS_PROVIDER;
			} else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				Log.v(TAG, "locationManager NETWORK_PROVIDER");
				locationProvider = LocationManager.NETWORK_PROVIDER;
			} else {
				Log.w(TAG, "locationProvider OTHERS");
			}
		}
	}

    /**
     * Inner class, so onEvent reads and writes the outer service's flags and mInfoDraw directly.
     */
    public class WaterMarkFileObserver extends FileObserver
    {
    	public WaterMarkFileObserver(String path)
    	{
            // Subscribes to every event, but onEvent acts only on MODIFY.
            super(path, FileObserver.ALL_EVENTS);
    	}

    	public void onEvent(int event, String path)
    	{
    		int preEnable,preEnableRec;
    		switch(event)
    		{
    			case FileObserver.MODIFY:
    			{
    				Log.d(TAG, "file modify, path:" + path);
        			// The old values are kept so the two branches below can detect all-off to
        			// some-on and some-on to all-off; both branches only log.
        			preEnable = mEnable;
        			preEnableRec = mEnableRec;
    				getEnable();
    				Log.v(TAG, "onEvent mEnable = " + mEnable + " mEnableRec = " +  mEnableRec);
    				if(preEnable == 0 && preEnableRec == 0 && (1 == mEnableRec || 1 == mEnable)) {
    					Log.v(TAG, "file event !!!!! mEnable = " + mEnable + " mEnableRec = " +  mEnableRec);
    				}
    				else if(mEnableRec == 0 && mEnable == 0 && (1 == preEnable || 1 == preEnableRec)) {
    					Log.v(TAG, "file event !!!!! mEnable = " + mEnable + " mEnableRec = " +  mEnableRec);
    				}
    				// Both counters are bumped on any modify, whatever the new flag values are.
    				mInfoDraw.lockSeqAdd();
    				mInfoDraw.lockSeqRecAdd();
    			}
    				break;

    			default:
    				break;
    		}
    	}
    }

	/**
	 * Only the first byte of each file counts: '0' clears the flag and anything else sets it. Both
	 * flags are assigned only after both files are read, so an IOException on either file leaves
	 * both flags as they were. An empty file leaves its own flag as it was, and an empty enable file
	 * leaves enableRec's too.
	 */
	public void getEnable() {
        try {
        	FileInputStream inputStream = new FileInputStream(new File(ENABLE_FILE));
            // The buffer is sized by available() and filled with a single read.
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            inputStream.close();

        	FileInputStream inputStreamRec = new FileInputStream(new File(ENABLE_REC_FILE));
            byte[] b1 = new byte[inputStreamRec.available()];
            inputStreamRec.read(b1);
            inputStreamRec.close();

            if('0' == b[0])
            {
            	mEnable = 0;
            } else {
            	mEnable = 1;
            }
            if('0' == b1[0])
            {
            	mEnableRec = 0;
            } else {
            	mEnableRec = 1;
            }
        } catch (IOException | ArrayIndexOutOfBoundsException e)
        {
        	// Logs the flag values, which are still the ones from before this call.
        	Log.v(TAG, "getEnable onEvent  mEnable = " + mEnable + " mEnableRec = " + mEnableRec);
            e.printStackTrace();
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		// gInst points at the running instance from its first start command on.
		gInst = this;

		getLocationProvider();

		if ((locationManager != null) && (locationProvider != null)) {
			// Get last known current location
			Location curLocation = locationManager
					.getLastKnownLocation(locationProvider);
			if (curLocation == null) {
				Log.v(TAG, "curLocation NULL");
			} else {
				Log.v(TAG, "" + curLocation.getLatitude());
				Log.v(TAG, "" + curLocation.getLongitude());
				Log.v(TAG, "" + curLocation.getSpeed());
			}

			// Register the location listener
			Log.v(TAG, "locationManager.requestLocationUpdates");
			locationManager.requestLocationUpdates(locationProvider,
				3000,// Minimum interval in milliseconds
				1,// Receive notification every meter
				locationListener);
		}
        // Each start command adds another task to the same timer and creates fresh observers.
        task = new TimerTask(){
			public void run() {
				// When both flags are 0 nothing is posted, so periodic redraws stop;
				// locationListener still redraws on each new fix.
				if((1 ==  mEnable) || (1 == mEnableRec)) {
					Message message = new Message();
					message.what = 1;
					// The task only posts; the location lookup and native calls run in handler on
					// its looper, not on the timer thread, and msg.what is not read there.
					handler.sendMessage(message);
				}
			}
        };
        // First run after 1000 ms, then every 1000 ms.
        timer.schedule(task, 1000,1000);
        mObserver = new WaterMarkFileObserver(ENABLE_FILE);
        mObserver.startWatching();

        mObserverRec = new WaterMarkFileObserver(ENABLE_REC_FILE);
        mObserverRec.startWatching();
        // Observers are started before this first read, so a file change from here on is seen.
        getEnable();
		// START_STICKY lets the system restart the service after it is killed; the intent is never
		// read, so a restart with a null intent is handled.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		// Stops future task runs; messages already posted to handler can still be handled.
		timer.cancel();
		// Both observers are created together in onStartCommand, so checking mObserver covers
		// mObserverRec.
		if (mObserver != null) {
			mObserver.stopWatching();
			mObserverRec.stopWatching();
		}
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Falls back to the GPS, then the network provider, whenever the previous lookup
				// returns null; an exception from any lookup is caught below.
				Location curLocation = locationManager.getLastKnownLocation(locationProvider);
				if (curLocation == null) {
					curLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if (curLocation == null) {
					curLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				// With no location, InfoDraw keeps whatever it last stored, or its zero defaults.
				if (curLocation == null) {

				} else {
					Log.w(TAG, Double.toString(curLocation.getLatitude()));
					Log.w(TAG, Double.toString(curLocation.getLongitude()));
					Log.w(TAG, Float.toString(curLocation.getSpeed()));
					mInfoDraw.setLocation(curLocation);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even when no new location was found, rewriting the native buffer from the
			// values InfoDraw already holds.
			mInfoDraw.makeImage();
			// Unlike onEvent, each counter is bumped only while its own flag is 1.
			if(1 == mEnable){
				mInfoDraw.lockSeqAdd();
			}

			if(1 == mEnableRec){
				mInfoDraw.lockSeqRecAdd();
			}
			super.handleMessage(msg);
		}
	};

	LocationListener locationListener = new LocationListener() {
		// Provider status changed
		@Override
		public void onStatusChanged(String provider, int status, Bundle arg2) {
			Log.v(TAG, "onStatusChanged. status:" + status);
		};

		// Provider open
		@Override
		public void onProviderEnabled(String provider) {
			Log.v(TAG, "onProviderEnabled");
		};

		// Provider close
		@Override
		public void onProviderDisabled(String provider) {
			Log.v(TAG, "onProviderDisabled");
		};

		// Location info changed
		@Override
		public void onLocationChanged(Location location) {
			Log.v(TAG, "onLocationChanged");
			Log.v(TAG, "Latitude:" + Double.toString(location.getLatitude()));
			Log.v(TAG, "Longitude:" + Double.toString(location.getLongitude()));
			Log.v(TAG, "Speed:" + Float.toString(location.getSpeed()));
			// Same set, draw and bump steps as handler, but driven by each fix from the registered
			// provider.
			mInfoDraw.setLocation(location);
			mInfoDraw.makeImage();
			if(1 == mEnable){
				mInfoDraw.lockSeqAdd();
			}

			if(1 == mEnableRec){
				mInfoDraw.lockSeqRecAdd();
			}
		}
	};

}
