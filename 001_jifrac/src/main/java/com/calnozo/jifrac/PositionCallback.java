package com.calnozo.jifrac;

interface PositionCallback
{
  void onPosition( int x, int y );
}
