package com.hs.erad.client;

import com.hs.erad.model.Order;

import java.awt.Point;

/**
 * Any class implementing this interface can be notified if 
 * new order dropped onto the container or taken-out
 * from container.
 * 
 *
 */
public interface OrderContainer 
{
	/**
	 * Called when order was removed from the container
	 * 
	 * @param order that was removed from container
	 */
	public void removeOrder(Order order, boolean move);
	/**
	 * Called when order was added to the container.
	 * If order cannot be dropped, return false,
	 * otherwise return true.
	 * 
	 * @param  order that was added to the container
	 * @return true on success, false on failure.
	 */
	public boolean addOrder(Order order, boolean move);

  /**
   * Returns current order that is associated with the component
   * 
   * @return current order
   */
  public Order getCurrentOrder();
	/**
	 * Indicates whether the order can be imported into the container itself
	 * (e.g. if drag and drop occurs in the same UI by the same order).
	 * 
	 * @return flag whether order can be imported to itself
	 */
	public boolean canImportIntoItsef(Point location, Order order);

	/**
	 * Indicates whether flavor handler will handle import of the order
	 * 
	 * @return true if order can be imported, false otherwise
	 */
	public boolean canImport(Point location, Order order);
	
	/**
	 * Unlike the other methods here, this one states no contract; implementers decide how
	 * importOrder and order affect the import area.
	 */
	public void updateImportArea(boolean importOrder, Order order);

}
