package com.norlaRio.MobileAssistant.app_widget;

/**
 * A store connection in a spinner or list: its title and its id in the Stores table.
 */
public class SpinnerData {
	private String spinnerText;
	/**
	 * The store id, kept as text.
	 */
	private String value;

	public SpinnerData(String spinnerText, String value) {
		this.spinnerText = spinnerText;
		this.value = value;
	}

	public String getSpinnerText() {
		return spinnerText;
	}

	public String getValue() {
		return value;
	}

	// ArrayAdapter shows the title
	public String toString() {
		return spinnerText;
	}
}
