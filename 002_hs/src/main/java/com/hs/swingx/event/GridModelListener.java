package com.hs.swingx.event;

import java.util.EventListener;

/**
 * Register a listener to be notified when the state of a GridModel
 * changes.
 * <BR>
 */
public interface GridModelListener extends EventListener {
    
    /**
     * Invoked when the state of the observed <code>GridModel</code>
     * changes, for example because the grid was changed.
     */
    void gridModelChanged(GridModelEvent evt);
}
