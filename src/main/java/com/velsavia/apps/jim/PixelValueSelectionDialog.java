package com.velsavia.apps.jim;

import com.velsavia.image.PixelDataType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog for entering the value that the pencil of the ROI Toolkit paints into the image. The
 * value is entered as text and becomes a pixel value of the image's type: a number, true or false
 * for a binary image, or "red,green,blue" for a colour image.
 */
final class PixelValueSelectionDialog extends JDialog
{
  /**
   * The toolkit whose paint value is set.
   */
  private final ROIToolkitDialog toolkit;

  /**
   * The pixel data type of the image.
   */
  private final PixelDataType type;

  /**
   * The field in which the value is entered.
   */
  private final JTextField valueField = new JTextField(12);

  /**
   * Constructor.
   *
   * @param toolkit      the toolkit whose paint value is set.
   * @param type         the pixel data type of the image painted.
   * @param currentValue the current paint value, shown in the field; may be null.
   */
  PixelValueSelectionDialog(final ROIToolkitDialog toolkit,
                            final PixelDataType type,
                            final Object currentValue)
  {
    super(toolkit, "Set Paint Value", true);
    this.toolkit = toolkit;
    this.type = type;

    if (currentValue instanceof Color)
    {
      final Color c = (Color) currentValue;
      this.valueField.setText(c.getRed() + "," + c.getGreen() + "," + c.getBlue());
    }
    else if (currentValue != null)
      this.valueField.setText(currentValue.toString());

    final ActionListener okListener = new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        PixelValueSelectionDialog.this.accept();
      }
    };
    this.valueField.addActionListener(okListener);
    final JButton okButton = new JButton("OK");
    okButton.addActionListener(okListener);
    final JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        PixelValueSelectionDialog.this.dispose();
      }
    });

    final JPanel valuePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    valuePanel.add(new JLabel("Paint value (" + type + "):"));
    valuePanel.add(this.valueField);
    final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    this.getContentPane().setLayout(new BorderLayout());
    this.getContentPane().add(valuePanel, BorderLayout.CENTER);
    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    this.getRootPane().setDefaultButton(okButton);
    this.pack();
    this.setLocationRelativeTo(toolkit);
  } // constructor

  /**
   * Sets the toolkit's paint value from the field, or reports why the value is not valid.
   */
  private void accept()
  {
    try
    {
      final Object value = parse(this.valueField.getText().trim(), this.type);
      this.toolkit.setPaintValue(value, this.type);
      this.toolkit.setStatus("paint value set to " + this.valueField.getText().trim());
      this.dispose();
    }
    catch (IllegalArgumentException e)
    {
      JOptionPane.showMessageDialog(this,
                                    "Invalid paint value: " + e.getMessage(),
                                    "Invalid paint value",
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Parses a pixel value of a pixel data type, boxed as the slices of that type hold it.
   *
   * @param text the value entered.
   * @param type the pixel data type.
   * @return the pixel value.
   * @throws IllegalArgumentException if the text is not a value of the type.
   */
  static Object parse(final String text, final PixelDataType type)
  {
    switch (type)
    {
      case BINARY:
        if (text.equalsIgnoreCase("true") || text.equals("1"))
          return Boolean.TRUE;
        if (text.equalsIgnoreCase("false") || text.equals("0"))
          return Boolean.FALSE;
        throw new IllegalArgumentException("enter 0 or 1");
      case BYTE:
        return Byte.valueOf(text);
      case UBYTE:
        return Short.valueOf((short) inRange(Long.parseLong(text), 0, 255));
      case SHORT:
        return Short.valueOf(text);
      case USHORT:
        return Integer.valueOf((int) inRange(Long.parseLong(text), 0, 65535));
      case INT:
        return Integer.valueOf(text);
      case UINT:
        return Long.valueOf(inRange(Long.parseLong(text), 0, 4294967295L));
      case LONG:
      case ULONG:
        return Long.valueOf(text);
      case FLOAT:
        return Float.valueOf(text);
      case DOUBLE:
      case DOUBLEDOUBLE:
        return Double.valueOf(text);
      case COLOURPACKED:
      case RGB_BY_PLANE:
      case RGB_INTERLACED:
        final String[] parts = text.split(",");
        if (parts.length != 3)
          throw new IllegalArgumentException("enter red,green,blue");
        return new Color((int) inRange(Long.parseLong(parts[0].trim()), 0, 255),
                         (int) inRange(Long.parseLong(parts[1].trim()), 0, 255),
                         (int) inRange(Long.parseLong(parts[2].trim()), 0, 255));
      default:
        throw new IllegalArgumentException("painting is not supported for " + type + " images");
    }
  }

  private static long inRange(final long value, final long min, final long max)
  {
    if (value < min || value > max)
      throw new IllegalArgumentException(value + " is outside the range " + min + " to " + max);
    return value;
  }
} // class PixelValueSelectionDialog
