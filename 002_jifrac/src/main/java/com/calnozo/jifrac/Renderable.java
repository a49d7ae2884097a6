package com.calnozo.jifrac;

/**
 * render() takes no arguments, so implementations keep whatever state they need.
 */
interface Renderable {

  void render();
}
