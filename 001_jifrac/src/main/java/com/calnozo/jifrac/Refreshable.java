/*
 * Declares one callback, refresh(), with no arguments or result.
 */
package com.calnozo.jifrac;

interface Refreshable {

  void refresh();
}
