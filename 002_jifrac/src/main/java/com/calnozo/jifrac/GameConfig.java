package com.calnozo.jifrac;

import javax.microedition.lcdui.Canvas;

class GameConfig {

    // The image resource paths
    static final String[] resourcePaths= {
        "/mandel128x128.ppp",

        null,
        "/JiFrac.png",
        "/j2me_logo.png"
    };
    // Per-entry settings tables
    static final int[] zeroArray= {0, 0, 0, 0, 0, 0};
    /**
     * Both per-entry tables have six entries, one per index, and must stay that length.
     */
    static final int[] flagArray= {0, 1, 0, 1, 0, 1};

    /**
     * Bit depth for each entry, in the same order as the other per-entry tables.
     */
    static final int[] bitDepths= {8, 8, 8, 8, 16, 16};

    /**
     * Holds only static tables, so no instance is created.
     */
    private GameConfig() {
    }

    /**
     * The table of primary key assignments.
     */
    private static final IntShortPair[] primaryKeyPairs=
    {
        new IntShortPair('1', (short)13),
        new IntShortPair('2', (short)14),
        new IntShortPair('3', (short)15),
        new IntShortPair('4', (short)11),
        new IntShortPair('5', (short) 1),
        new IntShortPair('6', (short)12),
        new IntShortPair('7', (short) 8),
        new IntShortPair('8', (short) 9),
        new IntShortPair('9', (short)10),
        new IntShortPair('*', (short) 2),
        new IntShortPair('0', (short) 3),
        new IntShortPair('#', (short) 5),

        // Clear key
        new IntShortPair(-8, (short) 7),
    };

    /**
     * The primary key map.
     */
    static final IntShortMap primaryKeyMap= new IntShortMap(primaryKeyPairs);


    /**
     * The table of secondary key assignments.
     */
    private static final IntShortPair[] secondaryKeyPairs=
    {
        new IntShortPair(Canvas.UP, (short)14),
        new IntShortPair(Canvas.DOWN, (short)9),
        new IntShortPair(Canvas.LEFT, (short)11),
        new IntShortPair(Canvas.RIGHT, (short)12),
        new IntShortPair(Canvas.FIRE, (short)1)
    };

    /**
     * The secondary key map.
     */
    static final IntShortMap secondaryKeyMap= new IntShortMap(secondaryKeyPairs);


    /**
     * The table of tertiary key assignments.
     */
    private static final IntShortPair[] tertiaryKeyPairs= {
        new IntShortPair('*', (short)1)
    };

    /**
     * The tertiary key map.
     */
    static final IntShortMap tertiaryKeyMap= new IntShortMap(tertiaryKeyPairs);


    /**
     * The table of quaternary key assignments.
     */
    static final IntShortPair[] quaternaryKeyPairs= {
        new IntShortPair(8, (short)2),
    };

    /**
     * The quaternary key map.
     */
    static final IntShortMap quaternaryKeyMap= new IntShortMap(quaternaryKeyPairs);


}
