/*
 * Callback contract for objects notified when a date is selected.
 */
package com.hs.swingx.event;

import java.util.EventListener;

public interface DateSelectionListener  extends EventListener {
	  public void dateSelected(DateSelectionEvent event);
}
