/*
 * Drives AtcLocationService through Robolectric the way the system would, and checks what it
 * writes to the shared file /dev/shm/locationShare, which is read here as native-order ints. Each
 * test first writes the two flag files under /sdcard/waterMark and then starts one or more
 * services through start(). It then triggers output by delivering a GPS fix, letting the service's
 * timer tick, or rewriting a flag file. Ints 0 and 1 are counters that rise when the service
 * writes, and ints 4 to 10 hold the fix. Every started service is kept so that tearDown can
 * destroy it.
 */
package com.brarobex.android.atcLocationService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLocationManager.RoboLocationRequest;

/** Runs the service as the system does and reads /dev/shm/locationShare. */
@RunWith(RobolectricTestRunner.class)
public class AtcLocationServiceTest {
	/**
	 * The first byte of ENABLE gates counter 0, the preview counter in the test names, and the
	 * first byte of ENABLE_REC gates counter 1; as the tests show, '1' turns that output on.
	 */
	private static final File ENABLE = new File("/sdcard/waterMark/enable");
	private static final File ENABLE_REC = new File("/sdcard/waterMark/enableRec");
	/**
	 * Holds every service that start() makes, so tearDown destroys each one even when a test
	 * starts several.
	 */
	private final List<AtcLocationService> started = new ArrayList<>();
	private Application app;
	private ShadowLocationManager locations;
	/**
	 * Mapped once, on the first start, and reused by later starts in the same test; it stays null
	 * until then.
	 */
	private IntBuffer share;

	@Before
	public void setUp() throws Exception {
		// Both flag files share one directory, so creating it for ENABLE also serves ENABLE_REC.
		ENABLE.getParentFile().mkdirs();
		// Every test begins with both outputs on; a test that needs another state calls setFlags
		// again before start.
		setFlags('1', '1');
		app = RuntimeEnvironment.getApplication();
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	/** Destroys each test's services, as the system does, so that their Timer and observers stop. */
	@After
	public void tearDown() {
		for (AtcLocationService service : started) {
			service.onDestroy();
		}
	}

	/**
	 * Replaces each file with a single byte, the low byte of the char, so '1' becomes one ASCII
	 * digit.
	 */
	private static void setFlags(char enable, char enableRec) throws Exception {
		Files.write(ENABLE.toPath(), new byte[] {(byte) enable});
		Files.write(ENABLE_REC.toPath(), new byte[] {(byte) enableRec});
	}

	/** Starts the service as the system does; every start must ask to be kept running. */
	private AtcLocationService start() throws Exception {
		AtcLocationService service = Robolectric.buildService(AtcLocationService.class).create().get();
		started.add(service);
		// The Intent and start id are arbitrary; only the returned start mode is checked.
		assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
		// The shared file exists only after a service has started, so the mapping happens after
		// onStartCommand and only once.
		if (share == null) {
			FileChannel channel = FileChannel.open(Paths.get("/dev/shm/locationShare"),
					StandardOpenOption.READ, StandardOpenOption.WRITE);
			// Maps 104 ints in the platform's byte order; closing the channel afterwards is fine
			// because the mapping stays valid.
			share = channel.map(FileChannel.MapMode.READ_WRITE, 0, 104 * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
			channel.close();
		}
		return service;
	}

	private int[] counters() {
		// Index 0 follows the enable flag and index 1 follows enableRec.
		return new int[] {share.get(0), share.get(1)};
	}

	private void assertBothCountersRose(int[] before) {
		assertTrue(share.get(0) > before[0] && share.get(1) > before[1]);
	}

	/**
	 * Copies ints 4 to 10, which the tests expect as longitude degrees, minutes and seconds, then
	 * the latitude's, then speed in whole km/h; for example, longitude 121.5 gives 121, 30, 0.
	 */
	private int[] gpsInfo() {
		int[] info = new int[7];
		for (int i = 0; i < info.length; i++) {
			info[i] = share.get(4 + i);
		}
		return info;
	}

	/** Lets a little over one timer period pass and runs what the ticks posted. */
	private static void tick() throws Exception {
		// Sleeps in real time because the service's Timer runs on its own thread; idling the main
		// looper afterwards runs whatever the ticks posted there.
		Thread.sleep(1300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Flips the first byte of a flag file in place, as the camera does, and waits for the observer. */
	private void writeFlag(File file, char value) throws Exception {
		// The observer raises counter 1 when it reacts, so the old value tells awaitObserver when
		// to stop.
		int before = share.get(1);
		// RandomAccessFile overwrites only the first byte and does not truncate the file, unlike
		// Files.write.
		try (RandomAccessFile flag = new RandomAccessFile(file, "rw")) {
			flag.write(value);
		}
		awaitObserver(before);
	}

	private void awaitObserver(int recCounterBefore) throws Exception {
		// Polls at most 50 times at 100 ms, about 5 seconds, and returns quietly on timeout,
		// leaving the caller's assertions to catch a missing reaction.
		for (int i = 0; i < 50 && share.get(1) == recCounterBefore; i++) {
			Thread.sleep(100);
		}
	}

	private static Location fix(String provider, double latitude, double longitude, float speed) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setSpeed(speed);
		return fix;
	}

	private void deliverFix(double latitude, double longitude, float speed) {
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, latitude, longitude, speed));
		// Idling runs anything the simulated fix posted to the main looper before the test reads
		// the share.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootCompletedStartsTheServiceAndOtherActionsDoNot() {
		// Any broadcast other than boot completed must start nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AtcLocationService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void startListensOnGpsEveryThreeSecondsAndMeter() throws Exception {
		AtcLocationService service = start();
		// Exactly one GPS request must exist, with a 3000 ms interval and a 1 m minimum distance.
		List<RoboLocationRequest> requests = locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER);
		assertEquals(1, requests.size());
		assertEquals(3000, requests.get(0).getIntervalMillis());
		assertEquals(1f, requests.get(0).getMinUpdateDistanceMeters(), 0f);
		assertNull(service.onBind(new Intent()));

		int[] before = counters();
		// After destroy, no listener may remain, and neither the flag write nor the tick below may
		// move the counters.
		service.onDestroy();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		writeFlag(ENABLE, '1');
		tick();
		assertArrayEquals(before, counters());
	}

	@Test
	public void startFallsBackToNetworkThenToTheTimerAlone() throws Exception {
		// With GPS off and network on, the service must pick network; the second start, with both
		// providers off, registers nothing but must still tick.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		start();
		assertEquals(1, locations.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).size());
		assertTrue(locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		start();
		// The one listener is the first service's, on network.
		assertEquals(1, locations.getLocationUpdateListeners().size());
		int[] before = counters();
		// With no provider at all, the timer alone still raises both counters.
		tick();
		assertBothCountersRose(before);
	}

	@Test
	public void fixIsWrittenAsDegreesMinutesSecondsAndSpeed() throws Exception {
		start();
		int[] before = counters();
		// Longitude comes first in the expected array, and 121.5 becomes 121, 30, 0; latitude
		// follows, then speed in whole km/h.
		deliverFix(31.2345, 121.5, 40.9f);
		// 40.9 m/s is 147.24 km/h.
		assertArrayEquals(new int[] {121, 30, 0, 31, 13, 48, 147}, gpsInfo());
		assertBothCountersRose(before);
	}

	@Test
	public void fixLeavesThePreviewCounterWhilePreviewIsOff() throws Exception {
		setFlags('0', '1');
		start();
		int[] before = counters();
		// Enable is '0', so only counter 1 may move.
		deliverFix(-10, 20, 5);
		assertEquals(before[0], share.get(0));
		assertTrue(share.get(1) > before[1]);
	}

	@Test
	public void tickRewritesTheSharedMemoryOnlyWhileAFlagIsOne() throws Exception {
		start();
		// The chosen provider's fix wins over the network's.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.2345, 121.5, 10));
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 22.5, 114.05, 0));
		// Puts a sentinel at int 4, so a tick that skipped writing would leave -1 there.
		share.put(4, -1);
		int[] before = counters();
		tick();
		// 10 m/s times 3.6 gives 36 km/h, and the position is the GPS fix, not the network's
		// longitude 114.05.
		assertArrayEquals(new int[] {121, 30, 0, 31, 13, 48, 36}, gpsInfo());
		assertBothCountersRose(before);
	}

	@Test
	public void tickWithBothFlagsZeroChangesNothing() throws Exception {
		setFlags('0', '0');
		start();
		// The sentinel -1 must survive the tick because both flags are '0'.
		share.put(4, -1);
		int[] before = counters();
		tick();
		assertEquals(-1, share.get(4));
		assertEquals(before[0], share.get(0));
		assertEquals(before[1], share.get(1));
	}

	@Test
	public void writingAFlagFileBumpsBothCountersAndSwitchesThatOutput() throws Exception {
		start();
		int[] before = counters();
		// The observer raises both counters by the same amount when enable is switched off.
		writeFlag(ENABLE, '0');
		assertEquals(share.get(0) - before[0], share.get(1) - before[1]);
		assertTrue(share.get(0) > before[0]);

		before = counters();
		// Afterwards ticks raise only counter 1, since enable now reads '0'.
		tick();
		assertEquals(before[0], share.get(0));
		assertTrue(share.get(1) > before[1]);
	}

	@Test
	public void anEmptyOrMissingFlagFileLeavesBothFlags() throws Exception {
		setFlags('0', '0');
		start();
		int[] before = counters();
		// Emptying ENABLE fires the observer, which raises both counters as any flag write does.
		Files.write(ENABLE.toPath(), new byte[0]);
		awaitObserver(before[1]);
		assertBothCountersRose(before);

		// With ENABLE_REC deleted, even a '1' written to ENABLE must not turn output on, so the
		// following tick leaves both counters unchanged.
		ENABLE_REC.delete();
		writeFlag(ENABLE, '1');
		before = counters();
		tick();
		assertArrayEquals(before, counters());
	}
}
