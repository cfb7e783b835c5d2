package com.hs.swingx;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * A simple layout manager that lays out the components in a single column, similar to a
 * BoxLayout.Y_AXIS, except that the components are separated by a fixed padding and, when a
 * default height is given, all the components in the column have that height.
 *
 */
public class PropertiesLayout implements LayoutManager {
  /**
   * A height of 0 means each component keeps its own height. Any other value forces every
   * component to that height.
   */
  protected final int defaultComponentHeight;
  protected final boolean useDefaultHeight;
  protected final int hpad;

  /** The constant HPAD. */
  protected final static int HPAD = 5;

  /**
   * Instantiates a new properties layout.
   *
   * @param height the height of each component, or 0 to use the components' own heights
   * @param hpad the hpad
   */
  public PropertiesLayout(int height, int hpad) {
    defaultComponentHeight = height;
    useDefaultHeight = (defaultComponentHeight != 0);
    this.hpad = hpad;
  }

  /**
   * Instantiates a new properties layout.
   *
   * @param hpad the hpad
   */
  public PropertiesLayout(int hpad) {
    this(0, hpad);
  }

  /**
   * Instantiates a new properties layout.
   */
  public PropertiesLayout() {
    this(0, HPAD);
  }

  /* (non-Javadoc)
   * @see java.awt.LayoutManager#addLayoutComponent(java.lang.String, java.awt.Component)
   */
  public void addLayoutComponent(String name, Component comp) {}

  /* (non-Javadoc)
   * @see java.awt.LayoutManager#removeLayoutComponent(java.awt.Component)
   */
  public void removeLayoutComponent(Component comp) {}

  /* (non-Javadoc)
   * @see java.awt.LayoutManager#preferredLayoutSize(java.awt.Container)
   */
  public Dimension preferredLayoutSize(Container parent) {
    // The tree lock keeps the child list from changing while the sizes are summed.
    synchronized (parent.getTreeLock()) {
      int n = parent.getComponentCount();
      int desiredHeight = 0;
      // The width is the parent's current width, not one derived from the children, so it is 0
      // before the parent is first sized.
      int width = parent.getWidth();
      Insets insets = parent.getInsets();

      desiredHeight = insets.top + insets.bottom;

      for (int i = 0; i < n; i++) {
        Component comp = parent.getComponent(i);

        // Every component is counted here, visible or not.
        desiredHeight += (useDefaultHeight ? defaultComponentHeight : comp.getPreferredSize().height);
      }
      // There is one pad between each pair of components; for example, 3 components 20 high with
      // pad 5 and no insets give 60 + 10 = 70. An empty container yields just the insets.
      desiredHeight += Math.max(0, n - 1) * hpad;
      return new Dimension(width, desiredHeight);
    }
  }

  /* (non-Javadoc)
   * @see java.awt.LayoutManager#minimumLayoutSize(java.awt.Container)
   */
  public Dimension minimumLayoutSize(Container parent) {
    synchronized (parent.getTreeLock()) {
      int n = parent.getComponentCount();
      int desiredHeight = 0;
      int width = parent.getSize().width;
      Insets insets = parent.getInsets();

      desiredHeight = insets.top + insets.bottom;

      for (int i = 0; i < n; i++) {
        Component comp = parent.getComponent(i);

        desiredHeight += (useDefaultHeight ? defaultComponentHeight : comp.getMinimumSize().height);
      }
      desiredHeight += Math.max(0, n - 1) * hpad;
      return new Dimension(width, desiredHeight);
    }
  }

  /* (non-Javadoc)
   * @see java.awt.LayoutManager#layoutContainer(java.awt.Container)
   */
  public void layoutContainer(Container parent) {
    synchronized (parent.getTreeLock()) {
      int n = parent.getComponentCount();
      Dimension pleaseGive = parent.getSize();
      Insets insets = parent.getInsets();
      int staticWidth = pleaseGive.width - insets.left - insets.right;
      int runningHeight = insets.top;

      for (int i = 0; i < n; i++) {
        Component comp = parent.getComponent(i);

        if (comp.isVisible()) {
          // Each visible component gets the full width inside the insets.
          int correctHeight = (useDefaultHeight ? defaultComponentHeight : comp.getPreferredSize().height);

          comp.setSize(staticWidth, correctHeight);
          // The gap offset uses the index i, not the count of visible components, so a hidden
          // component still leaves its pad gap. Hidden components add no height.
          comp.setLocation(insets.left, runningHeight + i * hpad);

          runningHeight += correctHeight;

        }
      }
    }
  }
}
