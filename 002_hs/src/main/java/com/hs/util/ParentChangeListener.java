/*
 * Marker subtype of Swing's ChangeListener that adds no methods.
 */
package com.hs.util;

import javax.swing.event.ChangeListener;

public interface ParentChangeListener extends ChangeListener {}
