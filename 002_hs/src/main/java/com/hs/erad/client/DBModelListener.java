package com.hs.erad.client;

/**
 * mergeOrders calls modelChanged while still holding the model's lock.
 */
public interface DBModelListener {

	/**
	 * Called when information about order/exams
	 * need to be refreshed
	 */
	void modelChanged();
	
	/**
	 * Called when the list of selected lists was changed
	 */
	void selectedListChanged();

}
