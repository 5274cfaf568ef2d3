/*
 * Stand-in for the Play billing service: the items bought earlier. It holds none unless a
 * test's own call adds one to owned (and clears it after).
 */
package common.services.billing;

import java.util.HashSet;
import java.util.Set;

public class Inventory {
	public static final Set<String> owned = new HashSet<String>();

	public Purchase getPurchase(String sku) {
		return owned.contains(sku) ? new Purchase(sku) : null;
	}
}
