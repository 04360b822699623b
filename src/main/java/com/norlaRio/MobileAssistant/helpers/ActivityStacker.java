package com.norlaRio.MobileAssistant.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack of fragment tags; the last entry is the current page.
 */
public class ActivityStacker {
//ActivityStacker is used to store history of visiting the pages 
//and then use this history to implement back (<) button
	List<String> acti = new ArrayList<String>();

	public void addLast(String fragmentTag) {	
		acti.add(fragmentTag);	
	}

	public void removeLast() {
		// Removing from an empty stack does nothing.
		if (acti.size() > 0)
			acti.remove(acti.size() - 1);
	}

	public int getCount() {
		return acti.size();
	}

	public String getRow(int rowId) {
		// Returns "" on an empty stack or a negative index; an index past the end still throws.
		return (acti.size() > 0) && (rowId >= 0) ? acti.get(rowId) : "";
	}
	
	
}
