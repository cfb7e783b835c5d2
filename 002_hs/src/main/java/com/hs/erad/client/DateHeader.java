package com.hs.erad.client;

import com.hs.swingx.grid.GridHeader;

/**
 * Grid header holding the labels of a date column and the date as a long.
 * The renderer decides how the labels are used.
 *
 */
@SuppressWarnings("serial")
public class DateHeader extends GridHeader {

   // Instance-level variables.  
    private String[] m_labels; // Title for rendering a literal and numeric date.
    private long m_llongdate; // Holds a unique number representing the date/time.

    public DateHeader(String[] labels,
                      long llongdate,
                      int level,
                      int position,
                      int levelSpan,
                      int positionSpan) {
        super(labels, level, position, levelSpan, positionSpan);
        m_labels = labels;
        m_llongdate = llongdate;
    }
    
   public long getDateAsLong() {
      return m_llongdate;
   }
   
   /**
    * Indexes 0 to 2 pass this check; the renderer reads 0 (literal date) and 1 (numeric date). An
    * index at or past the array's length still fails on the array access.
    */
   public String getTitleAt(int i) {
      if(i < 0 || i > 2) {
         throw new IndexOutOfBoundsException("Index: " + i + ", Size: 3");
      }
      return m_labels[i];
   }
   
}
