/*
 * Callback receiving a server time, a message and orders, with separate methods for synchronous
 * and asynchronous results.
 */
package com.hs.erad.client;

import com.hs.erad.model.Order;

import java.util.Collection;

public interface ResultListener {

	public void resultsReady(long serverTime, String message, Collection<Order> orders);
	
	public void asyncResultsReady(long serverTime, String message,
			Collection<Order> orders);
}
