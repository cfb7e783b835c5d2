package com.hs.erad.client;

import java.util.List;

/**
 * Binds observer methods to warning messages. Listeners can be registered to signify different types of handling.
 *
 */
public interface WarningsListener {

	/**
	 * Asks listener if warning messages should be displayed.
	 * 
	 * @param warning list of warning messages
	 * @return <code>true</code> if the list of messages should be displayed
	 */
	public boolean warn(List<String> warning);
	
	/**
	 * Generic method for listener to handle list of warning messages.
	 * 
	 * @param lines list of strings containing warning messages
	 */
	public void error(List<String> lines);
	
	/**
	 * Generic method for listener to handle a warning message.
	 * 
	 * @param line string containing a warning message
	 */
	public void error(String line);
}
