/*
 * Starts AtcLocationService once the device reports boot completed; every other broadcast action
 * is only logged and ignored.
 */
package com.brarobex.android.atcLocationService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver{
	private static final String TAG = "BootCompletedReceiver";
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.v(TAG, "BootCompleted onReceiver");
		if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
			Log.v(TAG, "start atcLocationService");
			if(context != null) {
				Intent serviceIntent = new Intent(context,AtcLocationService.class);
				context.startService(serviceIntent);
			}
		}
	}
}
