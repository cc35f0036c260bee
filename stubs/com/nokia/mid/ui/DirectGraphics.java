// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves:
// the game only holds one; nothing is called on it.
package com.nokia.mid.ui;

/**
 * Declares no methods, unlike Nokia's, which declares drawing calls.
 */
public interface DirectGraphics {
}
