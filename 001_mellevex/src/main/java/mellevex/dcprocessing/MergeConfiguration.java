/*
 * Loads the hard and soft merge-field lists from a text file, one "NAME [TYPE]" entry per line,
 * and exposes them as arrays. A bare name or type H makes a hard field, type S makes a soft one,
 * and any other type is ignored. An empty list leaves its array null on a new object, which Merge
 * treats as no fields of that kind.
 */
package mellevex.dcprocessing;

import mellevex.util.Configuration;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

class MergeConfiguration implements Configuration
{  
	String[] m_hardFields=null;
    String[] m_softFields=null;
    
    public MergeConfiguration(){}
    
    public boolean load(File f)
    {
	try 
	{
	    Syslog.debugLog("MergeConfigReader", "load(" + f.getAbsolutePath() + ")");
	    Vector<String> hf = new Vector<String>();
	    Vector<String> sf = new Vector<String>();
	    
	    BufferedReader br = new BufferedReader(new FileReader(f));
	    String line = null;
		
	    while (null != (line=br.readLine()))
		{
	    	// Blank lines and lines starting with "#" are skipped.
	    	if (!"".equals(line.trim()) && !line.trim().startsWith("#"))
	    	{
	    		line = line.trim();
	    		// Splits at the first space, e.g. "PANM  S" gives name "PANM" and type "S".
	    		int j=line.indexOf(" ");
	    		if (-1 == j)
	    			hf.add(line.trim());
	    		else
	    		{
	    			String fName = line.substring(0,j).trim();
	    			String type  = line.substring(j).trim();
	    			if ("S".equals(type))
	    				sf.add(fName);
	    			else if ("H".equals(type))
	    				hf.add(fName);
	    		}
	    	}
		}
	    br.close();
		
	    // Arrays are only assigned after the whole file is read, so a failed load keeps the
	    // previous values.
	    if (!hf.isEmpty())
	    {
	    	Syslog.debugLog("MergeConfigReader", "load() has Hard fields");
            m_hardFields = hf.toArray(new String[0]);
	    }
            if (!sf.isEmpty())
	    {
	    	Syslog.debugLog("MergeConfigReader", "load() has Soft fields");
                m_softFields = sf.toArray(new String[0]);
	    }
	    return true;
        }
        catch (Throwable t)
	{
            Syslog.debugLog("MergeConfigReader", "load() EXCEPTION" + t.toString());
	    return false;
	}
    }
            
    public String[] getHardFields()
    {
    	String ret = (m_hardFields==null)?"NULL":"NOT NULL";
    	Syslog.debugLog("MergeConfigReader", "getHardFields() returns " + ret);
    	return m_hardFields;
    }
    
    public String[] getSoftFields()
    {
    	String ret = (m_softFields==null)?"NULL":"NOT NULL";
    	Syslog.debugLog("MergeConfigReader", "getSoftFields() returns " + ret);
    	return m_softFields;
    }    
}
