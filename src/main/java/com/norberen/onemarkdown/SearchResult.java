package com.norberen.onemarkdown;

import java.util.Date;

public class SearchResult {	
	public boolean found = false;
	public String message = "";
	public Date checkedAt = new Date(0);
}
