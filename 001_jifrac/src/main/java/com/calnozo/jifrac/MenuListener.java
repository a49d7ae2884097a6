/*
 * Callback that Menu.fireSelect invokes with the menu and its selected index.
 */
package com.calnozo.jifrac;

//------------------------------------------------------------------

interface MenuListener {

    void onSelect(Menu menu, int selected);
}
