/*
 * Connects a one-time "noads" purchase between the page and in-app billing. initialiseBilling must
 * run before onButtonBuyClicked can buy anything, because it creates the helper and sets the ready
 * flag from its setup callback. onActivityResult passes results on to the helper, and the purchase
 * listener then records the purchase through MainActivity and tells the page.
 */
package common.services.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorratro.toddlers.MainActivity;
import com.dorratro.toddlers.R;

public class Billing extends Activity {
	private WebView mAppView;
	private MainActivity mGap;
	private IabHelper mHelper;
	/**
	 * False until the setup callback reports success, so after a failed setup, buy clicks only
	 * hide the button.
	 */
	private boolean mBillingServiceReady;
    final Handler handler = new Handler();
	
	// Constructor
	public Billing(MainActivity gap, WebView view) {
		mAppView = view;
		mGap = gap;
	}

	// controleert of is gekocht of niet
	@JavascriptInterface
	public boolean boughtNoads() {
		return mGap.bought_noads;
	}

    public void initialiseBilling() {
		 // Later calls do nothing once a helper exists, so setup runs at most once per instance.
		 if (mHelper == null) {
			 mGap.Logger("BILLING Start upgradeactivity");
			 mHelper = new IabHelper(mGap, mGap.getResources().getString(R.string.PlaySleutel));

			 mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
				 @Override
				 public void onIabSetupFinished(IabResult result) {
					 if (mHelper != null) {
						 if (!result.isSuccess()) {
							 mGap.Logger("Problem setting up in-app billing: " + result.getMessage());
						 } else {
                             mBillingServiceReady = true;
                         }
					 }
				 }
			 });
		 }
	}

    // User clicked "buy" button.
	@JavascriptInterface
    public void onButtonBuyClicked() {
		// If billing is not ready, the page is told to remove its buy button instead of starting a
		// purchase.
		if (!mBillingServiceReady) {
			mGap.runJavaScriptFunction("removePurchaseNoAdsButton()");
			mGap.Logger("BILLING purchase required but no play store ffound......");
		}
		else {
			mGap.Logger("BILLING purchase required. Let's start...");
			mGap.setPreventRestart(true);
			// Starts the "noads" purchase with request code 0; the outcome arrives at
			// mPurchaseFinishedListener.
			mHelper.launchPurchaseFlow(mGap, "noads", 0, mPurchaseFinishedListener);
		}
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null) {
			mGap.Logger("BILLING onActivityResult");
	        mHelper.handleActivityResult(requestCode, resultCode, data);
		}
    }

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (mHelper == null) {
				return;
			}
			// A user cancel ends quietly, with no log, unlike other failures.
			if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
				return;
			}
			if (!result.isSuccess()) {
			    mGap.Logger("Error purchasing: " + result.getMessage());
				return;
			}
			else if (info.getSku().equals("noads")) {
				mGap.Logger("BILLING success! thanks!!");
				mGap.setNoads(true);
                // The button is removed three seconds after setNoads(true), through the handler
                // created with this object.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mGap.runJavaScriptFunction("removePurchaseNoAdsButton()");
                    }
                }, 3000);
			}
		}
    };

}
