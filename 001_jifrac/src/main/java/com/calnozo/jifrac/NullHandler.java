package com.calnozo.jifrac;

/**
 * Handler that does nothing; search ignores its input and nextKey always returns 0.
 */
class NullHandler
{
  void attach( GameEngine session ) { }
  synchronized void search( short values[] ) { }
  synchronized short nextKey() { return 0; }
}
