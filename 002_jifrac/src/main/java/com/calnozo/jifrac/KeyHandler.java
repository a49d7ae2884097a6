package com.calnozo.jifrac;

/*
 * Interface implemented by objects receiving key events.
 */
interface KeyHandler {

    /*
     * Called on a key event.
     * @param key the key code.
     * @param action the kind of key event.
     */
    void onKey(int key, int action);

}
