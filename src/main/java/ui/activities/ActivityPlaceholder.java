/*
 * An empty public class with no fields or methods.
 */
package ui.activities;

public class ActivityPlaceholder {}
