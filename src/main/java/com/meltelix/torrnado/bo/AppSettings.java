/*
 * A mutable holder for list view state: filters, search text, active account, sort order and
 * direction, layout, refresh interval and whether filters are remembered.
 */
package com.meltelix.torrnado.bo;

public class AppSettings {
	public Filter filter;
	public String trackerFilter;
	public String locationFilter;
	public String searchText;
	public Account activeAccount;
	public SortingOrder sortingOrder;
	public SortingDirection orderDirection;
	public int torrentListLayout;
	public boolean rememberFilter;
	public int refreshIntervalInSec;
}
