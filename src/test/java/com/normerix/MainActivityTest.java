/*
 * Robolectric tests that drive MainActivity against a local server process started from
 * stubs/CustomerServer.java and against device values kept as files under target/device. Before
 * each test the device directory is emptied and refilled from stubs/device, and after each test
 * any server that was started is stopped. Helpers launch the activity through its launch intent,
 * click buttons or enter codes, then run the main looper and read the state text. The server
 * rereads its settings file on every request, so a test can rewrite that file between checks to
 * change the next answer without restarting the server.
 */
package com.normerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final Path DEVICE = Path.of("target/device"); // JNIDEMO_DEVICE, set by the pom
	/**
	 * Stays null in tests that never start the server, so stopServer has nothing to stop.
	 */
	Process server;

	@Before
	public void makeDevice() throws IOException {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each check runs to its end at once
		Files.createDirectories(DEVICE);
		// Leftover files are removed first, because a test may delete device values such as sum or
		// mac, or write saved, and those changes must not carry into the next test.
		try (Stream<Path> old = Files.list(DEVICE)) {
			for (Path file : (Iterable<Path>) old::iterator)
				Files.delete(file);
		}
		// Files.copy without a replace option throws if the target exists, so the directory has to
		// be cleared before this copy.
		try (Stream<Path> shipped = Files.list(Path.of("stubs/device"))) {
			for (Path file : (Iterable<Path>) shipped::iterator)
				Files.copy(file, DEVICE.resolve(file.getFileName()));
		}
	}

	@After
	public void stopServer() throws InterruptedException {
		if (server != null) {
			server.destroy();
			// Waiting for the process to end keeps the next test's server from finding the old one
			// still running on port 8080.
			server.waitFor();
		}
	}

	/**
	 * Every settings file holds the key and the single valid code 12345678, followed by the lines
	 * the test adds, such as busy or black.
	 */
	void settings(String settings) throws IOException {
		Files.writeString(Path.of("target/server.properties"), "key=shared-secret-key\ncodes=12345678\n" + settings);
	}

	/** Starts the server stand-in as the README does, with settings made for the test. */
	void startServer(String settings) throws Exception {
		settings(settings);
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/CustomerServer.java", "target/server.properties").inheritIO().start();
		// Polls up to 300 times with 100 ms between tries, about 30 seconds, until a connection to
		// port 8080 succeeds.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("localhost", 8080)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("server stand-in did not start");
	}

	static void device(String name, String value) throws IOException {
		// A null value deletes the file, which makes that device value absent.
		if (value == null)
			Files.deleteIfExists(DEVICE.resolve(name));
		else
			Files.writeString(DEVICE.resolve(name), value);
	}

	ActivityController<MainActivity> launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.normerix");
		// Checks that the manifest's launch entry resolves to MainActivity before setup() takes
		// the activity through create, start and resume.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	static String state(MainActivity activity) {
		// Runs the tasks already posted to the main looper, so the result of a finished check is
		// on screen before the text is read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.state.getText().toString();
	}

	static String click(MainActivity activity, View button) {
		button.performClick();
		return state(activity);
	}

	static void tick(int seconds) {
		// Moves the paused looper's clock forward, which fires delayed tasks such as the repeating
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Sends a code through code entry, which the first FAIL opened. */
	static String enter(MainActivity activity, String code) {
		activity.editcode.setText(code);
		return click(activity, activity.btncheck2);
	}

	@Test
	public void startShowsTheMainScreenAndTheCodeImage() throws Exception {
		startServer("busy=true\n");
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		assertEquals("localhost", activity.url0);
		assertEquals(activity.getString(R.string.later), state(activity)); // checked at once
		for (View row : new View[] {activity.row2, activity.row3, activity.row4, activity.row5})
			assertEquals(View.GONE, row.getVisibility());
		assertEquals(View.VISIBLE, activity.row6.getVisibility());
		assertEquals(View.VISIBLE, activity.btncheck1.getVisibility());
		assertEquals(View.INVISIBLE, activity.btncheck2.getVisibility());
		assertTrue(activity.image.isEnabled());
		assertEquals(64, ((BitmapDrawable) activity.image.getDrawable()).getBitmap().getWidth());

		controller.pause().stop().destroy(); // the loop's checks end with the screen
		settings("");
		// With busy removed, a check that still ran during these 31 seconds would change the
		// state, so an unchanged state shows the checks stopped.
		tick(31);
		assertEquals(activity.getString(R.string.later), state(activity));
	}

	@Test
	public void codeEntryActivatesTheDeviceOnce() throws Exception {
		startServer("");
		MainActivity activity = launch().get();
		assertEquals(activity.getString(R.string.fail0), state(activity));
		for (View row : new View[] {activity.row2, activity.row3, activity.row4, activity.row5})
			assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals(View.GONE, activity.row6.getVisibility());
		assertEquals(View.GONE, activity.btncheck1.getVisibility());
		assertEquals(View.VISIBLE, activity.btncheck2.getVisibility());

		// An empty code sent from the keyboard's done action gets the same fail1 answer as a wrong
		// code.
		activity.editcode.setText("");
		activity.editcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(activity.getString(R.string.fail1), state(activity));
		assertEquals(activity.getString(R.string.fail1), enter(activity, "99999999"));
		activity.editcode.setText("1234567");
		activity.editcode.append("8");
		// The field groups the eight digits as four, a space, and four, and the server strips the
		// space before comparing codes.
		assertEquals("1234 5678", activity.editcode.getText().toString());
		assertEquals("Passed (12345678)", click(activity, activity.btncheck2));
		// The saved answer is XORed with the repeated shared key, so XORing it again with the same
		// key gives back the JSON.
		byte[] saved = Files.readAllBytes(DEVICE.resolve("saved")), key = "shared-secret-key".getBytes();
		for (int i = 0; i < saved.length; i++)
			saved[i] ^= key[i % key.length];
		assertEquals("{\"pcbsn\":\"PCB2026000001\",\"code\":\"12345678\"}", new String(saved));

		// A fresh launch passes without a code because the server still holds this serial as
		// activated.
		assertEquals(activity.getString(R.string.pass), state(launch().get())); // known to the server now
		// A new serial counts as a different device, so it starts at fail0 and is told the code is
		// already used.
		device("pcbsn", "PCB2026000002");
		MainActivity other = launch().get();
		assertEquals(activity.getString(R.string.fail0), state(other));
		assertEquals(activity.getString(R.string.used), enter(other, "12345678"));
	}

	@Test
	public void checkWithoutServerShowsNetworkError() throws Exception {
		MainActivity activity = launch().get();
		// No server is running yet, so the first check cannot connect.
		assertEquals(activity.getString(R.string.errornet), state(activity));
		startServer("busy=true\n");
		assertEquals(activity.getString(R.string.later), click(activity, activity.btncheck1));
	}

	/** The last check called dosum (the stand-in's sum file), and the next check does not call it again. */
	static void assertDosumOnce(MainActivity activity) throws IOException {
		assertEquals("0", Files.readString(DEVICE.resolve("sum")));
		device("sum", null);
		click(activity, activity.btncheck1);
		assertFalse(Files.exists(DEVICE.resolve("sum")));
	}

	@Test
	public void blacklistedDeviceCallsDosumOnce() throws Exception {
		device("black", "1");
		MainActivity activity = launch().get();
		assertEquals(activity.getString(R.string.errornet), state(activity));
		assertDosumOnce(activity);

		// Listing the serial under black makes the server answer DENY, which the app shows as
		// errorserver.
		startServer("black=PCB2026000001\n");
		assertEquals(activity.getString(R.string.errorserver), click(activity, activity.btncheck1));
		assertDosumOnce(activity);
	}

	@Test
	public void passRebootsOnlyWhileResumed() throws Exception {
		startServer("");
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		assertEquals("Passed (12345678)", enter(activity, "12345678"));
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		controller.pause().stop();
		tick(10);
		// No reboot is broadcast during the 10 seconds the activity is stopped, even though the
		// activation passed.
		assertTrue(app.getBroadcastIntents().isEmpty());
		controller.restart().resume();
		// Once resumed, the reboot broadcast is sent within 5 seconds.
		tick(5);
		Intent reboot = app.getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_REBOOT, reboot.getAction());
		assertEquals(1, reboot.getIntExtra("nowait", 0));
		assertEquals(3, reboot.getIntExtra("interval", 0));
		assertEquals(0, reboot.getIntExtra("window", -1));

		assertEquals(activity.getString(R.string.rebooting), click(activity, activity.btn_reboot));
	}

	@Test
	public void withoutNetworkWifiIsTurnedOnAndItsSettingsOpen() {
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// With no active network, launching turns Wi-Fi on and opens the Wi-Fi settings.
		network.setActiveNetworkInfo(null);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		MainActivity activity = launch().get();
		assertTrue(wifi.isWifiEnabled());
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
		assertTrue(settings.getBooleanExtra("testmode", false));

		// Turning Wi-Fi off again shows that the cancel button repeats the same steps.
		wifi.setWifiEnabled(false);
		activity.btn_cancle.performClick();
		assertTrue(wifi.isWifiEnabled());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void screenOffStopsTheLoopsChecks() throws Exception {
		startServer("busy=true\n");
		MainActivity activity = launch().get();
		assertEquals(activity.getString(R.string.later), state(activity));
		settings("");
		// Settings were changed to answer FAIL, but while the screen is off 61 seconds pass with
		// no change in state.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		tick(61);
		assertEquals(activity.getString(R.string.later), state(activity));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// After the screen is back on, a check within 30 seconds picks up the new FAIL answer.
		tick(30);
		assertEquals(activity.getString(R.string.fail0), state(activity));
	}

	@Test
	public void missingDeviceValueSendsNothing() throws Exception {
		startServer("");
		device("mac", null);
		MainActivity activity = launch().get();
		// With the mac value missing, nothing is sent, and the state stays at its placeholder
		// text.
		assertEquals("...", state(activity));
		device("sa", null); // no server address: nothing to reach
		assertEquals(activity.getString(R.string.errornet), state(launch().get()));
	}
}
