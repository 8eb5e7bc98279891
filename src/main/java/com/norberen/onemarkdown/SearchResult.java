/*
 * Holds a success flag, id and modified time; defaults: false, empty, epoch.
 */
package com.norberen.onemarkdown;

import java.util.Date;

public class SearchResult {	
	public boolean success = false;
	public String id = "";
	public Date modifiedTime = new Date(0);
}
