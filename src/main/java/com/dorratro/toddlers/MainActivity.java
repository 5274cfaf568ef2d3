package com.dorratro.toddlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import common.services.billing.Billing;
import common.services.billing.BillingInventory;

public class MainActivity extends Activity {
	public static boolean DEBUGjavascript = false;
	public static boolean DEBUGjava = false;
	public static boolean inAppBillingActivated = true;
	public static boolean googlePlayStorePromotion = false;
	static final String PAGE = "file:///android_asset/www/index.html";
	public boolean bought_noads = false;
	private WebView mAppView;
	private Billing mBilling;
	private boolean preventRestart = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppView = new WebView(this);
		mAppView.getSettings().setJavaScriptEnabled(true);
		setContentView(mAppView);
		mAppView.addJavascriptInterface(new ToosmartUtils(this, mAppView), "ToosmartUtils");
		mBilling = new Billing(this, mAppView);
		mAppView.addJavascriptInterface(mBilling, "Billing");
		if (inAppBillingActivated) {
			mBilling.initialiseBilling();
			// restores an earlier purchase
			new BillingInventory(this, mAppView).initialiseBilling();
		}
		mAppView.loadUrl(PAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mBilling.onActivityResult(requestCode, resultCode, data);
	}

	// Coming back to the front starts the page over, unless restart was prevented for this return.
	@Override
	protected void onRestart() {
		super.onRestart();
		if (preventRestart) {
			preventRestart = false;
		} else {
			mAppView.loadUrl(PAGE);
		}
	}

	// Timers that the page paused through ToosmartUtils.pauseJavascript run again when the screen comes back.
	@Override
	protected void onResume() {
		super.onResume();
		mAppView.resumeTimers();
	}

	public void setPreventRestart(boolean prevent) {
		preventRestart = prevent;
	}

	public void setNoads(boolean noads) {
		bought_noads = noads;
	}

	// Bridge calls come from another thread; the WebView takes calls on the UI thread only.
	public void runJavaScriptFunction(final String function) {
		runOnUiThread(new Runnable() {
			public void run() {
				mAppView.loadUrl("javascript:" + function);
			}
		});
	}

	public void Logger(String message) {
		if (DEBUGjava)
			Log.d("Toddlers", message);
	}
}
