/*
 * Drives MainActivity under Robolectric and checks what the page's two JavaScript bridges,
 * ToosmartUtils and Billing, report and do. Each test calls start, which sets the external storage
 * state, builds and resumes the activity, then takes the WebView, its shadow, both bridges and the
 * storage root from the running activity. A test that calls start twice works on the second
 * activity from then on. Tests that change static flags on MainActivity or the stub Inventory
 * leave them at their starting values when done, since statics outlive a single test.
 */
package com.dorratro.toddlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import common.services.billing.Billing;
import common.services.billing.Inventory;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The script URL the page is sent when the no-ads button should be removed.
	 */
	private static final String REMOVE_BUTTON = "javascript:removePurchaseNoAdsButton()";
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView view;
	private ShadowWebView page;
	private ToosmartUtils utils;
	private Billing billing;
	/**
	 * External storage root; file checks below resolve paths against it to see what the bridge
	 * wrote.
	 */
	private File storage;

	private void start(String storageState) {
		// Set before the activity is built, and it stays in effect for every bridge call the test
		// makes afterwards.
		ShadowEnvironment.setExternalStorageState(storageState);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// MainActivity gives its content frame a single child, the WebView passed to
		// setContentView.
		view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view.getSettings().getJavaScriptEnabled());
		page = shadowOf(view);
		// Returns the object the activity registered under this name with addJavascriptInterface.
		utils = (ToosmartUtils) page.getJavascriptInterface("ToosmartUtils");
		billing = (Billing) page.getJavascriptInterface("Billing");
		storage = Environment.getExternalStorageDirectory();
	}

	private void start() {
		start(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void startLoadsThePageWithBothBridges() {
		start();
		assertEquals("file:///android_asset/www/index.html", page.getLastLoadedUrl());
		assertTrue(utils != null && billing != null);
	}

	@Test
	public void settingsReportMainActivityFlags() {
		start();
		// The bridge was made before the flags change, so matching values in both passes show it
		// reads the statics at call time. The last pass, with on false, leaves all three flags at
		// their declared values.
		for (boolean on : new boolean[] {true, false}) {
			MainActivity.DEBUGjavascript = MainActivity.googlePlayStorePromotion = on;
			MainActivity.inAppBillingActivated = !on;
			assertEquals(on, utils.DebugMode());
			assertEquals(!on, utils.inAppBillingActivated());
			assertEquals(on, utils.googlePlayStorePromotion());
		}
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void deviceFacts() {
		ShadowBuild.setModel("Tab 7");
		start();
		assertEquals("Android", utils.getPlatform());
		assertEquals(35, utils.getSDKBuildnr());
		assertEquals("Tab 7", utils.getDeviceModel());
		assertEquals(320.0, utils.getDpi(), 0);
	}

	@Test
	public void storageFacts() {
		// Without mounted storage, no app folder can be made; the second start below replaces the
		// activity and both bridges.
		start(Environment.MEDIA_REMOVED);
		assertFalse(utils.isSDCardPresent());
		assertFalse(utils.getAppFolder("pages"));
		start();
		assertTrue(utils.isSDCardPresent());
		assertEquals("file:///" + storage, utils.getStoragePath());
	}

	@Test
	public void appStatusIsTheLastValueSet() {
		start();
		// Nothing has been set yet, so the status is null.
		assertNull(utils.getAppStatus());
		utils.setAppStatus("playing");
		utils.setAppStatus("paused");
		assertEquals("paused", utils.getAppStatus());
	}

	@Test
	public void installedApps() {
		start();
		assertFalse(utils.appInstalled("com.example.game"));
		for (String name : new String[] {"com.example.game", "com.facebook.katana"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(activity.getPackageManager()).installPackage(info);
		}
		assertTrue(utils.appInstalled("com.example.game"));
		// The package is installed, yet this stays false until setFacebookInstalled is called, so
		// the value is a stored flag rather than a package query.
		assertFalse(utils.getFacebookInstalled());
		utils.setFacebookInstalled();
		assertTrue(utils.getFacebookInstalled());
	}

	@Test
	public void sendMailNamesTheAppInTheSubject() {
		start();
		// The default locale is shared by the whole JVM, so it is put back in the finally block.
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.ENGLISH);
			assertEquals("mailto:contact%40mail.example?subject=Toddlers&body=", sentMail());
			Locale.setDefault(Locale.GERMAN);
			// A non-English locale makes the subject repeat the app name in parentheses.
			assertEquals("mailto:contact%40mail.example?subject=Toddlers (Toddlers)&body=", sentMail());
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * sendMail must start a chooser that wraps an ACTION_SENDTO intent; the mail intent's mailto
	 * URI is returned for comparison.
	 */
	private String sentMail() {
		utils.sendMail();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		return mail.getDataString();
	}

	@Test
	public void networkConnection() {
		start();
		assertTrue(utils.isConnectingToInternet());
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			// Every network type known to the shadow manager is marked disconnected, so no
			// connection is left to find.
			shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
		}
		assertFalse(utils.isConnectingToInternet());
	}

	@Test
	public void appFolderStaysUnderStorage() {
		start();
		assertTrue(utils.getAppFolder("app/pages"));
		assertTrue(new File(storage, "app/pages").isDirectory());
		// Asking again for a folder that already exists still gives true.
		assertTrue(utils.getAppFolder("app/pages"));
		// A path that climbs above the storage root is refused, and nothing is created beside it.
		assertFalse(utils.getAppFolder("../x"));
		assertFalse(new File(storage.getParentFile(), "x").exists());
	}

	@Test
	public void saveAndLoadContent() throws Exception {
		start();
		utils.getAppFolder("app");
		utils.saveContent("a.txt", "first", "app");
		assertEquals("first", utils.loadContent("app", "a.txt"));
		utils.saveContent("a.txt", "second", "app");
		assertEquals("second", utils.loadContent("app", "a.txt"));
		// A missing file reads as an empty string rather than an error.
		assertEquals("", utils.loadContent("app", "missing.txt"));
		// A folder of ".." makes the save throw, and no file appears above the storage root.
		assertThrows(IOException.class, () -> utils.saveContent("out.txt", "x", ".."));
		assertFalse(new File(storage.getParentFile(), "out.txt").exists());
	}

	@Test
	public void saveImageDecodesBase64() throws Exception {
		start();
		utils.getAppFolder("app");
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
		String b64 = Base64.encodeToString(png, Base64.DEFAULT);
		// The same bytes are saved once with a data URL prefix and once bare; both files must hold
		// the original bytes.
		utils.saveImageB64("data:image/png;base64," + b64, "a.png", "app", true);
		utils.saveImageB64(b64, "b.png", "app", true);
		assertArrayEquals(png, Files.readAllBytes(new File(storage, "app/a.png").toPath()));
		assertArrayEquals(png, Files.readAllBytes(new File(storage, "app/b.png").toPath()));
	}

	@Test
	public void savedPagesListEveryFile() throws Exception {
		start();
		utils.getAppFolder("app");
		utils.saveContent("a.png", "a", "app");
		utils.saveContent("b.png", "b", "app");
		String[] names = utils.getAllSavedColoringPages("app").split(",");
		Arrays.sort(names);
		// The listing holds an empty entry that is not at its end, because split drops trailing
		// empty strings; ",a.png,b.png", for example, gives "", "a.png" and "b.png", and sorting
		// puts "" first.
		assertArrayEquals(new String[] {"", "a.png", "b.png"}, names);
		assertEquals("", utils.getAllSavedColoringPages("missing"));
	}

	@Test
	public void pauseJavascriptFromTheBridgeThread() throws Exception {
		start();
		// pauseJavascript is called off the main thread and waited for; idling the main looper
		// then runs whatever it posted, and the test passes if nothing throws.
		CompletableFuture.runAsync(utils::pauseJavascript).get();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void moveToBackground() {
		start();
		utils.moveToBackground();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void buyNoads() {
		start();
		assertFalse(billing.boughtNoads());
		ShadowActivity shadow = shadowOf(activity);
		// A cancelled purchase is tried first, then a completed one, so boughtNoads must stay
		// false after the first and turn true after the second.
		for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
			billing.onButtonBuyClicked();
			ShadowActivity.IntentForResult store = shadow.getNextStartedActivityForResult();
			assertEquals(0, store.requestCode);
			// The result reaches MainActivity.onActivityResult, which hands it to Billing.
			shadow.receiveResult(store.intent, result, null);
			assertEquals(result == Activity.RESULT_OK, billing.boughtNoads());
		}
		// After the completed purchase, the button removal is expected exactly 3000 ms later: not
		// at 2999 ms, but after one more millisecond.
		ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
		assertFalse(REMOVE_BUTTON.equals(page.getLastLoadedUrl()));
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(REMOVE_BUTTON, page.getLastLoadedUrl());
	}

	@Test
	public void buyNoadsWithoutBillingRemovesTheButton() {
		// Set before start so onCreate skips billing setup; finally restores it even if start
		// throws.
		MainActivity.inAppBillingActivated = false;
		try {
			start();
		} finally {
			MainActivity.inAppBillingActivated = true;
		}
		// With billing off, the click removes the button at once and opens no store screen.
		billing.onButtonBuyClicked();
		assertEquals(REMOVE_BUTTON, page.getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void restoreAnEarlierPurchase() {
		// The owned set must hold the item while onCreate runs, since the inventory query made
		// there reads it; the second start sees an empty set.
		Inventory.owned.add("noads");
		try {
			start();
		} finally {
			Inventory.owned.clear();
		}
		assertTrue(billing.boughtNoads());
		start();
		assertFalse(billing.boughtNoads());
	}

	@Test
	public void restartLoadsThePageAgain() {
		start();
		// A script URL is loaded first so that a page reload shows up as a change in the last
		// loaded URL.
		view.loadUrl("javascript:x()");
		controller.stop().restart();
		assertEquals("file:///android_asset/www/index.html", page.getLastLoadedUrl());
		activity.setPreventRestart(true);
		view.loadUrl("javascript:x()");
		// With the flag set, one restart keeps the current page, and that restart clears the flag,
		// so the next restart reloads the page.
		controller.stop().restart();
		assertEquals("javascript:x()", page.getLastLoadedUrl());
		controller.stop().restart();
		assertEquals("file:///android_asset/www/index.html", page.getLastLoadedUrl());
	}
}
