package com.calnozo.jifrac;

import java.util.Hashtable;

/*
 * Int->short item lookup.
 * The key is expected an integer associated with short item value.
 */
class IntShortMap extends Hashtable {
    /*
     * Builds a map from input array data.
     * @param keyValuePairs the input key-value pair data.
     */
    IntShortMap(IntShortPair[] keyValuePairs) {
        // Later pairs with a key already present replace the earlier value, as Hashtable.put does.
        for (IntShortPair p : keyValuePairs) putPair(p);
    }
    /*
     * Adds a new short value to the map, associated with the supplied key.
     * @param key the key of the item value to insert.
     * @param value the value to insert with this key.
     */
    public void putShort(int key, short value) {
        // Keys and values are boxed as Integer and Short, so getShort can cast the stored item
        // back to Short.
        super.put(new Integer(key), new Short(value));
    }
    /*
     * Adds a new pair of key and value to the map.
     * @param newPair the key-value pair to add to the map.
     */
    public void putPair(IntShortPair newPair) {
        putShort(newPair.key, newPair.value);
    }
    /*
     * Retrieves the item with the supplied key.
     * @param key the key of the value item to lookup.
     * @return the associated value item. Returns 0 if no item found.
     */
    public short getShort(int key) {
        // The Integer key must equal the one stored by putShort; any item put by other means under
        // that key would fail the Short cast.
        Object item= super.get(new Integer(key));
        // An absent key and a key stored with value 0 both return 0, so callers cannot tell them
        // apart.
        if (item == null) return 0;
        return ((Short)item).shortValue();
    }
}
