/*
 * Base grid model that keeps GridModelListeners in a Swing EventListenerList and lets subclasses
 * send one GridModelEvent to each of them through fireGridChanged. Subclasses still supply the
 * counts and headers.
 */
package com.hs.swingx.grid;

import com.hs.swingx.event.GridModelEvent;
import com.hs.swingx.event.GridModelListener;

import javax.swing.event.EventListenerList;

public abstract class AbstractGridModel implements GridModel {
    protected EventListenerList listenerList = new EventListenerList();
    
    public void addGridModelListener(GridModelListener listener) {
        listenerList.add(GridModelListener.class, listener);
    }

    public void removeGridModelListener(GridModelListener listener) {
        listenerList.remove(GridModelListener.class, listener);
    }

    /**
     * The listener array alternates class and instance, so stepping by two from the end visits
     * each pair and notifies the most recently added listener first.
     */
    public void fireGridChanged(GridModelEvent e) {
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i]==GridModelListener.class) {
                ((GridModelListener)listeners[i+1]).gridModelChanged(e);
            }          
        }
    }
}
