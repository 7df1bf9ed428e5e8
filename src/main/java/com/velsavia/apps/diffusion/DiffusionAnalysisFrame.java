package com.velsavia.apps.diffusion;

import com.velsavia.geom3d.ImageDisplayCanvas3D;
import com.velsavia.geom3d.ImageDisplayFrame3D;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetFileException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.XMLFileChooser;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * A frame for controlling DT analysis.
 */
public class DiffusionAnalysisFrame
	extends ImageDisplayFrame3D
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// constants
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * The title of this frame.
	 */
	private static final String TITLE = "MRI Diffusion Analysis";
	
	private static final float MIN_FRACTION = 0.0f;

	private static final float MAX_FRACTION = 32.0f;

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// member variables
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * The panel with the elements for DTI processing.
	 */
	final DtiProcessingPanel dtiPanel;

	/**
	 * The panel with the elements for tractography.
	 */
	final TractPanel tractPanel;

	/**
	 * Runs the diffusion fit.
	 */
	FittingThread analysisThread = null;
	
	/**
	 * Runs the tractography.
	 */
	FibreTracker tractographyWorker = null;
	
	/**
	 * The tract geometries added to the 3-D view.
	 */
	private final List<FibreTracker> tractGeometries = new LinkedList<FibreTracker>();

	/**
	 * The most recently loaded tract file.
	 */
	private File lastTractFile = null;

	/**
	 * A file chooser for loading tract files.
	 */
	private XMLFileChooser fileChooser = null;


	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// constructors
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Construct a DiffusionAnalysisFrame, with default initial display
	 */
	DiffusionAnalysisFrame()
	{
		this((ImageViewer)null);
	} // constructor


	/**
	 * Construct a DiffusionAnalysisFrame, with specified initial display.
	 *
	 * @param imageViewer reference to the image viewer from which this frame was invoked, or null.
	 */
	public DiffusionAnalysisFrame(final ImageViewer imageViewer)
	{
		super(imageViewer, TITLE, true);
		this.setIconImages(IconLoader.getIconImages());
		this.doneButton.setToolTipText("Finish with diffusion analysis");

		// Each tab has its own preferences node, so DTI and tractography settings do not collide.
		this.dtiPanel = new DtiProcessingPanel(this, "/com/velsavia/apps/diffusion/dti");
		this.tractPanel = new TractPanel(this, "/com/velsavia/apps/diffusion/tractography");
		
		// create the tabs
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("DTI processing", this.dtiPanel);
		tabbedPane.addTab("Tractography", this.tractPanel);
		GridBagConstrainer.constrain(this.userPanel, tabbedPane,
		    0, 0,
		    1, 1,
		    GridBagConstraints.BOTH,
		    GridBagConstraints.CENTER,
		    1.0, 1.0,
		    0, 0, 0, 0);

		this.pack();

		Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension fd = this.getSize();
		// Centred when opened on its own. For example, a 1920x1080 screen and an 800x600 frame
		// give (560, 240). When opened from a viewer it goes to the top left.
		if (imageViewer == null)
			this.setLocation((sd.width - fd.width) / 2, (sd.height - fd.height) / 2);
		else
			this.setLocation(0, 0);
		
		com.velsavia.util.FrameUtils.makeFullyVisible(this);
	} // DiffusionAnalysisFrame()


	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// methods
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////

	
	/**
	 * Run the fit in a separate thread.
	 */
	void runAnalysis()
	{
		// If a previous fit is still running, block here until it ends, so at most one fit thread
		// is started from this frame. An interrupt ends the wait early and a new fit starts
		// anyway.
		if (this.analysisThread != null && this.analysisThread.isAlive())
		{
			try
			{
				this.analysisThread.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		
		try
		{
			// The button is disabled before the thread is built. It is re-enabled here only when
			// the FittingThread constructor rejects the inputs.
			this.dtiPanel.calculateButton.setEnabled(false);		
			this.analysisThread = new FittingThread(this);
			// Lowest priority, so the fit competes least with the interface.
			this.analysisThread.setPriority(Thread.MIN_PRIORITY);
			this.analysisThread.start();
		}
		catch (InvalidArgumentException ex)
		{
            this.showError(ex.getMessage());
            this.dtiPanel.calculateButton.setEnabled(true);
		}
	} // runAnalysis()

	/**
	 * Run tractography in a separate worker.
	 */
	void runTractography()
	{
		// Wait for any running tractography to end first. Its outcome, whether failure or
		// cancellation, does not matter here, only that it has finished.
		if (this.tractographyWorker != null && !this.tractographyWorker.isDone())
		{
			try
			{
				this.tractographyWorker.get(); // wait for it to finish
			}
			catch (InterruptedException e)
			{
			}
			catch (java.util.concurrent.CancellationException e)
			{
			}
			catch (java.util.concurrent.ExecutionException e)
			{
			}
		}
		
		try
		{
			// Busy cursors are set first, and each failure branch below restores them.
			this.busyCursors();
			String targetFileName = null;
			// A target ROI is used only when its box is ticked. Otherwise null is passed.
			if (this.tractPanel.useTargetCheckBox.isSelected())
				targetFileName = this.tractPanel.targetROIPanel.getFile().toString();
			this.tractographyWorker = new FibreTracker(this,
				this.tractPanel.getDiffusionImage(),
				this.tractPanel.seedROIPanel.getFile().toString(),
				targetFileName,
				this.tractPanel.getFilterWidth(),
				(SeedReplicationFactor)this.tractPanel.seedReplicationPanel.getValue(),
				this.tractPanel.getFractionalAnisotropyThreshold(),
				this.tractPanel.getMinRadiusOfCurvature(),
				this.tractPanel.accuracyPanel.getAccuracy(),
				this.tractPanel.replaceTractsButton.isSelected(),
				this.tractPanel.colourPanel.getFlatColour(),
				this.tractPanel.colourPanel.getColourMapping(),
				this.tractPanel.renderingPanel.getTubeDiameter(),
				this.tractPanel.gradientConventionPanel.isMinusXSelected(),
				this.tractPanel.gradientConventionPanel.isMinusYSelected(),
				this.tractPanel.gradientConventionPanel.isMinusZSelected(),
				this.tractPanel.outputPanel.isSaveTracts(),
				!this.tractPanel.outputPanel.isOverwriteTracts(),
				this.tractPanel.outputPanel.isSaveTractStats(),
				this.tractPanel.outputPanel.isOverwriteStats(),
				this.tractPanel.outputPanel.getInterval(),
				this.tractPanel.outputPanel.getBaseName(),
				false);
			// Disabled only after the worker is built, so a failing constructor leaves the button
			// usable.
			this.tractPanel.trackFibresButton.setEnabled(false);
			this.tractographyWorker.execute();
		}
		catch (InvalidArgumentException e)
		{
            this.showError(e.getMessage());
            this.readyCursors();
		}
		catch (UnsetFileException e)
		{
            this.showError(e.getMessage());
            this.readyCursors();
		}
		catch (IOException e)
		{
            this.showError(e.getMessage());
            this.readyCursors();
		}
		
	} // runTractography()

    /**
     * Add fibre tract geometry to the 3-D view.
     *
     * @param tractGeometry the fibre tract geometry to display.
	 * @param clearExisting true if existing geometries are to be cleared.
     */
    void addTractGeometry(final FibreTracker tractGeometry,
						  final boolean clearExisting)
    {

        // Without a 3-D canvas nothing is added or cleared, and an error is shown instead.
        ImageDisplayCanvas3D canvas3D = this.getCanvas3D();
        if (canvas3D != null)
        {
            if (clearExisting)
                this.removeTractGeometries();

			// The list is guarded by its own monitor, and removeTractGeometries locks the same
			// one.
			synchronized(tractGeometries)
	        {
		        this.tractGeometries.add(tractGeometry);
	        }

			canvas3D.addGeometryGenerator(tractGeometry, true);
		}
		else
			this.showError("3-D display support is not installed");
    } // addTractGeometry()

	/**
	 * Remove previously loaded tract geometries from the display.
	 */
	void removeTractGeometries()
	{
		ImageDisplayCanvas3D canvas3D = this.getCanvas3D();
        if (canvas3D != null)
        {
			synchronized(this.tractGeometries)
			{
				// Remove from the head, taking each generator off the canvas before dropping it
				// from the list, so the two stay in step.
				while (tractGeometries.size() > 0)
				{
					canvas3D.removeGeometryGenerator(this.tractGeometries.get(0));
					this.tractGeometries.remove(0);
				}
			}
		}
	} // removeTractGeometries()

	/**
	 * Open tract files for display.
	 */
	void openTractFile()
	{
		// check that the most recently used directory still exists
		if (fileChooser != null && !fileChooser.getCurrentDirectory().exists())
			fileChooser = null;
		
		// create a new chooser if needed
		if (fileChooser == null)
			fileChooser = new XMLFileChooser(false, null);

		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			this.lastTractFile = fileChooser.getSelectedFile();
			if (this.lastTractFile != null)
			{
				// start a file load worker.
				try
				{
					// Loaded tracts reuse the current target selection and stopping settings from
					// the tract panel.
					FibreTracker tracker = new FibreTracker(this,
																  this.lastTractFile,
																  tractPanel.colourPanel.getFlatColour(),
																  tractPanel.colourPanel.getColourMapping(),
																  tractPanel.renderingPanel.getTubeDiameter());
					this.tractPanel.trackFibresButton.setEnabled(false);
					tracker.execute();
				}
				catch (IOException e)
				{
					this.showError("couldn't load tracts: " + e.getMessage());
				}
			}
		}
	} // openTractFile


	/**
	 * Show some information on the status bar.
	 *
	 * @param status A string to use as status information
	 */
	@Override
	public synchronized void showStatus(final String status)
	{
		this.statusText.setText("Diffusion: " + status);
	} // showStatus()


	/**
	 * Set the visibility of this frame.
	 *
	 * @param visible if <code>false</code> and there is a fit or tractography taking place, the user is
	 *                warned and the frame stays visible.
	 */
	@Override
	public void setVisible(final boolean visible)
	{
		// Refuse to hide while a fit or tractography is running. A warning is shown and the frame
		// stays visible.
		if (!visible)
		{
			if (this.analysisThread != null && this.analysisThread.isAlive())
			{
				JOptionPane.showMessageDialog(this,
				    new String[]{"DT analysis is in progress.", "Cancel or wait for completion."},
				    "DTI Toolkit is busy",
				    JOptionPane.WARNING_MESSAGE);
				return;
			}

			if (this.tractographyWorker != null && !this.tractographyWorker.isDone())
			{
				JOptionPane.showMessageDialog(this,
				    new String[]{"Tractography is in progress.", "Cancel or wait for completion."},
				    "DTI Toolkit is busy",
				    JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		super.setVisible(visible);

		// Check isVisible after the call, so inputs are cleared only if the frame really was
		// hidden.
		if (!visible && !this.isVisible())
		{
			// was window closed?
			// clear inputs if the user prefers
			if (com.velsavia.util.Util.getPreferredClearInputFieldOnToolClose())
			{
				// clear input files
				this.dtiPanel.clearInputFiles();
				this.tractPanel.clearFiles();
			}
		}
	} // setVisible()


}
