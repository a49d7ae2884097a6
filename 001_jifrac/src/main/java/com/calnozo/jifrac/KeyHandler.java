/*
 * Declares the callback that receives a key code together with its action code.
 */
package com.calnozo.jifrac;

interface KeyHandler
{
  void onKey( int keyCode, int action );
}
