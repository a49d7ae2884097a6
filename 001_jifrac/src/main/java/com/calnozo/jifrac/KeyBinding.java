package com.calnozo.jifrac;

//------------------------------------------------------------------
class KeyBinding {

    /**
     * Plain holder pairing a key code with its action code.
     */
    int key;
    /**
     * Kept as a short, so an action code must fit in 16 bits.
     */
    short action;

    KeyBinding(int newKey, short newAction) {

        key = newKey;
        action = newAction;
    }
}
