package com.norlaRio.MobileAssistant.orders;

/**
 * An order status of the store: its id, its name and whether it is ticked in a status filter.
 */
public class StatusModel {
	
	String code = null;
	String name = null;
	/**
	 * Mutable, so a filter list can keep each tick state in the model itself.
	 */
	boolean selected = false;
	
	public StatusModel(String code, String name, boolean selected) {
		super();
		this.code = code;
		this.name = name;
		this.selected = selected;
	}
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	
}
