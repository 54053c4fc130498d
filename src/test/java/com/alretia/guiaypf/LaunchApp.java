/*
 * Runs one full launch as a printout rather than as an assertion check. The shadow registered
 * through @Config echoes every URL the WebView gets. The test answers the permission prompt and
 * fires the page-finished callback by hand, then dumps every file under ypf-guia.
 */
package com.alretia.guiaypf;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Starts MainActivity in Robolectric as Android would, plays the host's part (the user grants the permissions at
 * the prompt, the WebView reports the page loaded), prints each URL the WebView is given and the files the app
 * wrote. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchApp.PrintingWebView.class)
public class LaunchApp {

	@Implements(WebView.class)
	public static class PrintingWebView extends ShadowWebView {
		@Implementation
		protected void loadUrl(String url) {
			System.out.println("WebView <= " + url);
			// Calling the base shadow keeps getLastLoadedUrl recording, and run relies on that
			// when it fires the page-finished callback.
			super.loadUrl(url);
		}
	}

	@Test
	public void run() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		// setup() has already run create through resume, so the permission request exists here.
		// The grant goes into the shadow application and into the results array, which is sized to
		// the request and filled with PERMISSION_GRANTED.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		int[] granted = new int[request.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

		// browser is read only after the grant, because before it the activity has not created it.
		ShadowWebView webView = shadowOf(activity.browser);
		webView.getWebViewClient().onPageFinished(activity.browser, webView.getLastLoadedUrl());
		// Runs the main-looper work that onReady posted, so its URLs are printed before the folder
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		File root = Environment.getExternalStorageDirectory();
		// Files.walk throws if ypf-guia was never created. The stream is closed by the try.
		try (Stream<Path> files = Files.walk(new File(root, "ypf-guia").toPath())) {
			// A for-each over the iterator, instead of forEach, lets Files.readAllBytes throw its
			// checked IOException out of the test.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				System.out.println(root.toPath().relativize(file) + ": " + new String(Files.readAllBytes(file)));
			}
		}
		controller.pause();
	}
}
