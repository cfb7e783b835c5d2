package com.hs.swingx;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/** Standard labeled text field. */
public class JLabeledTextField extends JPanel {
  private static final long serialVersionUID = 1L;
  protected JTextField textField;
  protected JLabel label;
  protected Object value;

  // Constructors
  /**
   * Creates a {@code JLabeledTextField} with the specified text, icon, and horizontal alignment.
   * 
   * @param text The text to be displayed by the label.
   * @param icon The image to be displayed by the label.
   * @param horizontalAlignment The alignment of the text in the display area.
   */
  public JLabeledTextField(String text, Icon icon, int horizontalAlignment, float alignmentX) {
    // The 2-by-1 GridLayout gives the label and the field equal cells of the same height.
    super(new GridLayout(2, 1, 1, 1));
    initGUI(text, icon, horizontalAlignment, alignmentX);
  }

  /**
   * Creates a {@code JLabeledTextField} with the specified text.
   * 
   * @param text The text to be displayed by the label.
   */
  public JLabeledTextField(String text) {
    this(text, null, SwingConstants.LEFT, 0.0f);
  }

  // Initialize GUI
  protected void initGUI(String text, Icon icon, int horizontalAlignment, float alignmentX) {
    // Create label
    label = new JLabel(text, icon, horizontalAlignment);
    label.setAlignmentY(1.0f);
    label.setOpaque(false);
    label.setBackground(new Color(204, 204, 204));
    add(label);

    // Create text field
    textField = new JTextField();
    textField.setAlignmentX(alignmentX);
    textField.setAlignmentY(0.5f);
    textField.setEditable(false);
    // The preferred size is read before the font and border are set, then pinned with 4 extra
    // pixels. Later font changes do not alter this preferred size.
    Dimension d = textField.getPreferredSize();
    textField.setPreferredSize(new Dimension(d.width, d.height + 4));
    textField.setBorder(BorderFactory.createLineBorder(new Color(153, 153, 153)));
    add(textField);

    // Setup fonts
    label.setFont(new Font("Arial", Font.BOLD, 11));
    textField.setFont(new Font("Arial", Font.PLAIN, 12));
  }

  // Get minimum size
  public Dimension getMinimumSize() {
    Dimension ret = new Dimension(0, 0);

    ret.width = Math.max(label.getMinimumSize().width, textField.getMinimumSize().width);
    // Heights add because the label is stacked above the field. The layout's 1-pixel gap is not
    // counted.
    ret.height = label.getMinimumSize().height + textField.getMinimumSize().height;
    return ret;
  }

  // Get preferred size
  public Dimension getPreferredSize() {
    Dimension ret = new Dimension(0, 0);

    ret.width = Math.max(label.getPreferredSize().width, textField.getPreferredSize().width);
    ret.height = label.getPreferredSize().height + textField.getPreferredSize().height;
    return ret;
  }

  // Get maximum size
  public Dimension getMaximumSize() {
    Dimension ret = new Dimension(0, 0);

    ret.width = Math.max(label.getMaximumSize().width, textField.getMaximumSize().width);
    ret.height = label.getMaximumSize().height + textField.getMaximumSize().height;
    return ret;
  }

  // Set the value
  public void setValue(Object value) {
    this.value = value;
    if (this.value != null) {
      textField.setText(this.value.toString());
      // Moving the caret to 0 keeps the beginning of a long value in view.
      textField.setCaretPosition(0);
    } else {
      // A null value clears the text, while getValue still returns null.
      textField.setText("");
    }
  }

  // Get the value
  public Object getValue() {
    return value;
  }

  // Get text
  public String getText() {
    return textField.getText();
  }

  // Set the background
  public void setBackground(Color bg) {
    int i, c;

    c = getComponentCount();
    // Only direct children are recoloured, which here are the label and the text field.
    for (i = 0; i < c; ++i)
      getComponent(i).setBackground(bg);
    super.setBackground(bg);
  }
}
