package com.velsavia.apps.mip;

/**
 * Enumeration for types of shutters available.
 */
enum ShutterType {
	/**
	 * No shutter.
	 */
	NONE("None"),
	/**
	 * A rectangular shutter.
	 */
	RECTANGULAR("Rectangular"),
	/**
	 * An elliptical shutter.
	 */
	ELLIPTICAL("Elliptical");
	
	/** Label for menu item. */
	final String label;

	/**
	 * Constructor.
	 * @param label label for menu item.
	 */
	private ShutterType(String label) {
		// This label becomes the radio button text in ShutterPanel, so changing it changes the
		// panel.
		this.label = label;
	}
}
