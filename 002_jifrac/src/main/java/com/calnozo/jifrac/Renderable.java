package com.calnozo.jifrac;

/**
 * perform() takes no arguments, so implementations keep whatever state they need.
 */
interface Renderable {

  void perform();
}
