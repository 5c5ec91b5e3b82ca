package billing;

/**
 * Stand-in for the app store's in-app billing service, which sells the "Remove Ad" purchase.
 * There is no store here, so it always answers unpaid. Only a test may mark the purchase as paid,
 * through setRemoveAdPurchasedForTest.
 */
public class BillingService {
	private static boolean removeAdPurchased = false;

	/**
	 * Whether the remove-ads purchase has been paid for. False unless a test said otherwise.
	 */
	public static boolean isRemoveAdPurchased() {
		return removeAdPurchased;
	}

	/**
	 * For tests only: pretends the store reported the remove-ads purchase as paid (true) or not
	 * (false).
	 */
	public static void setRemoveAdPurchasedForTest(boolean purchased) {
		removeAdPurchased = purchased;
	}
}
