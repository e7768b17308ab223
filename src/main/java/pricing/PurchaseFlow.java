package pricing;

/**
 * The restore step of a purchase flow.
 */
public class PurchaseFlow {

	/** Told once every purchase the store reports has been sent to the service. */
	public interface RestoreListener {
		void onRestoreComplete();
	}
}
