package billing;

/**
 * Stand-in for Google Play In-app Billing v3's IabResult (Google's billing sample): a billing
 * response code and its message, as IabHelper reports them.
 */
public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public String getMessage() {
		return message;
	}
}
