/*
 * Replays a recorded route instead of asserting anything. It boots the Robolectric app and takes
 * the service that the boot receiver asked to start, then creates and starts that service. It then
 * feeds fixes from the file named by the fixes property through the shadow LocationManager,
 * holding each fix for three one-second steps of both real time and looper time.
 */
package com.brarobex.android.atcLocationService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start of the service with Robolectric as its host, doing the system's part: boots, creates the
 * service that the receiver started, and stands in for the GPS receiver, feeding one fix a line
 * ("latitude longitude speed") from the file named by -Dfixes.
 * Run: mvn -q test -Dtest=BootRun -Dfixes=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class BootRun {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedService();
		// Stops here rather than building a service that the receiver never asked for.
		if (intent == null) {
			fail("BOOT_COMPLETED started no service");
		}
		// Passing the receiver's Intent means the created service gets the same Intent the boot
		// broadcast produced.
		Robolectric.buildService(AtcLocationService.class, intent).create().startCommand(0, 1);

		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes")))) {
			// Blank lines are skipped; any other line needs three whitespace-separated numbers, or
			// parsing throws and ends the run.
			if (line.isBlank()) {
				continue;
			}
			String[] fix = line.trim().split("\\s+");
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(Double.parseDouble(fix[0]));
			location.setLongitude(Double.parseDouble(fix[1]));
			location.setSpeed(Float.parseFloat(fix[2]));
			// Stamps each fix with the current elapsed realtime, so it carries the time it was fed
			// in.
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locationManager).simulateLocation(location);
			// The listener takes a fix at most every 3000 ms, so each fix stands that long, while the
			// Timer ticks every second; the host's clock moves with the real one.
			for (int second = 0; second < 3; second++) {
				Thread.sleep(1000);
				// Advances the looper clock by the same second the thread just slept.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
		}
	}
}
