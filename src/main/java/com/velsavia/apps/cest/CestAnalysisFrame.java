package com.velsavia.apps.cest;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.graph.LineSeries;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SingleOrMultipleInputImageSelectionPanel;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.util.Beep;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.ROIStatsCache;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * The Chemical Exchange Saturation Transfer (CEST) analysis main JFrame.
 */
@SuppressWarnings("serial")
public final class CestAnalysisFrame extends ImageOrganiserFrame implements PreferencesSettable
{
	/**
	 * The contigouFreqKey in the preferences file.
	 */
	private static final String CONTIGUOUS_FREQ_KEY = "contiguousFreq";

	/**
	 * The key for the number of slices in the preferences file.
	 */
	private static final String N_SLICES_KEY = "nSlices";

	/**
	 * The key for the threshold in the preferences file.
	 */
	private static final String THRESHOLD_KEY = "threshold";

	/**
	 * Whether the frequency offsets are contiguous in the input image(s) by default.
	 */
	private static final boolean DEFAULT_CONTIGUOUS = false;

	/**
	 * The default number of slices.
	 */
	private static final int DEFAULT_SLICES = 1;

	/**
	 * The default threshold (null for no thresholding).
	 */
	private static final Double DEFAULT_THRESHOLD = null;

	/**
	 * The maximum number of slices.
	 */
	private static final int MAX_SLICES = 512;

	/**
	 * The preferences for this application.
	 */
	protected final Preferences preferences;

	/**
	 * The image input panel.
	 */
	final SingleOrMultipleInputImageSelectionPanel inputPanel;

	/**
	 * The mask panel.
	 */
	private final DynamicMaskSelectorWorker.Panel maskPanel;

	/**
	 * The panel that defines the CEST frequency offsets.
	 */
	final FrequencyOffsetPanel optionsPanel;

	/**
	 * A checkbox to select whether the frequency offsets are contiguous in the input image(s).
	 */
	final JCheckBox contiguousBox = new JCheckBox("Frequency offsets are contiguous in input images");

	/**
	 * The label in front of the spinner that determines the number of slices.
	 */
	private final JLabel slicesLabel = new JLabel("Number of slice locations:");

	/**
	 * The spinner that determines the number of slices.
	 */
	final JSpinner slicesSpinner;

	/**
	 * The label in front of the field that holds the threshold.
	 */
	private final JLabel thresholdLabel = new JLabel("Intensity threshold:");

	/**
	 * The field in which the threshold value is typed.
	 */
	final JTextField thresholdField;

	/**
	 * The tabbed pane for the various CEST analyses.
	 */
	JTabbedPane tabbedPane;

	/**
	 * The panel to show the roaming spectrum.
	 */
	RoamingSpectrumDialog roamingDialog = null;

	/**
	 * The worker object to generate the response of an ROI.
	 */
	private ResponseWorker roamingWorker = null;

	/**
	 * The cache of statistics for ROIs.
	 */
	final ROIStatsCache statsCache = new ROIStatsCache();

	/**
	 * Constructor when no ImageViewer is specified.
	 */
	public CestAnalysisFrame()
	{
		// The cast picks the ImageViewer constructor for the null argument, giving a standalone
		// frame with no View menu.
		this((ImageViewer) null);
	}

	/**
	 * Constructor when an ImageViewer is specified.
	 *
	 * @param viewer the parent ImageViewer, if any.
	 */
	public CestAnalysisFrame(final ImageViewer viewer)
	{
		// call the superclass constructor
		super(viewer, "CEST Analysis", "/com/velsavia/apps/cest");

		this.setIconImages(IconCache.getImages());

		// set up preferences
		this.preferences = Preferences.userRoot().node("/com/velsavia/apps/cest");

		// The View menu is only added with a viewer, because the roaming spectrum reads selected
		// ROIs or the marker from the image displayer.
		if (viewer != null)
		{
			final JMenuBar menuBar = new JMenuBar();
			final JMenu viewMenu = new JMenu("View");
			viewMenu.setToolTipText("Show the variation of signal intensity across offset frequencies");
			viewMenu.setMnemonic(KeyEvent.VK_V);
			viewMenu.setActionCommand("View");
			final JMenuItem roamingItem = new JMenuItem("Roam ...");
			roamingItem.setToolTipText("Show the variation of signal intensity across offset frequencies");
			// This action command must equal the case label in RoamingMenuListener, or the menu
			// item only prints a "not implemented" message.
			roamingItem.setActionCommand("Roaming response");
			roamingItem.addActionListener(new RoamingMenuListener(this));
			viewMenu.add(roamingItem);
			menuBar.add(viewMenu);
			this.setJMenuBar(menuBar);
		}

		// The model limits the spinner to 1 to MAX_SLICES, stepping by 1. The stored preference is
		// applied only after the model is built with the default.
		this.slicesSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_SLICES, 1, MAX_SLICES, 1));
		this.slicesSpinner.setValue(this.loadSlicesPreference());
		this.slicesSpinner.setToolTipText("Set the number of physical slice locations");

		this.contiguousBox.setSelected(this.loadContiguousPreference());
		this.contiguousBox.setToolTipText("<html>Select if the different frequency offsets<br>" +
			"are contiguous in the input image(s).");

		this.inputPanel = new SingleOrMultipleInputImageSelectionPanel(this, "/com/velsavia/apps/cest");

		Double threshold = DEFAULT_THRESHOLD;
		try
		{
			// An absent threshold is stored as the text "null", matched ignoring case, and means
			// no thresholding. Any other text that does not parse leaves the default in place.
			final String thresholdStr = this.preferences.get(THRESHOLD_KEY,
				(DEFAULT_THRESHOLD == null) ? "null" : DEFAULT_THRESHOLD.toString());
			if (thresholdStr.equalsIgnoreCase("null"))
				threshold = null;
			else
				threshold = Double.valueOf(thresholdStr);
		}
		catch (NumberFormatException e)
		{
			// keep the default threshold
		}

		this.thresholdField = new JTextField(4);
		// A blank field means no threshold, which is how getThreshold reads it back.
		if (threshold == null)
			this.thresholdField.setText("");
		else
			this.thresholdField.setText(Double.toString(threshold));
		this.thresholdField.setToolTipText("<html>Set the intensity threshold below which pixels<br>" +
			"are not processed, or leave blank");

		this.maskPanel = new DynamicMaskSelectorWorker.Panel(this, this.preferences, false);

		// lay out the threshold panel
		final JPanel thresholdPanel = new JPanel(new GridBagLayout());
		GridBagConstrainer.constrain(thresholdPanel,
			this.thresholdLabel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, UIScaling.scaleInt(2)); // insets
		GridBagConstrainer.constrain(thresholdPanel,
			this.thresholdField,
			GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0); // insets
		GridBagConstrainer.constrain(thresholdPanel,
			this.maskPanel,
			GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, UIScaling.scaleInt(2), 0, 0); // insets
		// add a filler panel to get horizontal space
		GridBagConstrainer.constrain(thresholdPanel,
			new JPanel(),
			GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0); // insets

		this.setActionDescription("CEST analysis");
		this.doItButton.setText("Apply");
		this.doItButton.setToolTipText("Perform the analysis");
		this.doneButton.setToolTipText("Finish with CEST analysis");

		// layout the slices panel
		final JPanel slicesPanel = new JPanel(new GridBagLayout());
		GridBagConstrainer.constrain(slicesPanel,
			this.slicesLabel,
			GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, UIScaling.scaleInt(2)); // insets
		GridBagConstrainer.constrain(slicesPanel,
			this.slicesSpinner,
			GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0); // insets
		GridBagConstrainer.constrain(slicesPanel,
			this.contiguousBox,
			GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, UIScaling.scaleInt(5), 0, 0);
		// add a filler panel to get horizontal space
		GridBagConstrainer.constrain(slicesPanel,
			new JPanel(),
			GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0); // insets

		this.optionsPanel = new FrequencyOffsetPanel(this);

		// create the analysis panels
		final WASSRPanel wassrPanel = WASSR.newLauncherWindow(this, "/com/velsavia/apps/cest");
		final AsymmetryPanel asymmetryPanel = Asymmetry.createComponent(this, "/com/velsavia/apps/cest");
		final LorentzianPanel lorentzianPanel = LorentzianFitter.newLauncherWindow(this, "/com/velsavia/apps/cest");
		final PHEstimationPanel pHPanel = pHEstimator.createInputPanel(this, "/com/velsavia/apps/cest");

		// Tab titles are matched exactly by the switch in doIt and by selectTab, so renaming a tab
		// here means renaming it there too.
		this.tabbedPane = new JTabbedPane();
		tabbedPane.add("WASSR", wassrPanel);
		tabbedPane.add("Asymmetry", asymmetryPanel);
		tabbedPane.add("LorentzianFitter", lorentzianPanel);
		tabbedPane.add("pHEstimator", pHPanel);
		// The listener is registered after the tabs are added, so adding them does not call
		// updateControlsEnabled. WASSR is selected first, so every input stays enabled at start.
		tabbedPane.addChangeListener(new CestTabChangeListener(this));

		final JPanel tabsPanel = new JPanel();
		tabsPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(tabsPanel,
			tabbedPane,
			0, GridBagConstraints.RELATIVE, // gridx, gridy
			1, 1, // gridwidth, gridheight
			GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
			1.0, 1.0,
			0, 0, 0, 0); // insets
		// The tabs go into the inherited scroll pane, which is placed in the content pane below.
		this.setScrollableContent(tabsPanel);

		// lay out the CEST Frame itself.
		final Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(contentPane,
			inputPanel,
			0, GridBagConstraints.RELATIVE, // gridx, gridy
			1, 1, // gridwidth, gridheight
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0); // insets
		GridBagConstrainer.constrain(contentPane,
			slicesPanel,
			0, GridBagConstraints.RELATIVE, // gridx, gridy
			1, 1, // gridwidth, gridheight
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0); // insets
		GridBagConstrainer.constrain(contentPane,
			thresholdPanel,
			0, GridBagConstraints.RELATIVE, // gridx, gridy
			1, 1, // gridwidth, gridheight
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0); // insets
		GridBagConstrainer.constrain(contentPane,
			this.optionsPanel,
			0, GridBagConstraints.RELATIVE, // gridx, gridy
			1, 1, // gridwidth, gridheight
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0); // insets
		GridBagConstrainer.constrain(contentPane,
			this.getScrollPane(),
			0, GridBagConstraints.RELATIVE, // gridx, gridy
			1, 1, // gridwidth, gridheight
			GridBagConstraints.BOTH, GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0); // insets
		GridBagConstrainer.constrain(contentPane,
			this.bottomPanel,
			0, GridBagConstraints.RELATIVE, // gridx, gridy
			1, 1, // gridwidth, gridheight
			GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
			1.0, 0.0,
			0, 0, 0, 0); // insets

		// The frame must be packed before getSize, or frameSize would not reflect the laid-out
		// size.
		this.pack();

		// position the window near the top of the screen
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		final Dimension frameSize = this.getSize();
		if (viewer == null)
			this.setLocation((screenSize.width - frameSize.width) / 2, 25);
		else
		{
			final Point viewerLocation = viewer.getFrame().getLocation();
			final Dimension viewerSize = viewer.getFrame().getSize();
			// The frame is placed midway across the screen space right of the viewer, 25 pixels
			// from the top. For example, screen width 1920, viewer at x=100, viewer width 800 and
			// frame width 600 give (1920 + 100 + 800 - 600) / 2 = 1110.
			this.setLocation((int) (screenSize.width + viewerLocation.getX() + viewerSize.width - frameSize.width) / 2, 25);
		}

		// if necessary, shift the window so that it is fully visible
		FrameUtils.makeFullyVisible(this);

		this.showStatus();
	}

	/**
	 * Update our status bar, preceding the text with "CEST: ".
	 */
	@Override
	synchronized public void showStatus(final String statusMessage)
	{
		// A null message still leaves the "CEST: " prefix in the status bar.
		if (statusMessage != null)
			this.statusText.setText("CEST: " + statusMessage);
		else
			this.statusText.setText("CEST: ");
	}

	/**
	 * Implement the Apply button.
	 */
	@Override
	public void doIt()
		throws InvalidArgumentException
	{
		// The busy cursor is undone in the finally block on every exit: success, the
		// unimplemented-tab return, or a thrown exception.
		this.busyCursors();

		try
		{
			final int tabIdx = this.tabbedPane.getSelectedIndex();
			final String title = this.tabbedPane.getTitleAt(tabIdx);

			ReadableImage[] inputImages = null;
			float[] offsets = null;
			int nSliceLocations = DEFAULT_SLICES;
			boolean offsetsContiguous = DEFAULT_CONTIGUOUS;
			Double threshold = null;
			MaskBitSet maskBitSet = null;
			File maskFile = null;
			// The pH estimator takes no inputs from this frame. For it, images, offsets, threshold
			// and mask stay null and the slice and contiguity values keep their defaults. This
			// test ignores case, but the switch below does not.
			if (!title.equalsIgnoreCase("pHEstimator"))
			{
				inputImages = this.inputPanel.getInputImages();
				offsets = this.optionsPanel.getOffsets(inputImages);
				nSliceLocations = (Integer) this.slicesSpinner.getValue();
				offsetsContiguous = this.contiguousBox.isSelected();
				threshold = this.getThreshold();
				maskBitSet = this.maskPanel.getBinaryMask();
				maskFile = this.maskPanel.getMaskROIFile();
			}

			// Each branch builds a worker from the same inputs. Only the pH worker reads
			// everything from its own panel.
			MonitorWorker actionWorker = null;
			try
			{
				switch (title)
				{
					case "WASSR":
						actionWorker = WASSRWorker.createFromPanel(this, this.imageDisplayer, inputImages,
							nSliceLocations, offsetsContiguous, offsets, threshold, maskBitSet, maskFile);
						break;
					case "Asymmetry":
						actionWorker = AsymmetryWorker.fromSelection(this, this.imageDisplayer, inputImages,
							nSliceLocations, offsetsContiguous, offsets, threshold, maskBitSet, maskFile);
						break;
					case "LorentzianFitter":
						actionWorker = CESTLorentzianWorker.forSelectedComponent(this, this.imageDisplayer, inputImages,
							nSliceLocations, offsetsContiguous, offsets, threshold, maskBitSet, maskFile);
						break;
					case "pHEstimator":
						actionWorker = pHWorker.fromComponent(this, this.imageDisplayer);
						break;
					// An unknown title shows an error and returns without starting a worker. The
					// finally block still restores the cursors.
					default:
						this.showError(title + " analysis is not implemented");
						return;
				}
				// The worker is registered with the frame before it is started.
				this.addActionWorker(actionWorker);
				this.showStatus(title + " analysis started ...");
				actionWorker.execute();
			}
			catch (Throwable t)
			{
				// close the input images
				if (inputImages != null)
					for (final ReadableImage image : inputImages)
					{
						try
						{
							image.close();
						}
						catch (final InvalidImageException | IOException ignore)
						{
						}
					}
				// Every failure, including unchecked ones, reaches the caller as an
				// InvalidArgumentException that keeps the original cause.
				throw new InvalidArgumentException(t.getMessage(), t);
			}
		}
		finally
		{
			this.readyCursors();
		}
	}

	/**
	 * Set the tab in the tabbed pane that has the given name.
	 *
	 * @param name the tab name to select.
	 */
	void selectTab(final String name)
	{
		final int nTabs = this.tabbedPane.getTabCount();
		for (int i = 0; i < nTabs; i++)
		{
			// A name with no matching tab leaves the selection unchanged.
			if (this.tabbedPane.getTitleAt(i).equals(name))
			{
				this.tabbedPane.setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * Enables or disables the CEST input panel components depending on the type
	 * of workflow selected.
	 */
	final void updateControlsEnabled()
	{
		// This assumes every tab component is an AnalysisPanel, or the cast throws
		// ClassCastException.
		final AnalysisPanel activeComponent = (AnalysisPanel) this.tabbedPane.getSelectedComponent();
		// Only the pH estimation tab disables the shared input controls. Every other tab enables
		// them.
		final boolean enableInput = (!(activeComponent instanceof PHEstimationPanel));

		this.inputPanel.setEnabled(enableInput);
		this.maskPanel.setEnabled(enableInput);
		this.optionsPanel.setEnabled(enableInput);
		this.contiguousBox.setEnabled(enableInput);
		this.slicesLabel.setEnabled(enableInput);
		this.slicesSpinner.setEnabled(enableInput);
		this.thresholdLabel.setEnabled(enableInput);
		this.thresholdField.setEnabled(enableInput);
	}

	/**
	 * Creates an analysis object for the selected tab.
	 *
	 * @return the analysis object created by the selected analysis panel.
	 * @throws InvalidImageException    if there is a problem with the input images.
	 * @throws UnsetImageException      if an input image or mask has not been set.
	 * @throws InvalidArgumentException if a setting in the GUI is invalid.
	 */
	AsymmetryAnalysis runSelectedAnalysis()
		throws InvalidImageException, UnsetImageException, InvalidArgumentException
	{
		// This gathers the same inputs as doIt, but chooses by the panel's type instead of its tab
		// title.
		final AnalysisPanel activeComponent = (AnalysisPanel) this.tabbedPane.getSelectedComponent();
		ReadableImage[] inputImages = null;
		float[] offsets = null;
		int nSliceLocations = DEFAULT_SLICES;
		boolean offsetsContiguous = DEFAULT_CONTIGUOUS;
		Double threshold = null;
		MaskBitSet maskBitSet = null;
		File maskFile = null;
		if (!(activeComponent instanceof PHEstimationPanel))
		{
			inputImages = this.inputPanel.getInputImages();
			offsets = this.optionsPanel.getOffsets(inputImages);
			nSliceLocations = (Integer) this.slicesSpinner.getValue();
			offsetsContiguous = this.contiguousBox.isSelected();
			threshold = this.getThreshold();
			maskBitSet = this.maskPanel.getBinaryMask();
			maskFile = this.maskPanel.getMaskROIFile();
		}

		// The selected panel builds the analysis from the gathered inputs, and nothing runs here.
		// The roaming response uses it to compute spectra for ROIs.
		return activeComponent.createAnalysis(inputImages,
			nSliceLocations,
			offsets,
			offsetsContiguous,
			threshold,
			maskBitSet,
			maskFile);
	}

	/**
	 * Get the threshold value that has been typed into the threshold text field.
	 *
	 * @return the threshold value typed into the GUI, or null if nothing has been typed in.
	 * @throws InvalidArgumentException if a rogue value has been typed in.
	 */
	Double getThreshold()
		throws InvalidArgumentException
	{
		// A field holding only whitespace counts as empty, meaning no threshold.
		final String thresholdText = this.thresholdField.getText().trim();

		if (thresholdText == null || thresholdText.length() == 0)
			return null;

		try
		{
			// Double.valueOf also accepts forms such as "1e3", "NaN" and "Infinity".
			return Double.valueOf(thresholdText);
		}
		catch (NumberFormatException nfEx)
		{
			throw new InvalidArgumentException("bad threshold: " + nfEx.getMessage(), nfEx);
		}
	}

	/**
	 * Show the response (roaming) spectrum dialog.
	 */
	protected void showRoamingDialog()
	{
		// The dialog is built once and reused on later calls. The dashed line is 10 units on and 5
		// off, scaled by UI_SCALE.
		if (roamingDialog == null)
		{
			roamingDialog = new RoamingSpectrumDialog(this);
			// set line to dash type
			final BasicStroke dashed =
				new BasicStroke(UIScaling.getScaledLineThickness(),
					BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_ROUND,
					1.0f,
					new float[]{UIScaling.UI_SCALE * 10.0f, UIScaling.UI_SCALE * 5.0f},
					0.0f);
			roamingDialog.graphPanel.setMarkerStroke(dashed);
			// add listeners for re-plot button presses
			roamingDialog.plotModePanel.
				addActionListener(new ReplotActionListener(this));
			roamingDialog.pack();
		}

		// if available, add an ROI Toolkit to the Image Viewer
		if (imageDisplayer instanceof CanAddROIToFrame)
			((CanAddROIToFrame) imageDisplayer).showROIToolkit();
		roamingDialog.setVisible(true);
		this.updateRoamingResponse(false);
	}

	/**
	 * Updates the response of selected ROIs on the image displayer.
	 *
	 * @param silent do not display alerts if true.
	 */
	public void updateRoamingResponse(final boolean silent)
	{
		// A response is computed only when the displayer can supply ROIs and the dialog has been
		// created.
		if (this.imageDisplayer != null &&
			this.imageDisplayer instanceof CanAddROIToFrame &&
			this.roamingDialog != null)
		{
			final java.util.List<ROI> selectedROIs = ((CanAddROIToFrame) this.imageDisplayer).getSelectedROIs();
			// With no ROI selected, the current marker is plotted instead, if there is one. It is
			// added to the list returned by getSelectedROIs, so that list must be modifiable.
			if (selectedROIs.size() == 0) // no ROIs selected - see if there's a marker
			{
				try
				{
					final Marker marker = this.imageDisplayer.getMarker();
					if (marker != null)
					{
						marker.setUserColour((byte) 0);
						selectedROIs.add(marker);
					}
				}
				catch (ROIException roiEx)
				{
					// ignore the exception - just display the global response
				}
			}
			// The list may be empty when there is no ROI and no marker.
			this.calculateRoamingResponse(selectedROIs, silent);
		}
	}

	/**
	 * Calculate and display the response for the specified region(s).
	 *
	 * @param rois   the region(s) of interest over which to calculate the response.
	 * @param silent do not display alerts if true.
	 */
	private void calculateRoamingResponse(final java.util.List<ROI> rois,
		final boolean silent)
	{
		// A running worker is cancelled and then waited on, so at most one response computation
		// runs at a time. Interrupts and cancellation are ignored, and execution errors only reach
		// the status bar.
		if (this.roamingWorker != null) // see if worker is busy
		{
			if (!this.roamingWorker.isDone())
			{
				this.roamingWorker.cancel(true); // cancel it
				try
				{
					this.roamingWorker.get();
				}
				catch (InterruptedException iEx)
				{
				}
				catch (CancellationException cEx)
				{
				}
				catch (ExecutionException eEx)
				{
					this.showStatus(eEx.getMessage());
				}
			}
		}

		// Once the old worker is cancelled, a hidden or missing dialog means nothing new is
		// started.
		if (this.roamingDialog == null || !this.roamingDialog.isVisible())
			// no dialog open
			return;

		try
		{
			// get a response analysis object
			final AsymmetryAnalysis roamingAnalysis = this.runSelectedAnalysis();
			final ResponseWorker getResponseWorker = new ResponseWorker(this, rois, roamingAnalysis);
			getResponseWorker.execute();
			this.showStatus("calculating response ...");
			// The worker is kept so that the next call can cancel it.
			this.roamingWorker = getResponseWorker;
		}
		catch (InvalidArgumentException | UnsetImageException | InvalidImageException e)
		{
			// On failure the cached ROI statistics and plotted spectra are cleared, so that old
			// results are not left showing.
			this.statsCache.clearCache();
			this.refreshRoamingDialog();
			this.showStatus(e.getMessage());
			// Silent callers, such as replot buttons, get only the status message, with no beep or
			// error dialog.
			if (!silent)
			{
				Beep.boop();
				this.showError(e.getMessage());
			}
		}
	}

	/**
	 * Clear the roaming response dialog.
	 */
	public void clearRoamingDialog()
	{
		// This cancels and waits for any running response worker, without alerts, before unloading
		// the image.
		this.calculateRoamingResponse(null, true);

		if (this.roamingDialog != null)
			this.roamingDialog.clearSpectra();
	}

	/**
	 * Show the response of the given ROIs.
	 *
	 * @param spectrumSeries the list of series to be shown.
	 */
	public void showResponseROIs(final List<LineSeries> spectrumSeries)
	{
		if (this.roamingDialog != null)
		{
			// This does nothing until the roaming dialog has been created.
			this.roamingDialog.showSpectra(spectrumSeries);
			this.roamingDialog.repaint();
		}
	}

	/**
	 * Clears the spectra shown in the roaming response dialog.
	 */
	final void refreshRoamingDialog()
	{
		if (this.roamingDialog != null)
		{
			this.roamingDialog.clearSpectra();
			this.roamingDialog.repaint();
		}
	}

	/**
	 * Loads the nSlices preference.
	 *
	 * @return the nSlices preference.
	 */
	private int loadSlicesPreference()
	{
		return (this.preferences.getInt(N_SLICES_KEY, DEFAULT_SLICES));
	}

	/**
	 * Saves the nSlices preference.
	 *
	 * @param preferences to be saved in.
	 */
	private void saveSlicesPreference(final Preferences preferences)
	{
		preferences.putInt(N_SLICES_KEY, (Integer) this.slicesSpinner.getValue());
	}

	/**
	 * Loads the contiguousFreqPref.
	 *
	 * @return the contiguousFreqPref.
	 */
	private boolean loadContiguousPreference()
	{
		return (this.preferences.getBoolean(CONTIGUOUS_FREQ_KEY, DEFAULT_CONTIGUOUS));
	}

	/**
	 * Saves the contiguousFreqPref.
	 *
	 * @param preferences to be saved in.
	 */
	private void saveContiguousPreference(final Preferences preferences)
	{
		preferences.putBoolean(CONTIGUOUS_FREQ_KEY, this.contiguousBox.isSelected());
	}


	/**
	 * Implements the abstract method in the PreferencesSettable interface, so that output derived
	 * from this class can have default preferences.
	 */
	@Override
	public void setDefaults()
	{
		this.slicesSpinner.setValue(DEFAULT_SLICES);
		this.contiguousBox.setSelected(DEFAULT_CONTIGUOUS);
		// Only the selected tab's panel is reset, not the other analysis panels.
		if (DEFAULT_THRESHOLD == null)
			this.thresholdField.setText("");
		else
			this.thresholdField.setText(Double.toString(DEFAULT_THRESHOLD));
		this.optionsPanel.setDefaults();
		((AnalysisPanel) this.tabbedPane.getSelectedComponent()).setDefaults();
	}

	/**
	 * Implements the abstract method in the PreferencesSettable interface, so that the preferences can be saved externally.
	 *
	 * @param preferences a Preferences object in which the preferences should be saved.
	 */
	@Override
	public void savePreferences(final Preferences preferences)
	{
		this.saveSlicesPreference(preferences);
		this.saveContiguousPreference(preferences);
		try
		{
			// An invalid threshold in the field leaves the stored threshold unchanged. An empty
			// field is stored as "null", which the constructor reads back as no threshold.
			final Double threshold = this.getThreshold();
			if (threshold == null)
				preferences.put(THRESHOLD_KEY, "null");
			else
				preferences.put(THRESHOLD_KEY, threshold.toString());
		}
		catch (InvalidArgumentException ignored)
		{
		}
		this.optionsPanel.savePreferences(preferences);
		((AnalysisPanel) this.tabbedPane.getSelectedComponent()).savePreferences(preferences);
	}

}
