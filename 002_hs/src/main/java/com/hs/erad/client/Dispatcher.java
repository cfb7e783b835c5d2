/*
 * Declares a redirect to a URL and a lookup of named parameters by key.
 */
package com.hs.erad.client;

public interface Dispatcher {

   public void redirectTo(String url);
   
   public String getParameter(String key);
   
}
