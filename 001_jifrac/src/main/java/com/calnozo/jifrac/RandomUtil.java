package com.calnozo.jifrac;

import java.util.Random;

/** A static class that provides a PRNG facility
 * and some other functions that depend on time.
 */

final class RandomUtil {
 private static Random r = null;
   
 public static long now(){
   return System.currentTimeMillis();
 }

 /** Will reseed the PRNG from the current time */
 public static void reseedFromClock(){
   seed(now());
 }

 /** Seeds the PRNG, creating it on first use */
 public static void seed(long seed) {
   // Created lazily, so nextBounded and nextRandomInt need a seed call first or r is still null.
   if (r == null) r = new Random();
   r.setSeed(seed);
 }

 /** Maps a value from the full int range onto
  * the interval [0...intervals-1]
  */
 public static int scaleToRange(int val, int intervals) {
   // Shifts val into 0 .. 2^32-1 as a long and scales by intervals/2^32, so the result stays below
   // intervals; e.g. intervals 10: MIN_VALUE gives 0, 0 gives 5, MAX_VALUE gives 9.
   return (int)( (((long)val)-(long)Integer.MIN_VALUE) *((long)intervals) / (((long)Integer.MAX_VALUE)-((long)Integer.MIN_VALUE)+1) );
 }
  
 /** Returns a random int in the interval [0...intervals-1] */
 public static int nextBounded(int intervals)
 {
   return scaleToRange(r.nextInt(), intervals);
 }
 
 /** Returns a random int */
 public static int nextRandomInt()
 {
   return r.nextInt();
 }
   
 /**
  * Converts the string to its Title Case equivalent.
  * Capitalizes the first character of every word in the argument string.
  * Words are delimited by any character that is not a lower-case letter.
  *
  * @param s the string in UPPER/lower/Any Case.
  * @return the TitleCase equivalent of the string.
  */
 public static String toTitleCase(String s) {
   s = s.toLowerCase();
   int len = s.length();
   char[] titled = new char[len];
   boolean SPACEFLAG = false;
   for (int i = 0; i < len; i++) {
     char c = s.charAt(i);
     boolean CURFLAG = Character.isLowerCase(c);
     // Upper-cases a lower-case letter that follows any character that is not lower-case,
     // including the start of the string; digits therefore also break words, so "a1b" becomes
     // "A1B".
     if (CURFLAG == true & SPACEFLAG == false)
       c = Character.toUpperCase(c);
     SPACEFLAG = CURFLAG;
     titled[i] = c;
   }
   return new String(titled);
 }
}
