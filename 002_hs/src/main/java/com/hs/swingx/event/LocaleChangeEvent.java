/*
 * A Swing change event that carries a Locale with its source, so listeners can read the locale
 * straight from the event.
 */
package com.hs.swingx.event;

import java.util.Locale;

import javax.swing.event.ChangeEvent;

public class LocaleChangeEvent extends ChangeEvent {
    private static final long serialVersionUID = 1L;
    
    private Locale m_locale;
                    
    public LocaleChangeEvent(Object source, Locale locale) {
        super(source);
        m_locale = locale;
    }

    public Locale getLocale() {
        return m_locale;
    }
}
