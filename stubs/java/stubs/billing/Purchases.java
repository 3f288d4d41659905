// Stand-in for in-app billing (Google Play purchases, here the premium fonts): nothing can be bought, every product answers unpaid unless a test's own call sets it.
package stubs.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Purchases {

	private static final Set<String> ourOwned = new HashSet<String>();

	public static synchronized boolean isPurchased(String productId) {
		return ourOwned.contains(productId);
	}

	/**
	 * The purchase flow; no store is reached, so it ends at once and answers whether the product
	 * is owned.
	 */
	public static boolean purchase(Activity activity, String productId) {
		return isPurchased(productId);
	}

	/** For tests only. */
	public static synchronized void setPurchasedForTest(String productId, boolean owned) {
		if (owned) {
			ourOwned.add(productId);
		} else {
			ourOwned.remove(productId);
		}
	}
}
