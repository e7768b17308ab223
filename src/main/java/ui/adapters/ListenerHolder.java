package ui.adapters;

import com.dorvavo.magclonerreader.data.requests.RequestLoader;

/**
 * Holds a single image request in a public field.
 */
public class ListenerHolder {
	public RequestLoader.ImageRequest listener;

}
