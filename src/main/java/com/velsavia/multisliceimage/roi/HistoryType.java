package com.velsavia.multisliceimage.roi;

/**
 * The kinds of event recorded in the history of a ROI.
 * <p>
 * The text forms are written to ROI files (padded to the same width, so that the entries line up) and are
 * matched, trimmed, when ROI files are read.
 */
public enum HistoryType {
	CREATE("Created "),
	MODIFY("Modified"),
	DELETE("Deleted ");

	private final String text;

	private HistoryType(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return this.text;
	}
}
