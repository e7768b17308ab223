package ui.adapters.listeners;

/**
 * Receives the list position of a tapped category.
 */
public interface CategoryClickListener {
	void onItemClick(int position);
}
