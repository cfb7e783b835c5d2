/*
 * Defines a fixed set of four named contexts as class constants; the private constructor allows no
 * others. Because equals is not overridden, the map keys in Communicator compare these instances
 * by identity.
 */
package com.hs.erad.client;

public final class Context {
    private String m_sname;
    public static final Context  EMPTY_CONTEXT= new Context("EMPTY");
    public static final Context  ORDER_CONTEXT= new Context("ORDER");
    public static final Context  BLOCK_CONTEXT= new Context("BLOCK");
    public static final Context  NONSCHEDULED_CONTEXT= new Context("NONSCHEDULED");
    
    private Context(String name)
    {
        m_sname = name;
    }

    public String getName()
    {
        return m_sname;
    }
    
    /**
     * Compares names ignoring case. Any unmatched name, including null, returns EMPTY_CONTEXT
     * rather than throwing.
     */
    public static Context valueOf(String sname) 
    { 
        if(ORDER_CONTEXT.getName().equalsIgnoreCase(sname))
            return ORDER_CONTEXT;
        else if(BLOCK_CONTEXT.getName().equalsIgnoreCase(sname))
            return BLOCK_CONTEXT;
        else if(NONSCHEDULED_CONTEXT.getName().equalsIgnoreCase(sname))
            return NONSCHEDULED_CONTEXT;
        else
            return EMPTY_CONTEXT;
    }
};
