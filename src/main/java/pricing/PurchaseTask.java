package pricing;

/**
 * A purchase check run by PurchaseHelper.
 */
public class PurchaseTask {

	/** Told when the check has finished. */
	public interface Callback {
		void onComplete();
	}
}
