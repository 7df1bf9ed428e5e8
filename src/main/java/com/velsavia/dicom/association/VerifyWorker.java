package com.velsavia.dicom.association;

import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.Uid;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.MonitorWorker;

import java.awt.Component;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Worker swing thread that does the Verify in the background.
 */
public class VerifyWorker extends MonitorWorker
{
	private static final int TIMEOUT = 10;
	
	private final Component parent;
	private final DicomNode node;
	private final String title;					// our AE title
	
	/**
	 * Creates a Verify worker swing thread.
	 * 
	 * @param parent the parent component.
	 * @param node the DICOM node to verify.
	 * @param title the title of this Application Entity.
	 */
	public VerifyWorker(final Component parent, final DicomNode node, final String title)
	{
		super(parent, "Verify");
		this.parent = parent;
		this.node = node;
		this.title = title;
	}
	
	/**
	 * Executes the C-ECHO command in a swing worker thread.
	 * 
	 * @return The exit status of the operation, including upon cancellation.
	 */
	@Override public ExitStatus doInBackground()
	{
		// Lowest priority keeps the background echo from competing with the user interface.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
		// display the progress monitor
		if (this.parent != null)
    		this.indeterminateMonitor = new IndeterminateProgressMonitor(this.parent,
    										"Verify in progress ...",
    										"DICOM Verify");
		
		try
		{
			try
			{
				// The socket object is not kept. If the constructor returns without an exception,
				// the result is ExitStatus.NORMAL.
				new DicomSocket(this.node,
	    			 			10000,
	    						this.title,
	    						null, null, null, null,
	    						Uid.verificationSopClass,
	    						null,
	    						null,	// no calling node
	    						this,	// worker thread
	    						null);
			}
			catch (IOException e)
	    	{
				// Cancellation is checked before the error is recorded. A cancelled run then ends
				// as CANCELLED_BY_USER instead of an error status.
				this.checkCancelled(); // it can raise an exception if it has been cancelled
				
	    		this.errorMessage = e.getMessage();
	    		return ExitStatus.IO_ERROR;
	    	}
	    	catch (AbstractDicomException e)
	    	{
	    		this.checkCancelled(); // it can raise an exception if it has been cancelled
	    		
	    		this.errorMessage = e.getMessage();
	    		return ExitStatus.NON_SPECIFIC_ERROR;
	    	}
	    	catch (Throwable t)
	    	{
				// Unexpected throwables are reported to the error console before the cancellation
				// check, so they are logged even when the user has cancelled.
				ErrorConsole.report(t);
				this.checkCancelled(); // it can raise an exception if it has been cancelled
				
	    		this.errorMessage = t.getMessage();
	    		this.errorMessage = t.toString();
	    		return ExitStatus.INTERNAL_ERROR;
	    	}	
	    	
			return ExitStatus.NORMAL;
		}
		catch (CancelledException e)
		{
			return ExitStatus.CANCELLED_BY_USER;
		}
	}
	
	/**
	 * A method called for cleanup, when all operations are finished.
	 */
	@Override public void done()
	{
		super.done();
    	
    	// A cancelled run shows no dialog. A null errorMessage means success. With no parent
    	// component, neither outcome is shown.
    	if (!this.isCancelled())
    	{
	        if (this.errorMessage == null)
	        {
	        	if (this.parent != null)
					JOptionPane.showMessageDialog(this.parent,
										  	      "Verify succeeded.",
										          "Verify Succeeded!",
										           JOptionPane.INFORMATION_MESSAGE);
	        }
	        else 
	        {
	        	if (this.parent != null)
	        	{
		        	Beep.boop();
					JOptionPane.showMessageDialog(this.parent,
												  "Error: " + this.errorMessage + ".",
												  "Verify Failed!",
												  JOptionPane.ERROR_MESSAGE);
	        	}
	        }
    	}
	}
}
