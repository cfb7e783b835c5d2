/*
 * Single-method callback that calculates the bounds of a given OrderShape.
 */
package com.hs.erad.client;

public interface BoundsManager
{
  void calculateBounds(OrderShape shape);
}
