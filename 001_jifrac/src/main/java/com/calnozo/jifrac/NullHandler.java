package com.calnozo.jifrac;

/**
 * Handler that does nothing; update ignores its input and currentMode always returns 0.
 */
class NullHandler
{
  void attach( GameEngine session ) { }
  synchronized void update( short values[] ) { }
  synchronized short currentMode() { return 0; }
}
