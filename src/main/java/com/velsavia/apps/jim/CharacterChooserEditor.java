package com.velsavia.apps.jim;

import com.velsavia.util.prefs.PreferencesDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.EventObject;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor for a character.
 */
public class CharacterChooserEditor extends JPanel implements TableCellEditor
{
    /**
     * Listener list.
     */
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * Used to flag events.
     */
    protected transient ChangeEvent changeEvent = null;

    private Character value;
    final PreferencesDialog preferencesDialog;
    final JTable table;

    /**
     * Creates a character chooser editor.
     */
    public CharacterChooserEditor(PreferencesDialog preferencesDialog,
                                  JTable table)
    {
        super();
        this.preferencesDialog = preferencesDialog;
        this.table = table;
        this.addKeyListener(new java.awt.event.KeyAdapter()
        {
            // Any key press is taken as the new hotkey and ends editing immediately.
            public void keyPressed(KeyEvent e)
            {
                value = e.getKeyChar();
                preferencesDialog.showStatus("set hotkey to '" + value + "'");
                stopCellEditing();
            }
        });
    }

    /**
     * Paints the character chooser editor.
     */
    public void paintComponent(Graphics g)
    {
        int width = (int) this.getSize().getWidth();
        int height = (int) this.getSize().getHeight();

        g.setColor(Color.PINK);
        g.fillRect(0, 0, width, height);

        int ascent = g.getFontMetrics().getAscent();
        g.setColor(Color.BLACK);
        String keyText = "none";
        if (this.value != null)
            keyText = this.value.toString();

        // Centres the text. The baseline is the top of the centred text box plus the ascent. For
        // example, height 20, text height 14 and ascent 11 give y = 3 + 11 = 14.
        Rectangle2D stringBounds = g.getFontMetrics().getStringBounds(keyText, g);
        g.drawString(keyText,
                (int) (width - stringBounds.getWidth()) / 2,
                (int) (height - stringBounds.getHeight()) / 2 + ascent);
    }

    /**
     * Adds an event listener
     *
     * @param l the cell listener to add
     */
    public void addCellEditorListener(CellEditorListener l)
    {
        this.listenerList.add(CellEditorListener.class, l);
    }

    /**
     * Removes an event listener
     *
     * @param l the cell listener to remove
     */
    public void removeCellEditorListener(CellEditorListener l)
    {
        this.listenerList.remove(CellEditorListener.class, l);
    }

    /**
     * Cancels editing of the cell.
     */
    public void cancelCellEditing()
    {
        // Guaranteed to return a non-null array
        Object[] listeners = this.listenerList.getListenerList();
        // Process the listeners last to first, notifying those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == CellEditorListener.class)
            {
                // A single ChangeEvent is created lazily and reused for every notification from
                // this editor.
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((CellEditorListener) listeners[i + 1]).editingCanceled(changeEvent);
            }
        }
    }

    /**
     * Called when it is time to edit a cell.
     *
     * @param anEvent the event that caused this action
     */
    public boolean isCellEditable(EventObject anEvent)
    {
        // Only mouse clicks start editing; keyboard or other events return false.
        boolean result = false;

        if (anEvent instanceof MouseEvent)
        {
            MouseEvent me = (MouseEvent) anEvent;
            if (me.getClickCount() >= 1)
            {
                // Takes focus so that the key listener receives the next key press.
                this.requestFocus();
                this.preferencesDialog.showStatus("type a key to remap");
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns whether the cell should be selected.
     *
     * @param anEvent the event that caused this action
     */
    public boolean shouldSelectCell(EventObject anEvent)
    {
        boolean result = false;
        if (isCellEditable(anEvent))
        {
            // The cast is valid because isCellEditable returns true only for a MouseEvent.
            MouseEvent me = (MouseEvent) anEvent;
            if (me == null || me.getClickCount() >= 1)
            {
                this.requestFocus();
                result = true;
            }
        }
        return result;
    }

    /**
     * Called to stop editing the cell.
     */
    public boolean stopCellEditing()
    {
        // Guaranteed to return a non-null array
        Object[] listeners = this.listenerList.getListenerList();
        // Process the listeners last to first, notifying those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == CellEditorListener.class)
            {
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((CellEditorListener) listeners[i + 1]).editingStopped(changeEvent);
            }
        }
        // Editing is never refused; whatever key was pressed is accepted.
        return true;
    }

    /**
     * Reads the value from the editor.
     */
    public Object getCellEditorValue()
    {
        return this.value;
    }

    /**
     * The hotkey is always written to column 3, whatever column is being edited.
     */
    final void applyValue(int row, Character newValue, boolean isSelected)
    {
        this.value = newValue;
        this.table.setValueAt(newValue, row, 3);
        this.table.editingStopped(new ChangeEvent(this.table));
    }

    /**
     * Called to retrieve the visual representation of the cell being edited.
     *
     * @param table      the table we are editing
     * @param value      the cell value
     * @param isSelected whether the cell is selected
     * @param row        the row to edit
     * @param column     the column to edit.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                 int row, int column)
    {
        // get key currently used for this action
        String keyString = (String) value;
        // The cell value must be a String. "none" means no hotkey and maps to null; otherwise only
        // the first character is kept.
        if (keyString.compareTo("none") == 0)
            this.applyValue(row, null, isSelected);
        else
            this.applyValue(row, keyString.charAt(0), isSelected);

        return this;
    }
}
