package com.velsavia.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Component to be used as tabComponent; Contains a JLabel to show the text and
 * a JButton to close the tab it belongs to. A JTabbedPane allows the tabbing of JPanels - this offers
 * the ability to close a tab individually using a small button.
 *
 */
public class ButtonTabComponent extends JPanel
{
  private static final String CLOSE_RESOURCE_NAME = "svg/Close.svg";

  static final Icon CLOSE_ICON = SVG.getIcon(ButtonTabComponent.class, CLOSE_RESOURCE_NAME, 14, 14);
  static final Icon CLOSE_ICON_ROLLOVER = SVG.getIcon(ButtonTabComponent.class, CLOSE_RESOURCE_NAME, 14, 14, true);

  final JTabbedPane pane;

  /**
   * Creates a <code>ButtonTabComponent</code> with a button to close the tab that
   * it belongs to.
   *
   * @param pane the {@link javax.swing.JTabbedPane} where this component will be placed.
   */
  public ButtonTabComponent(JTabbedPane pane)
  {
     // Zero gaps keep the label and button tight together. The spacing comes from the borders set
     // below.
     super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    // The check comes after super(), since the superclass call must come first. The label and the
    // close button both rely on pane later.
    if (pane == null)
    {
      throw new NullPointerException("TabbedPane is null");
    }
    this.pane = pane;
    // Not opaque, so the tab's own background shows through.
    setOpaque(false);

    // make JLabel read titles from JTabbedPane
    JLabel label = new JLabel()
    {
      @Override
      public String getText()
      {
        // The title is looked up on every call, so the label follows setTitleAt. Until this
        // component is placed in the pane the index is -1 and no text is shown.
        int i = pane.indexOfTabComponent(ButtonTabComponent.this);
        if (i != -1)
        {
          return pane.getTitleAt(i);
        }
        return null;
      }
    };

    add(label);
    // add more space between the label and the button
    label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
    // tab button
    add(new TabButton(this));
    setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
  }

  class TabButton extends JButton implements ActionListener
  {
    final ButtonTabComponent owner;

    public TabButton(ButtonTabComponent owner)
    {
      super();
      this.owner = owner;
      // Sized to the 14×14 close icon.
      setPreferredSize(new Dimension(ButtonTabComponent.CLOSE_ICON.getIconWidth(), ButtonTabComponent.CLOSE_ICON.getIconHeight()));
      setToolTipText("Close this tab");
      // Make the button look the same for all Laf's
      setUI(new BasicButtonUI());
      setIcon(CLOSE_ICON);
      setRolloverIcon(CLOSE_ICON_ROLLOVER);
      setRolloverEnabled(true);
      // Not focusable, so clicking close does not take keyboard focus.
      setFocusable(false);
      setBorder(null);
      setBorderPainted(false);
      // Making nice rollover effect
      // we use the same listener cause it's just used to draw the button
      addMouseListener(buttonMouseListener);
      addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // The index is looked up at click time, because earlier tabs may have been removed since
      // this tab was added.
      int index = owner.pane.indexOfTabComponent(owner);
      if (index != -1)
      {
        owner.pane.remove(index);
      }
    }

    /**
     * Does nothing, so that a look and feel change does not replace this button's UI.
     */
    @Override
    public void updateUI()
    {
    }

  } // nested TabButton class

  /**
   * One stateless listener is shared by all close buttons. It only toggles the border of whichever
   * button raised the event.
   */
  static final MouseListener buttonMouseListener = new MouseAdapter()
  {
    @Override
    public void mouseEntered(MouseEvent e)
    {
      Component component = e.getComponent();
      if (component instanceof AbstractButton)
      {
        AbstractButton button = (AbstractButton)component;
        button.setBorderPainted(true);
      }
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
      Component component = e.getComponent();
      if (component instanceof AbstractButton)
      {
        AbstractButton button = (AbstractButton)component;
        button.setBorderPainted(false);
      }
    }
  };

} // ButtonTabComponent class
