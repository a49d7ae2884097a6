/*
 * Holds an integer clamped to [min, max], shown either as its number or as the label at that
 * index.
 */
package com.calnozo.jifrac;

//------------------------------------------------------------------

class IntOption {

    protected int min;
    protected int max;
    protected int value;
    protected String[] labels;

    IntOption(int newMin, int newMax, int newValue) {

        min = newMin;
        max = newMax;
        labels = null;
        setValue(newValue);
    }

    IntOption(String[] newLabels, int newValue) {

        labels = newLabels;
        min = 0;
        max = labels.length - 1;
        setValue(newValue);
    }

    /**
     * For example, with min 0 and max 2, setValue(5) gives 2, and adjust(-9) then gives 0.
     */
    void setValue(int newValue) {

        value = Math.max(Math.min(newValue, max), min);
    }

    void adjust(int newValue) {

        setValue(value + newValue);
    }

    int getValue() {

        return value;
    }

    String getLabel() {

        return labels == null ? Integer.toString(value) : labels[value];
    }
}
