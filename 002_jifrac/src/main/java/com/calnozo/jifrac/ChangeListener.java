package com.calnozo.jifrac;

/*
 * Receives state change notifications.
 */
interface ChangeListener {

    /*
     * Called on a state change.
     */
    void onChange(short state);

}
