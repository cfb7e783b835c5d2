/*
 * Checks that BATCHAPPROVING equals EDITING in both directions but not under equalsStrict, and
 * that VIEWING equals neither.
 */
package mellevex.layout;

import static org.junit.Assert.*;

import org.junit.Test;

public class OperatingModeTest
{
  // batch approving is a kind of editing, but only strictly itself
  @Test
  public void batchApprovingIsEditing()
  {
    assertTrue(LayoutPart.BATCHAPPROVING.equals(LayoutPart.EDITING) && LayoutPart.EDITING.equals(LayoutPart.BATCHAPPROVING));
    assertFalse(LayoutPart.BATCHAPPROVING.equalsStrict(LayoutPart.EDITING));
    assertTrue(LayoutPart.BATCHAPPROVING.equalsStrict(LayoutPart.BATCHAPPROVING));
    assertFalse(LayoutPart.VIEWING.equals(LayoutPart.EDITING) || LayoutPart.VIEWING.equals(LayoutPart.BATCHAPPROVING));
    // Objects that are equal must share a hash code, or hash-based collections would keep the two
    // modes apart.
    assertEquals(LayoutPart.EDITING.hashCode(),LayoutPart.BATCHAPPROVING.hashCode());
  }
}
