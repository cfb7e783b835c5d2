package com.hs.erad.client;

import com.hs.erad.model.Order;

import java.awt.datatransfer.DataFlavor;

/**
 * Data flavor representing JVM-local Orders.
 * 
 *
 */
public class OrderDataFlavor 
{

	/**
	 * The class parameter ties the flavor to Order, and the JVM-local MIME type limits transfers
	 * to this JVM.
	 */
	private static String orderFlavorString = 
			DataFlavor.javaJVMLocalObjectMimeType + 
			";class=" + Order.class.getName();
	
	private static DataFlavor orderFlavor ;

	private OrderDataFlavor() {
		// prevents instances of this class
	}
	
	/**
	 * Returns data flavor that represents {@link Order}
	 * 
	 * @return order data flavor, or null if it could not be created
	 */
	public static DataFlavor getDataFlavor() 
	{
	  // Created lazily without synchronization. If creation fails the field stays null, so every
	  // later call retries and may return null.
	  if (orderFlavor == null) {    
	    try 
	    {
        orderFlavor = new DataFlavor(orderFlavorString);
      } 
      catch (ClassNotFoundException e) 
      {
        e.printStackTrace();
      }
	  }
    return orderFlavor;
	}
}
