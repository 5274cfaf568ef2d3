/*
 * Restores an earlier "noads" purchase. initialiseBilling creates the billing helper once, and
 * when setup succeeds, the setup callback queries the inventory. The inventory listener calls
 * MainActivity.setNoads(true) if a "noads" purchase is present. Nothing here clears the flag when
 * no purchase is found.
 */
package common.services.billing;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.dorratro.toddlers.MainActivity;
import com.dorratro.toddlers.R;

public class BillingInventory extends Activity { 
	private WebView mAppView;
	private MainActivity mGap;
	private IabHelper mHelper;

	
	// Constructor
	public BillingInventory(MainActivity gap, WebView view) {
		mAppView = view;
		mGap = gap;
	}

    public void initialiseBilling() {
        if (mHelper == null) {
    		 mHelper = new IabHelper(mGap, mGap.getResources().getString(R.string.PlaySleutel));
    		 // Helper debug logging follows MainActivity.DEBUGjava.
    		 if (MainActivity.DEBUGjava ) {
                 mHelper.enableDebugLogging(true);
    		 }

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
                 @Override
                 public void onIabSetupFinished(IabResult result) {
                     if (mHelper != null) {
                    	 if (!result.isSuccess()) {
                             Log.e("BILING","BILLING Problem setting up in-app billing: " + result.getMessage());
                         } else {
                         	 // The inventory query runs only after setup succeeds; a failed setup
                         	 // is just logged under the tag "BILING".
                         	 mHelper.queryInventoryAsync(iabInventoryListener());
                         }
                     }
                 }
            });
        }
    }

    private IabHelper.QueryInventoryFinishedListener iabInventoryListener() {
        return new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // A failed query or a missing purchase leaves the noads state as it was.
                if (mHelper != null && result.isSuccess()) {
                  	Purchase PurchasePro = inv.getPurchase("noads");
                 	if (PurchasePro != null) {
	                    mGap.Logger("BILLING: product is al eerder aangeschaft....");
	                    mGap.setNoads(true);
                    }
                }
            }
        };
    }
}
