/*
 * Plain data record for one issue: ids, title, page count, content and cover URLs, tags and
 * download flags.
 */
package model;

import java.util.ArrayList;

public class IssueEntry {
	public int issueId;
	public int magazineId;
	public String title;
	public int pageCount;
	public int version;
	public String coverUrl;
	public String contentUrl;
	public ArrayList<String> tags;
	public boolean isDownloaded;
	public boolean isComplete;
	public int downloadState;
}
