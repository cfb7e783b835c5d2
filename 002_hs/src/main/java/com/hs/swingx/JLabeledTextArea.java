/*
 * A read-only, word-wrapping text area with a label above it, laid out in a BorderLayout: the
 * label sits north and the text area sits in a vertical-only scroll pane in the center. setValue
 * keeps the given object and shows its toString text, while getText reads back what the area
 * shows. Each size query stacks the label over the scroll pane, taking the wider width and the sum
 * of the heights.
 */
package com.hs.swingx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

public class JLabeledTextArea extends JPanel {
  private static final long serialVersionUID = 1L;
  protected JTextArea textarea;
  protected JLabel label;
  protected Object value;
  protected JScrollPane editorScrollPane;

  // Constructors
  /**
   * Creates a {@code JLabeledTextArea} with the specified text, icon, and horizontal alignment.
   */
  public JLabeledTextArea(String text, Icon icon, int horizontalAlignment, float alignmentX) {
    // initGUI has to run after the panel exists, so the label and the scroll pane are in place
    // before any size or background call reaches them.
    super(new BorderLayout(1, 1));
    initGUI(text, icon, horizontalAlignment, alignmentX);
  }

  /**
   * Creates a {@code JLabeledTextArea} with the specified text.
   *
   * @param text The text to be displayed by the label.
   */
  public JLabeledTextArea(String text) {
    this(text, null, SwingConstants.LEFT, 0.0f);
  }

  // Initialize GUI
  protected void initGUI(String text, Icon icon, int horizontalAlignment, float alignmentX) {
    // Create label
    label = new JLabel(text, icon, horizontalAlignment);
    label.setAlignmentY(1.0f);
    label.setOpaque(false);
    label.setBackground(new Color(204, 204, 204));
    add(label, BorderLayout.NORTH);

    // Create text area
    textarea = new JTextArea() {
      private static final long serialVersionUID = 1L;

      @Override
      public Dimension getPreferredSize() {
        // Inside the scroll pane's viewport, the width follows the viewport, so lines wrap at the
        // visible width instead of growing sideways (the horizontal bar is never shown). The
        // height gets 4 pixels of room, e.g. 30 becomes 34.
        Dimension d = super.getPreferredSize();
        Container parent = getParent();
        int width = d.width;
        if (parent instanceof JViewport) {
          width = parent.getWidth();
        }
        return new Dimension(width, d.height + 4);
      }
    };
    editorScrollPane = new JScrollPane(textarea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    textarea.setAlignmentX(alignmentX);
    textarea.setAlignmentY(0.0f);
    textarea.setEditable(false);
    textarea.setBorder(BorderFactory.createLineBorder(new Color(153, 153, 153)));
    textarea.setOpaque(false);
    textarea.setBackground(new Color(204, 204, 204));
    add(editorScrollPane, BorderLayout.CENTER);

    // Setup fonts
    label.setFont(new Font("Arial", Font.BOLD, 11));
    textarea.setFont(new Font("Arial", Font.PLAIN, 12));
    textarea.setLineWrap(true);
    textarea.setWrapStyleWord(true);
  }

  // Get minimum size
  public Dimension getMinimumSize() {
    Dimension ret = new Dimension(0, 0);

    // For a 80x15 label and a 120x40 scroll pane this gives 120 wide by 55 high; the layout's
    // 1-pixel gap is not added.
    ret.width = Math.max(label.getMinimumSize().width, editorScrollPane.getMinimumSize().width);
    ret.height = label.getMinimumSize().height + editorScrollPane.getMinimumSize().height;
    return ret;
  }

  // Get preferred size
  public Dimension getPreferredSize() {
    Dimension ret = new Dimension(0, 0);

    ret.width = Math.max(label.getPreferredSize().width, editorScrollPane.getPreferredSize().width);
    ret.height = label.getPreferredSize().height + editorScrollPane.getPreferredSize().height;
    return ret;
  }

  // Get maximum size
  public Dimension getMaximumSize() {
    Dimension ret = new Dimension(0, 0);

    ret.width = Math.max(label.getMaximumSize().width, editorScrollPane.getMaximumSize().width);
    ret.height = label.getMaximumSize().height + editorScrollPane.getMaximumSize().height;
    return ret;
  }

  // Set the value
  public void setValue(Object value) {
    this.value = value;
    // A null value clears the area. Otherwise the caret goes to 0 so the scroll pane shows the
    // start of the text.
    if (this.value != null) {
      textarea.setText(this.value.toString());
      textarea.setSelectionStart(0);
      textarea.setSelectionEnd(0);
    } else {
      textarea.setText("");
    }
  }

  // Get the value
  public Object getValue() {
    // Returns the stored object, not the text shown.
    return value;
  }

  // Get text
  public String getText() {
    return textarea.getText();
  }

  // Set the background
  public void setBackground(Color bg) {
    int i, c;

    // Only direct children get the color: the label and the scroll pane. If the panel's own
    // constructor sets a background, the count is 0 and the loop does nothing.
    c = getComponentCount();
    for (i = 0; i < c; ++i)
      getComponent(i).setBackground(bg);
    super.setBackground(bg);
  }
}
