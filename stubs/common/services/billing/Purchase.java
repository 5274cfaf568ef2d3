/* Stand-in for the Play billing service: a purchase of one item. */
package common.services.billing;

public class Purchase {
	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
