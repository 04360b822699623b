package com.norlaRio.MobileAssistant.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack of fragment tags; the last entry is the current page.
 */
public class ActivityStacker {
//ActivityStacker is used to store history of visiting the pages 
//and then use this history to implement back (<) button
	List<String> fragmentTags = new ArrayList<String>();

	public void addLast(String fragmentTag) {	
		fragmentTags.add(fragmentTag);	
	}

	public void removeLast() {
		// Removing from an empty stack does nothing.
		if (fragmentTags.size() > 0)
			fragmentTags.remove(fragmentTags.size() - 1);
	}

	public int getCount() {
		return fragmentTags.size();
	}

	public String getRow(int rowId) {
		// Returns "" on an empty stack or a negative index; an index past the end still throws.
		return (fragmentTags.size() > 0) && (rowId >= 0) ? fragmentTags.get(rowId) : "";
	}
	
	
}
