/*
 * Receives the NavItem chosen from a drawer button.
 */
package ui.drawer;

public interface NavigationListener {

    public void selectNav(NavigationDrawer.NavItem nav);

}
