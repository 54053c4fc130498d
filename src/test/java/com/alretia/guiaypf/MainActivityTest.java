/*
 * Runs MainActivity under Robolectric with the four permissions granted and plays the WebView's
 * part by hand. It checks what reaches the page as javascript:DeviceInterface URLs and what lands
 * under ypf-guia on external storage. AsyncTask work is queued in a PausedExecutorService, so
 * background file and tile jobs run only when a test calls finishTasks, and main-looper work runs
 * only on idle. Tests call the object from getInterfaceDevice directly and read results from the
 * last loaded URL, the shadow toast and dialog, and the tracker's hit list.
 */
package com.alretia.guiaypf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.alretia.guiaypf.utils.FilesUtils;
import com.google.analytics.tracking.android.EasyTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The order matters, because the permission test compares this array element by element with
	 * the request the activity makes.
	 */
	private static final String[] PERMISSIONS = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	/**
	 * The URL loaded at start, when the internet and GPS checks both pass. Query parameters from a
	 * launch intent are appended after it with &.
	 */
	private static final String PAGE = "file:///android_asset/www/GuiaYpf.html?internet=true&gps=true";

	private final PausedExecutorService tasks = new PausedExecutorService();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private GuiaJavaScriptInterface page;

	@Before
	public void setUp() {
		// This runs before any test builds an activity, so every AsyncTask the activity starts is
		// queued in tasks instead of running at once.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	@After
	public void tearDown() {
		// Tests that already paused or destroyed the activity set controller to null so it is not
		// paused again here.
		if (controller != null) {
			controller.pause();
		}
		// Drops any background job a test left queued.
		tasks.shutdownNow();
	}

	//-->HELPERS:

	private void build(Intent intent) {
		// setup() drives create, start, resume and visible, so whatever the activity does in those
		// steps has happened on return.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
	}

	private void start(Intent intent) {
		// Granting before the build lets the activity find the permissions already held and load
		// the page at once, with no request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		build(intent);
		// This is the same object registered as InterfaceDevice, so calling it stands in for the
		// page's JavaScript calls.
		page = activity.getInterfaceDevice();
	}

	private void start() {
		start(null);
	}

	private void ready() {
		// Fires the registered client's page-finished callback as the WebView would, then idles so
		// work posted by onReady runs.
		shadowOf(activity.browser).getWebViewClient().onPageFinished(activity.browser, PAGE);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finishTasks() {
		tasks.runAll();
		idle();
	}

	private String lastUrl() {
		return shadowOf(activity.browser).getLastLoadedUrl();
	}

	/**
	 * For example, js("onZoomUp()") gives javascript:DeviceInterface.onZoomUp().
	 */
	private static String js(String call) {
		return "javascript:DeviceInterface." + call;
	}

	/**
	 * file("") is the ypf-guia folder itself, used to check that nothing was created.
	 */
	private static File file(String path) {
		return new File(Environment.getExternalStorageDirectory(), "ypf-guia/" + path);
	}

	private static void write(String path, String text) throws Exception {
		// The parent folders are made here so tests can seed files before the activity creates its
		// folders.
		file(path).getParentFile().mkdirs();
		Files.write(file(path).toPath(), text.getBytes());
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(file(path).toPath()));
	}

	private static Map<String, String> lastHit() {
		List<Map<String, String>> hits = EasyTracker.getInstance(RuntimeEnvironment.getApplication()).getHits();
		// Only the newest hit is compared. This throws if nothing has been tracked yet.
		return hits.get(hits.size() - 1);
	}

	private void setInternet(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null info removes the mobile network, which the activity reports to the page as '0'.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, connected
				? ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true)
				: null);
	}

	private LocationManager locationManager() {
		return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	//-->START:

	@Test
	public void startWritesFoldersAndListsThenLoadsThePageWithTheBridge() throws Exception {
		write("tiles/a.png", "png");
		write("tiles/notes.txt", "txt");
		write("data/UserMap1.js", "m");
		write("data/UserRoute1.js", "r");
		write("data/other.js", "o");

		start();

		// Only .png names reach TILES_LIST, only UserMap files reach the maps list and only
		// UserRoute files reach the routes list, so notes.txt and other.js are left out.
		assertEquals("var TILES_LIST = [\"a.png\"];", read("tiles/TilesList.js"));
		assertEquals("var MAPS_LIST = [\"UserMap1.js\"];", read("data/UserMapsList.js"));
		assertEquals("var ROUTES_LIST = [\"UserRoute1.js\"];", read("data/UserRoutesList.js"));
		assertEquals(PAGE, lastUrl());
		ShadowWebView web = shadowOf(activity.browser);
		// The bridge is registered under the name InterfaceDevice and is the same instance
		// getInterfaceDevice returns.
		assertSame(page, web.getJavascriptInterface("InterfaceDevice"));
		assertTrue(web.getWebViewClient() instanceof GuiaWebViewClient);
		assertTrue(activity.browser.getSettings().getJavaScriptEnabled());
		// JavaScript is on, but file URLs may not read other files or other origins.
		assertFalse(activity.browser.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(activity.browser.getSettings().getAllowUniversalAccessFromFileURLs());
	}

	@Test
	public void launchIntentQueryIsAddedToThePageUrl() {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("guia://open?map=UserMap1.js&zoom=12")));

		// For example, the data query map=UserMap1.js&zoom=12 is appended to PAGE after &.
		assertEquals(PAGE + "&map=UserMap1.js&zoom=12", lastUrl());
	}

	//-->PERMISSIONS:

	@Test
	public void missingPermissionsAreAskedAndGrantingThemStartsTheApp() {
		build(null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(255, request.requestCode);
		assertArrayEquals(PERMISSIONS, request.requestedPermissions);
		// Without the permissions, the activity only asks for them, using request code 255, and
		// creates no WebView.
		assertNull(activity.browser);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		activity.onRequestPermissionsResult(255, PERMISSIONS, new int[] {0, 0, 0, 0});

		assertEquals(PAGE, lastUrl());
	}

	@Test
	public void refusedCancelledOrOtherPermissionRequestsLoadNoPage() {
		build(null);
		int denied = PackageManager.PERMISSION_DENIED;

		// One denial, an empty result (a cancelled prompt) and a foreign request code must each
		// leave the app unstarted.
		activity.onRequestPermissionsResult(255, PERMISSIONS, new int[] {0, denied, 0, 0});
		activity.onRequestPermissionsResult(255, PERMISSIONS, new int[0]);
		activity.onRequestPermissionsResult(7, PERMISSIONS, new int[] {0, 0, 0, 0});

		assertNull(activity.browser);
		assertFalse(file("").exists());

		// Lifecycle steps and keys must not fail while there is no WebView. controller is cleared
		// because the activity is already destroyed.
		controller.pause().resume();
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		controller.pause().stop().destroy();
		controller = null;
	}

	//-->PAGE READY:

	@Test
	public void pageReadySendsStartTracksAndAllowsGeolocation() {
		start();
		ready();

		// The onStart JSON carries the folder settings, starting with the data folder path and
		// ending with the UserRoute prefix.
		assertTrue(lastUrl(), lastUrl().startsWith(js("onStart('{\"folders\": {\"data\":\"" + activity.getExternalDataFolder())));
		assertTrue(lastUrl().endsWith("\"prefixName\": \"UserRoute\"}}')"));
		assertEquals("activityStart", lastHit().get("type"));

		// The callback copies its three arguments here, and the expected result is allow true,
		// retain false.
		final Object[] answer = new Object[3];
		shadowOf(activity.browser).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
				(origin, allow, retain) -> { answer[0] = origin; answer[1] = allow; answer[2] = retain; });
		assertArrayEquals(new Object[] {"file://", true, false}, answer);
	}

	//-->CONNECTION WATCH:

	@Test
	public void connectionChangesReachThePageOnlyWhenTheStateChanged() throws Exception {
		start();
		ready();
		String onStart = lastUrl();

		page.notifyBrowserInternetConnection();
		page.notifyBrowserGPSConnection();
		idle();
		// With no change since start, neither check sends anything, so the last URL is still
		// onStart.
		assertEquals(onStart, lastUrl());

		setInternet(false);
		page.notifyBrowserInternetConnection();
		awaitUrl(js("onInternetConnection('0')"));

		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		page.notifyBrowserGPSConnection();
		awaitUrl(js("onGPSConnection('0')"));

		setInternet(true);
		// The connectivity broadcast reaches the same check as the direct call and sends '1' once
		// the network is back.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitUrl(js("onInternetConnection('1')"));
	}

	/** The check that onReady starts runs on a timer thread too: whichever sees the change first calls the page. */
	private void awaitUrl(String expected) throws InterruptedException {
		idle();
		// Polls at most 100 times at 10 ms, about one second, idling each round so work the timer
		// thread posted to the main looper runs.
		for (int i = 0; i < 100 && !expected.equals(lastUrl()); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(expected, lastUrl());
	}

	//-->TOAST, DIALOG, LEAVING:

	@Test
	public void toastIsShownThenCancelled() {
		start();
		page.showToast("Ruta guardada");
		// The toast is kept before cancelling so its cancelled flag can be read afterwards.
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("Ruta guardada", ShadowToast.getTextOfLatestToast());

		page.cancelToast();

		assertTrue(shadowOf(toast).isCancelled());
	}

	@Test
	public void dialogShowsTitleMessageAndOk() {
		start();
		page.showDialog("Aviso", "Sin conexion");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Aviso", shadowOf(dialog).getTitle());
		assertEquals("Sin conexion", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void closeAppAsksFirstAndExitAppMovesTheTaskBack() {
		start();
		page.closeApp("Salir", "Se cierra la app");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Se cierra la app", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// closeApp only asks; the task moves back only when exitApp is called.
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		page.exitApp();

		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	//-->DATA FILES:

	@Test
	public void savedAndChunkedTextGoesUnderData() throws Exception {
		start();
		page.saveToFile("saved", "UserMap1.js", "var MAP = 1;");
		// Runs the queued save, then idles so the result reaches the page. A save reports an empty
		// second argument.
		finishTasks();
		assertEquals(js("onOperationSuccess('saved','')"), lastUrl());
		assertEquals("var MAP = 1;", read("data/UserMap1.js"));

		// Chunks are joined in call order between beginWrite and endWrite and written under the
		// name passed to endWrite.
		page.beginWrite();
		page.write("var ROUTE");
		page.write(" = 2;");
		page.endWrite("written", "UserRoute1.js");
		finishTasks();

		assertEquals(js("onOperationSuccess('written','')"), lastUrl());
		assertEquals("var ROUTE = 2;", read("data/UserRoute1.js"));
	}

	@Test
	public void removeFileDeletesTheDataFile() throws Exception {
		start();
		write("data/UserMap1.js", "m");

		page.removeFile("removed", "UserMap1.js");
		finishTasks();

		// Unlike a save, a removal reports the removed name.
		assertEquals(js("onOperationSuccess('removed','UserMap1.js')"), lastUrl());
		assertFalse(file("data/UserMap1.js").exists());
	}

	@Test
	public void dataPathsThatLeaveDataAreRefused() {
		start();
		// A name that climbs out of data is refused with 'Invalid path', and nothing is written
		// beside data.
		page.saveToFile("saved", "../x.js", "text");
		finishTasks();
		assertEquals(js("onOperationError('saved','Invalid path')"), lastUrl());
		assertFalse(file("x.js").exists());

		page.removeFile("removed", "../tiles/TilesList.js");
		finishTasks();
		assertEquals(js("onOperationError('removed','Invalid path')"), lastUrl());
		// TilesList.js still exists, which shows that the removal was refused.
		assertTrue(file("tiles/TilesList.js").exists());
	}

	//-->TILES:

	@Test
	public void tileIsDownloadedOnceIntoTiles() throws Exception {
		start();
		File source = File.createTempFile("tile", ".png");
		Files.write(source.toPath(), new byte[] {1, 2, 3});

		// A file URI as the source lets the download run with no network.
		page.saveTile("tile", source.toURI().toString(), "12.png");
		finishTasks();
		assertEquals(js("onOperationSuccess('tile','12.png')"), lastUrl());
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file("tiles/12.png").toPath()));

		source.delete();
		// The source is gone, yet the save succeeds with an empty name, because 12.png already
		// exists in tiles and is not fetched again.
		page.saveTile("tile", source.toURI().toString(), "12.png");
		finishTasks();
		assertEquals(js("onOperationSuccess('tile','')"), lastUrl());
	}

	@Test
	public void removeTileDeletesItOrReportsThatThereWasNone() throws Exception {
		start();
		write("tiles/12.png", "png");

		page.removeTile("removed", "12.png");
		finishTasks();
		assertEquals(js("onOperationSuccess('removed','12.png')"), lastUrl());
		assertFalse(file("tiles/12.png").exists());

		page.removeTile("removed", "12.png");
		finishTasks();
		// A second removal finds nothing and reports an empty name instead of an error.
		assertEquals(js("onOperationSuccess('removed','')"), lastUrl());
	}

	@Test
	public void tileNamesThatLeaveTilesAndFailedDownloadsReachThePageAsErrors() {
		start();
		// The \\' in Java becomes \' in the URL, so the quotes around the bad name stay inside the
		// JavaScript string.
		String refused = js("onOperationError('tile','Nombre de archivo invalido: \\'../x.png\\'')");
		page.saveTile("tile", "file:///dev/null", "../x.png");
		finishTasks();
		assertEquals(refused, lastUrl());

		page.removeTile("tile", "../x.png");
		finishTasks();
		// Removal applies the same name check and sends the same message.
		assertEquals(refused, lastUrl());

		// A source that does not exist gives an error to the page and leaves no partial tile
		// behind.
		page.saveTile("failed", new File(file(""), "missing.png").toURI().toString(), "13.png");
		finishTasks();
		assertTrue(lastUrl(), lastUrl().startsWith(js("onOperationError('failed','")));
		assertFalse(file("tiles/13.png").exists());
	}

	//-->GPS:

	@Test
	public void gpsLocationIsEmptyUntilThereIsAFix() {
		start();
		page.calculateGPSLocation();
		// With no fix yet, the answer is empty and arrives at once, with no task to run.
		assertEquals(js("onOperationSuccess('calculateGPSLocation','')"), lastUrl());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-34.6);
		fix.setLongitude(-58.4);
		shadowOf(locationManager()).simulateLocation(fix);
		idle();
		page.calculateGPSLocation();

		// Latitude and longitude are joined by a semicolon, so -34.6 and -58.4 give -34.6;-58.4.
		assertEquals(js("onOperationSuccess('calculateGPSLocation','-34.6;-58.4')"), lastUrl());

		controller.pause().stop().destroy();
		controller = null;
		// After destroy, no GPS listener is left registered.
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	//-->TRACKING:

	@Test
	public void pageEventsAndActivityStartStopAreTracked() {
		start();
		ready();
		assertEquals("activityStart", lastHit().get("type"));

		page.tracking("Mapa", "zoom", "12");
		// tracking passes 1 as the value, and the field order comes from the tracker's map.
		assertEquals("{type=event, category=Mapa, action=zoom, label=12, value=1}", lastHit().toString());

		controller.pause().stop();
		controller = null;
		idle();
		// Stopping the activity sends the stop hit.
		assertEquals("activityStop", lastHit().get("type"));
	}

	//-->KEYS:

	@Test
	public void keysReachThePageUnlessATextFieldHasTheFocus() {
		start();
		WebView web = activity.browser;
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, null);
		assertEquals(js("onMenuButton()"), lastUrl());
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
		assertEquals(js("onBackButton()"), lastUrl());
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		assertEquals(js("onZoomDown()"), lastUrl());
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		assertEquals(js("onZoomUp()"), lastUrl());

		// An EDIT_TEXT hit result means a text field has focus. The menu key is then not sent, so
		// the last URL stays onZoomUp.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null));
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, null);

		assertEquals(js("onZoomUp()"), lastUrl());
	}

	//-->PAUSE AND RESUME:

	@Test
	public void resumeAfterPauseWritesTheListsAgain() throws Exception {
		start();
		ready();
		controller.pause();
		write("tiles/b.png", "png");
		write("data/UserMap2.js", "m");
		write("data/UserRoute2.js", "r");

		// resume rewrites all three lists from what is on disk now, so only the new files appear.
		controller.resume();

		assertEquals("var TILES_LIST = [\"b.png\"];", read("tiles/TilesList.js"));
		assertEquals("var MAPS_LIST = [\"UserMap2.js\"];", read("data/UserMapsList.js"));
		assertEquals("var ROUTES_LIST = [\"UserRoute2.js\"];", read("data/UserRoutesList.js"));
	}

	//-->ASSETS:

	@Test
	public void assetListingKeepsTheFilesOfThatType() throws Exception {
		start();

		// Only names with the given extension under assets/www are listed.
		assertEquals(Arrays.asList("GuiaYpf.html"), new FilesUtils(activity).getFilesListAssets("www", "html"));
	}
}
