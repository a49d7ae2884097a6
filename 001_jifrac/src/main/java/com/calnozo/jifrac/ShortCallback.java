/*
 * Single-method callback that delivers a short command code to implementers.
 */
package com.calnozo.jifrac;

interface ShortCallback
{
  void handleCommand( short code );
}
