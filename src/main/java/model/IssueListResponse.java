/*
 * Wraps a list of IssueEntry records in its items field.
 */
package model;

import java.util.ArrayList;

public class IssueListResponse {
	public ArrayList<IssueEntry> items;
}
