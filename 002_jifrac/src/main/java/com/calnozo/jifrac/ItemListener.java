package com.calnozo.jifrac;

/**
 * Notifies on menu item selection.
 */
interface ItemListener
{
    /**
     * Called by a menu upon item selection.
     * @param source the originating item menu.
     * @param selected the index of the selected item.
     */
    void onItemChosen(Menu source, int selected);

}
