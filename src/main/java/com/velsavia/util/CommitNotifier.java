package com.velsavia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class to send a signal to all listeners that an entry in an VelsaviaFormattedTextField has been committed.
 */
class CommitNotifier implements Runnable
{
	/**
     * The "parent" text field.
     */
    final VelsaviaFormattedTextField textField;

    /**
     * Holds the field whose action listeners run() notifies.
     */
    CommitNotifier(VelsaviaFormattedTextField textField)
    {
        this.textField = textField;
    } // constructor

    @Override
    public void run()
    {
    	// One event, sourced from the text field with command "EditCommitted", goes to every
    	// registered listener in list order.
    	ActionEvent event = new ActionEvent(this.textField,
    	                                    ActionEvent.ACTION_PERFORMED,
    	                                    "EditCommitted");
        for (ActionListener listener: this.textField.actionListeners)
            listener.actionPerformed(event);
    }

} // class CommitNotifier
