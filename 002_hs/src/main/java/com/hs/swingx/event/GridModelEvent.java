package com.hs.swingx.event;

import com.hs.swingx.grid.GridModel;

import java.util.EventObject;

/**
 * Just an observer pattern to expose {@link GridModel} changes.
 * <BR>
 */
public class GridModelEvent extends EventObject {

    private static final long serialVersionUID = 5758645583056666477L;
    
    /**
     * Action used by the one-argument constructor, which also leaves the subject null.
     */
    public static final String DEFAULT_ACTION = "default";
    public static final String ACTION_ADDED_ORDER = "orderadded";
    public static final String ACTION_ADDED_ORDERS = "ordersadded";
    public static final String ACTION_REMOVED_ORDER = "orderremoved";
    private String m_saction;
    private Object m_subject;

    /**
     * Constructs a GridModelEvent object to reflect a change of the
     * specified <code>model</code>.
     * 
     * @param source the GridModel that changed.
     */
    public GridModelEvent(GridModel source, String action, Object subject) {
        super(source);
        // Neither action nor subject is checked, so listeners must cope with a null subject or an
        // unknown action.
        m_saction = action;
        m_subject = subject;
    }
    
    public GridModelEvent(GridModel source) {
        this(source, DEFAULT_ACTION, null);
    }
    
    public String getAction() {
        return m_saction;
    }
    
    public Object getSubject() {
        return m_subject;
    }
}
