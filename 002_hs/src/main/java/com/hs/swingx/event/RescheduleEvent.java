/*
 * An action event with a free-text reason and a changed flag added. The source, id and command go
 * straight to ActionEvent, and the other two values are only stored and returned.
 */
package com.hs.swingx.event;

import java.awt.event.ActionEvent;

public class RescheduleEvent extends ActionEvent {
    public RescheduleEvent(Object source, int id, String command, String reason, boolean changedDuring) {
        super(source, id, command);
        m_bchanged = changedDuring;
        m_sreason = reason;
    }

    public boolean isChanged() {
        return m_bchanged;
    }

    public String getReason() {
        return m_sreason;
    }

    private static final long serialVersionUID = 1L;
    
    private String m_sreason;
    private boolean m_bchanged;
}
