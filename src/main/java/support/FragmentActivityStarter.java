/*
 * Starts an activity for a result through the fragment's host activity, using the given request
 * code.
 */
package support;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class FragmentActivityStarter {
	public static void startActivityForResult(Fragment fragment, Intent intent, int requestCode, Bundle options) {
		fragment.getActivity().startActivityForResult(intent, requestCode);
	}
}
