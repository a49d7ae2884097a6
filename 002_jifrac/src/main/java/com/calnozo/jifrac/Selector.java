/*
 * Holds an index kept within [minIndex, maxIndex], built from explicit bounds or from a label
 * array whose positions form the range. getLabel returns the label at the index, or the index as
 * text when there are no labels.
 */
package com.calnozo.jifrac;

class Selector  {
	// state
	protected int index;
	
	// bounds and optional labels
	protected int maxIndex, minIndex;
	protected String[] labels;
	
	Selector(int min, int max, int i0) {
		minIndex = min;
		maxIndex = max;
		labels = null;
		setIndex(i0);
	}
	Selector(String[] labels, int i0) {
		this.labels = labels;
		minIndex = 0;
		maxIndex = this.labels.length-1;
		setIndex(i0);
	}
	void setIndex(int j) {
		// Clamps rather than rejects: with bounds 0..4, 7 becomes 4 and -1 becomes 0, so adjust
		// past either end stays at that end.
		index = Math.max(Math.min(j, maxIndex),minIndex);
	}
	void adjust(int delta) {
		setIndex(index+delta);
	}
	int getIndex() {
		return index;
	}
	String getLabel() {
		return (labels == null)? Integer.toString(index):labels[index];
	}
}
