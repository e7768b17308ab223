/*
 * Holds one cover image request in a public field.
 */
package ui.adapters;

import com.dorvavo.magclonerreader.network.image.RequestLoader;

public class ListenerHolder {
	public RequestLoader.ImageRequest coverRequest;

}
