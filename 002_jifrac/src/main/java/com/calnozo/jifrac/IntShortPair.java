package com.calnozo.jifrac;

/*
 * Integer-key, short-value pair.
 */
class IntShortPair {
    // The key and value items referenced by the pair
    int   key;
    short value;

    /**
     *  Constructor taking the key and value member items.
     *  @param k is assigned the key part of the pair.
     *  @param v is assigned the value part of the pair.
     */
    IntShortPair(int k, short v) {
        // A plain holder of the key and value, used to build the key tables in GameConfig.
        key= k;
        value= v;
    }
}
