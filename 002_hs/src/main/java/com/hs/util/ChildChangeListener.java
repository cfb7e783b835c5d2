/*
 * Marker subtype of Swing's ChangeListener that adds no methods of its own.
 */
package com.hs.util;

import javax.swing.event.ChangeListener;

public interface ChildChangeListener extends ChangeListener  {
}
