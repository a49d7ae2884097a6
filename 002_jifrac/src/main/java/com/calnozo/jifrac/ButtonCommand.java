/*
 * Wraps a MIDP Command whose priority and type come from two-entry tables indexed by kind, so kind
 * must be 0 or 1; fire passes kind to the listener when one is set.
 */
package com.calnozo.jifrac;

import javax.microedition.lcdui.Command;

class ButtonCommand extends Command {
    static int[] TYPES = { 2, 1 };
	short kind;
	private ChangeListener listener;
	final static int[] PRIORITIES = { 4, 3 };

	ButtonCommand(short kind, String label, short longLabel, short imageId,
		 ChangeListener listener) {
		super(label, PRIORITIES[kind], TYPES[kind]);
		this.kind = kind;
		this.listener = listener;
	}

	void fire() {
		if (listener != null) {
			listener.onChange(kind);
		}
	}
}
