package com.calnozo.jifrac;

import java.util.Random;

/*
 * Utility class: general-purpose random generator functions.
 */
final class RandomUtil {
    // The random generator
    private static Random random= null;


    /*
     * Returns the current time in milliseconds since January 1, 1970.
     * @return the current time in milliseconds.
     */
    public static long millis() {
        return System.currentTimeMillis();
    }

    /*
     * Seeds the random generator to the current time.
     */
    public static void reseed() {
        setSeed(millis());
    }

    /*
     * Seeds the random value generator with the supplied value.
     * @param val the value to seed the generator with.
     */
    public static void setSeed(long val) {
        // The generator is created here on first seeding; nextInRange and nextInt throw
        // NullPointerException until setSeed or reseed has been called.
        if (random == null) {
            random= new Random();
        }
        random.setSeed(val);
    }

    /*
     * Scale the full integer value onto the range 0<=n<range
     * @param n the integer to scale.
     * @param range the range to scale in to.
     * @return the scaled value.
     */
    public static int scaleToRange(int n, int range) {
        long lo= Integer.MIN_VALUE;
        long hi= Integer.MAX_VALUE;
        // Maps the full int range linearly onto 0..range-1 using long arithmetic, so nothing
        // overflows. For example with range 10, MIN_VALUE gives 0, 0 gives 5 and MAX_VALUE gives
        // 9.
        return (int)(((n - lo) * range) / (hi - lo + 1));
    }

    /*
     * Returns a random integer in the range 0<=n<range.
     * @param range the upper limit (exclusive).
     * @return the random integer.
     */
    public static int nextInRange(int range) {
        // Uses the high-order position of the value instead of a modulo, so each result covers an
        // equal slice of the int range.
        return scaleToRange(random.nextInt(), range);
    }

    /*
     * Returns the next unscaled random integer.
     * @return the next random integer.
     */
    public static int nextInt() {
        return random.nextInt();
    }

    /*
     * Returns the supplied string lower-cased, with each lower-case letter
     * that does not follow another lower-case letter turned to upper case.
     * @param lc the string to adjust the case of.
     */
    public static String toTitleCase(String lc) {
        // Make sure the string decapped
        lc= lc.toLowerCase();
        // Get the length of the string
        int sLen= lc.length();
        // Preallocate the output character array
        char[] uc= new char[sLen];
        // Scan the string
        boolean spaced= false;
        for (int i= 0; i < sLen; i++) {
            // Check for a lowercase letter to be up-cased
            char c= lc.charAt(i);
            boolean lowerCase= Character.isLowerCase(c);
            // A letter is capitalised only when the previous character was not lower case. For
            // example "HELLO world" gives "Hello World".
            if (lowerCase & !spaced) c= Character.toUpperCase(c);
            // Tracks whether this character was lower case before any upper-casing, so only the
            // first of a run of letters is capitalised.
            spaced= lowerCase;
            // Store in the output
            uc[i]= c;
        }
        // Return a new string created with the output characters
        return new String(uc);
    }

}
