/*
 * Starts the manifest's launcher activity under Robolectric with the Play services stubs, then
 * posts simulated GPS locations through the shadow LocationManager. It checks the screen text, the
 * stub map, the KML and KMZ files, toasts and the notification service. launch must run first; it
 * optionally installs the Play services package so that the stub availability check passes. fix()
 * advances the main looper's clock before posting and drains the looper afterwards, so listener
 * callbacks have run when it returns. The log paths in GenerateKML are static, so tests copy them
 * right after a location or before the stop or back press that replaces them.
 */
package com.pelrimex.travellogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Launches the app as its manifest's launcher under Robolectric and works each of its jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class TravelLogger_MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same LocationManager the activity registers with, so its shadow sees the
	 * activity's listeners and requests.
	 */
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * The type is a wildcard because the activity class is read from the launch intent, not named
	 * here.
	 */
	private ActivityController<? extends Activity> controller;
	private TravelLogger_MainActivity activity;

	/**
	 * With playServices, registers a package under the Play services name so the stub check
	 * returns SUCCESS; without it, the stub returns SERVICE_MISSING. The cast at the end fails if
	 * the manifest's launcher is not TravelLogger_MainActivity.
	 */
	private void launch(boolean playServices) throws Exception {
		if (playServices) {
			PackageInfo gms = new PackageInfo();
			gms.packageName = "com.google.android.gms";
			shadowOf(app.getPackageManager()).installPackage(gms);
		}
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and makes the activity visible, so views
		// and the map fragment exist afterwards.
		controller = Robolectric.buildActivity(start, launcher).setup();
		activity = (TravelLogger_MainActivity) controller.get();
	}

	private Button button(int id) {
		return activity.findViewById(id);
	}

	private void fix(double lat, double lng, float speed, float bearing) {
		// Advances the clock 200 ms, more than the 100 ms interval the app requests, so
		// consecutive locations are spaced like real updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setSpeed(speed);
		location.setBearing(bearing);
		location.setTime(System.currentTimeMillis());
		// Time and elapsed-realtime stamps make the location current; speed is in m/s and bearing
		// in degrees.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
		// Drains the main looper so the activity's location callback has run before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Idling runs whatever the key press posted, such as a toast or finishing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertLoggingStopped() {
		// Logging counts as ended when no location listener remains and the next recorded service
		// stop is the notification service; getNextStoppedService consumes that entry.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertEquals(showNotificationService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	private GoogleMap map() {
		// Finds the fragment by its layout id; with the stub, getMap never returns null.
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.GmapV2)).getMap();
	}

	/**
	 * Returns the archive's first entry as UTF-8 text. It checks that the entry is named like the
	 * archive with .kml, e.g. X_TravelLog.kmz holding X_TravelLog.kml, which matches ZipUtils
	 * naming the entry after the source file.
	 */
	private static String read(File kmz) throws Exception {
		try (ZipFile zip = new ZipFile(kmz)) {
			ZipEntry entry = zip.entries().nextElement();
			assertEquals(kmz.getName().replace(".kmz", ".kml"), entry.getName());
			try (InputStream in = zip.getInputStream(entry)) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
	}

	@Test
	public void launchShowsScreenAndMapAtHome() throws Exception {
		launch(true);
		assertTrue(activity.findViewById(R.id.locationResultView) instanceof TextView);
		assertTrue(button(R.id.start).isEnabled());
		assertFalse(button(R.id.stop).isEnabled());
		// The app moves the camera to a fixed home point at zoom 16 during launch; otherwise the
		// stub camera would be null here.
		CameraPosition camera = map().getCameraPosition();
		assertEquals(37.255352, camera.target.latitude, 0);
		assertEquals(127.079772, camera.target.longitude, 0);
		assertEquals(16, camera.zoom, 0);
		// A PopupMenu supplies an empty menu, since the test only needs onCreateOptionsMenu to
		// return true.
		assertTrue(activity.onCreateOptionsMenu(new PopupMenu(activity, button(R.id.start)).getMenu()));
	}

	@Test
	public void withoutPlayServicesShowsErrorDialogAndStillOpens() throws Exception {
		// Without the package, the stub reports SERVICE_MISSING, which it treats as recoverable,
		// so the app shows the error dialog and stays open with googleMap null.
		launch(false);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(activity.isFinishing());
		assertTrue(button(R.id.start).isEnabled());
		assertNull(activity.googleMap);
		button(R.id.start).performClick();
		// Logging still has to write the KML with googleMap null, so location handling must cope
		// without a map.
		fix(37.255, 127.079, 10, 0);
		assertTrue(new File(GenerateKML.KML_FILEPATH_FILENAME).exists());
	}

	@Test
	public void startSwapsButtonsClearsMapAndRequestsGps() throws Exception {
		launch(true);
		map().addMarker(new MarkerOptions().title("old"));
		button(R.id.start).performClick();
		assertFalse(button(R.id.start).isEnabled());
		assertTrue(button(R.id.stop).isEnabled());
		// Start clears markers left from before.
		assertTrue(map().getMarkers().isEmpty());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(showNotificationService.class.getName(), service.getComponent().getClassName());
		// resolveService succeeds only if the notification service is declared in the manifest.
		assertNotNull(app.getPackageManager().resolveService(service, 0));
		LocationRequest request = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		// The app asks for GPS updates every 100 ms with no minimum distance, so every location is
		// delivered.
		assertEquals(100, request.getIntervalMillis());
		assertEquals(0, request.getMinUpdateDistanceMeters(), 0);
		// No stop press is made: destroying the activity alone must end logging.
		controller.pause().stop().destroy();
		assertLoggingStopped();
	}

	@Test
	public void eachFixIsWrittenToKmlAndMarkedOnMap() throws Exception {
		launch(true);
		button(R.id.start).performClick();
		fix(37.255, 127.079, 10, 0);
		String kml = GenerateKML.KML_FILEPATH_FILENAME;
		// The log file is named from the start time as four, two, two and six digits, followed by
		// _TravelLog.kml, under TravelLogger/log.
		assertTrue(kml, kml.matches(".+/TravelLogger/log/\\d{4}_\\d{2}_\\d{2}_\\d{6}_TravelLog\\.kml"));
		fix(37.256, 127.080, 10, 90);
		fix(37.257, 127.081, 5, 180);
		float[] metres = new float[1];
		// Only the step from the first location to the second is expected in the shown distance,
		// about 0.142 km for 0.001° both ways at 37°.
		Location.distanceBetween(37.255, 127.079, 37.256, 127.080, metres);
		String text = ((TextView) activity.findViewById(R.id.locationResultView)).getText().toString();
		// The speed shown is the last location's 5 m/s × 3.6 = 18.00 km/h, and the counter counts
		// every location, including the first.
		assertTrue(text, text.startsWith("No. of Fixes: 3\nLat/Lng : 37.257000 , 127.081000\nDistance (Speed) : "
				+ String.format("%.3f", metres[0] / 1000.0) + "km  (18.00km/h)\nTime : "));
		String log = new String(Files.readAllBytes(new File(kml).toPath()), StandardCharsets.UTF_8);
		assertTrue(log.startsWith("<?xml") && log.contains("<name>P-0</name>") && log.contains("<name>P-2</name>"));
		// Coordinates are written longitude first with altitude 0, and doubles print in shortest
		// form, so 127.080 appears as 127.08.
		assertTrue(log.contains("\t\t\t\t\t\t127.08,37.256,0\r\n\t\t\t\t\t\t127.081,37.257,0\r\n"));
		List<Marker> markers = map().getMarkers();
		assertEquals(3, markers.size());
		// Marker titles wrap the placemark name in brackets; the newest marker's info window is
		// open.
		assertEquals("[P-2]", markers.get(2).getTitle());
		assertTrue(markers.get(2).isInfoWindowShown());
		CameraPosition camera = map().getCameraPosition();
		assertEquals(37.257, camera.target.latitude, 0);
		// The camera follows the last location's bearing, 180, at zoom 16.
		assertEquals(180, camera.bearing, 0);
		assertEquals(16, camera.zoom, 0);
		button(R.id.stop).performClick();
		button(R.id.start).performClick();
		fix(37.255, 127.079, 10, 0);
		text = ((TextView) activity.findViewById(R.id.locationResultView)).getText().toString();
		// Stopping and starting again begins a new log, so the new run's first location shows
		// 0.000km.
		assertTrue(text, text.contains("Distance (Speed) : 0.000km"));
	}

	@Test
	public void stopZipsKmlIntoKmzAndEndsLogging() throws Exception {
		launch(true);
		File dir = new File(GenerateKML.STRSAVEPATH);
		// Arrays.toString gives "null" for a missing folder, so the comparison also holds if the
		// folder does not exist.
		String files = Arrays.toString(dir.list());
		button(R.id.start).performClick();
		button(R.id.stop).performClick();
		// A run with no location must leave the folder unchanged, with neither a KML nor a KMZ
		// added.
		assertEquals(files, Arrays.toString(dir.list()));
		button(R.id.start).performClick();
		fix(37.255, 127.079, 10, 0);
		fix(37.256, 127.080, 10, 0);
		String kml = GenerateKML.KML_FILEPATH_FILENAME;
		String kmz = GenerateKML.KMZ_FILEPATH_FILENAME;
		button(R.id.stop).performClick();
		// Stop zips the KML, deletes it and toasts the KMZ path.
		assertFalse(new File(kml).exists());
		String log = read(new File(kmz));
		// The closed document ends with </kml> and a CRLF.
		assertTrue(log.contains("<name>P-1</name>") && log.endsWith("</kml>\r\n"));
		assertEquals("save : " + kmz, ShadowToast.getTextOfLatestToast());
		assertLoggingStopped();
		assertTrue(button(R.id.start).isEnabled());
		assertFalse(button(R.id.stop).isEnabled());
	}

	@Test
	public void notificationServiceShowsOngoingNotificationUntilDestroyed() {
		ServiceController<showNotificationService> service =
				Robolectric.buildService(showNotificationService.class).create().startCommand(0, 1);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		// The posted notification must be the one the service put into the foreground.
		assertEquals(notification, shadowOf(service.get()).getLastForegroundNotification());
		assertEquals(R.drawable.map_96, notification.icon);
		assertEquals("Travel Logger", notification.tickerText.toString());
		assertEquals("Running Travel Logger", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Writing GPS log...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// FLAG_NO_CLEAR keeps the user from swiping the notification away while logging runs.
		assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TravelLogger_MainActivity.class.getName(), tap.getComponent().getClassName());
		// These flags bring a tap back to the existing activity instead of stacking a new one.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
		service.destroy();
		// Destroying the service removes its notification.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void backTwiceWithinTwoSecondsStopsAndFinishes() throws Exception {
		launch(true);
		button(R.id.start).performClick();
		fix(37.255, 127.079, 10, 0);
		pressBack();
		assertEquals("Please click BACK again to exit!!", ShadowToast.getTextOfLatestToast());
		// A gap of a full 2 s counts as lapsed, so the next back press only warns again, adding
		// one toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		int toasts = ShadowToast.shownToastCount();
		pressBack();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
		String kmz = GenerateKML.KMZ_FILEPATH_FILENAME;
		// A third press within 2 s of the warning finishes the activity, writes the KMZ and stops
		// logging.
		pressBack();
		assertTrue(activity.isFinishing());
		assertTrue(new File(kmz).exists());
		assertLoggingStopped();
	}

	@Test
	public void gpsSwitchedOffOpensSettingsAndOnIsToasted() throws Exception {
		launch(true);
		button(R.id.start).performClick();
		// Each provider switch needs idle() so the activity's provider callbacks run before the
		// assert.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Switching GPS off while logging opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Enabled Location Service!!", ShadowToast.getTextOfLatestToast());
	}
}
