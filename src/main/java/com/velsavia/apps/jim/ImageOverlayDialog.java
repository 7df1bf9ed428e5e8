package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ImageFileChooser;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ChangeableContrast;
import com.velsavia.util.ColourMapActionListener;
import com.velsavia.util.ColourScalesMenu;
import com.velsavia.util.ImageLoaderWorker;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The dialog that holds the overlays of an image display frame: images drawn over the frame's image,
 * one tab each. The contrast, colour scale and colour bar of the dialog act on the overlay whose tab
 * is selected.
 */
class ImageOverlayDialog extends JDialog implements ChangeableContrast
{
	/**
	 * The frame whose image the overlays are drawn over.
	 */
	private final ImageDisplayFrame frame;

	/**
	 * The overlays, in order of their numbers.
	 */
	private final List<ImageOverlayDialog$OverlayImagePanel> panels = new ArrayList<ImageOverlayDialog$OverlayImagePanel>();

	/**
	 * The number to give the next overlay added.
	 */
	private int nextNumber = 1;

	/**
	 * One tab for each overlay.
	 */
	private final JTabbedPane tabs = new JTabbedPane();

	/**
	 * The colour scales of the selected overlay.
	 */
	private final ColourScalesMenu colourScalesMenu;

	/**
	 * The status line.
	 */
	private final JTextField statusField = new JTextField();

	/**
	 * The chooser for overlay images, made when first used.
	 */
	private ImageFileChooser.LoadChooser fileChooser = null;

	/**
	 * Constructor.
	 *
	 * @param frame the frame whose image the overlays are drawn over.
	 */
	ImageOverlayDialog(final ImageDisplayFrame frame)
	{
		super(frame, "Image Overlays", false);
		this.frame = frame;

		this.colourScalesMenu = new ColourScalesMenu(new ColourMapActionListener(this));
		final JMenu viewMenu = new JMenu("View");
		viewMenu.add(this.colourScalesMenu);
		final JMenuBar menuBar = new JMenuBar();
		menuBar.add(viewMenu);
		this.setJMenuBar(menuBar);

		final JButton loadButton = new JButton("Load Overlay ...");
		loadButton.setToolTipText("Load an image to draw over the image");
		loadButton.addActionListener(e -> this.chooseOverlay());
		final JButton removeButton = new JButton("Remove");
		removeButton.setToolTipText("Remove the selected overlay");
		removeButton.addActionListener(e -> this.removeSelected());
		final JButton colourBarButton = new JButton("Colour Bar");
		colourBarButton.setToolTipText("Show the colour bar of the selected overlay");
		colourBarButton.addActionListener(e -> this.showColourBar());
		final JButton doneButton = new JButton("Done");
		doneButton.setToolTipText("Finish with the overlays");
		doneButton.addActionListener(e -> this.close());

		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(loadButton);
		buttonPanel.add(removeButton);
		buttonPanel.add(colourBarButton);
		buttonPanel.add(doneButton);

		this.statusField.setEditable(false);
		final JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(buttonPanel, BorderLayout.NORTH);
		southPanel.add(this.statusField, BorderLayout.SOUTH);

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(this.tabs, BorderLayout.CENTER);
		this.getContentPane().add(southPanel, BorderLayout.SOUTH);

		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(final WindowEvent e)
			{
				ImageOverlayDialog.this.close();
			}
		});
		this.pack();
		this.setLocationRelativeTo(frame);
	} // constructor

	/**
	 * Gets the number of overlays.
	 */
	int getPanelCount()
	{
		return this.panels.size();
	}

	/**
	 * Gets an overlay.
	 *
	 * @param index the index of the overlay, counted from 0.
	 * @return the overlay.
	 */
	ImageOverlayDialog$OverlayImagePanel getPanel(final int index)
	{
		return this.panels.get(index);
	}

	/**
	 * Gets the overlay whose tab is selected.
	 *
	 * @return the selected overlay, or null if there are none.
	 */
	ImageOverlayDialog$OverlayImagePanel getOverlay()
	{
		final int index = this.tabs.getSelectedIndex();
		return (index >= 0 && index < this.panels.size()) ? this.panels.get(index) : null;
	}

	/**
	 * Loads an image as a new overlay.
	 *
	 * @param image  the image.
	 * @param worker the worker loading it, or null.
	 * @throws CancelledException if the load is cancelled.
	 */
	void loadOverlay(final ReadableImage image, final ImageLoaderWorker worker)
		throws CancelledException
	{
		this.loadOverlay(image, this.panels.size(), worker);
	}

	/**
	 * Loads an image as an overlay, replacing any overlay of that index. Overlays are added up to
	 * the index as needed.
	 *
	 * @param image  the image.
	 * @param index  the index of the overlay, counted from 0.
	 * @param worker the worker loading it, or null.
	 * @throws CancelledException if the load is cancelled.
	 */
	void loadOverlay(final ReadableImage image, final int index, final ImageLoaderWorker worker)
		throws CancelledException
	{
		while (this.panels.size() <= index)
		{
			final ImageOverlayDialog$OverlayImagePanel panel =
				new ImageOverlayDialog$OverlayImagePanel(this, this.nextNumber++);
			this.panels.add(panel);
			this.tabs.addTab("Overlay " + panel.getNumber(), panel);
		}
		final ImageOverlayDialog$OverlayImagePanel panel = this.panels.get(index);
		try
		{
			this.busyCursors();
			panel.loadImage(image, worker);
			this.tabs.setSelectedComponent(panel);
			this.pack();
			this.showStatus("overlay " + panel.getNumber() + " loaded");
			this.overlayChanged();
		}
		catch (InvalidImageException e)
		{
			this.showError("could not load overlay: " + e.getMessage());
		}
		finally
		{
			this.readyCursors();
		}
	}

	/**
	 * Sets the colour mapping of an overlay.
	 *
	 * @param mapping the colour mapping.
	 * @param index   the index of the overlay, counted from 0.
	 */
	void setColourMapping(final ColourMapping mapping, final int index)
	{
		if (index >= 0 && index < this.panels.size())
		{
			this.panels.get(index).setColourMapping(mapping, false);
			this.overlayChanged();
		}
	}

	/**
	 * Redraws the frame's image after an overlay has changed.
	 */
	void overlayChanged()
	{
		this.frame.refreshDisplay();
	}

	/**
	 * Asks for an image file and loads it as a new overlay.
	 */
	private void chooseOverlay()
	{
		if (this.fileChooser == null)
			this.fileChooser = new ImageFileChooser.LoadChooser();
		if (this.fileChooser.showDialog(this) != JFileChooser.APPROVE_OPTION)
		{
			this.showStatus("overlay load cancelled");
			return;
		}
		try
		{
			this.loadOverlay(ImageUtils.getReadableImage(this.fileChooser.getSelectedFile()), null);
		}
		catch (InvalidImageException e)
		{
			this.showError("could not load overlay: " + e.getMessage());
		}
		catch (CancelledException e)
		{
			this.showStatus("overlay load cancelled");
		}
	}

	/**
	 * Removes the selected overlay.
	 */
	private void removeSelected()
	{
		final ImageOverlayDialog$OverlayImagePanel panel = this.getOverlay();
		if (panel != null)
		{
			this.panels.remove(panel);
			this.tabs.remove(panel);
			this.showStatus("overlay " + panel.getNumber() + " removed");
			this.overlayChanged();
		}
	}

	/**
	 * Closes the dialog; the frame then has no overlays.
	 */
	private void close()
	{
		this.setVisible(false);
		this.dispose();
		this.frame.onImageOverlayClosed();
	}

	// ChangeableContrast: acts on the selected overlay.

	@Override
	public void setContrast(final double min, final double max)
	{
		final ImageOverlayDialog$OverlayImagePanel panel = this.getOverlay();
		if (panel != null)
		{
			panel.setContrast(min, max);
			this.overlayChanged();
		}
	}

	@Override
	public void setContrastFromSliders()
	{
		// The sliders hold the contrast; the image is drawn again with them.
		this.overlayChanged();
	}

	@Override
	public void autoContrast()
	{
		final ImageOverlayDialog$OverlayImagePanel panel = this.getOverlay();
		if (panel != null)
		{
			panel.autoContrast();
			this.overlayChanged();
		}
	}

	@Override
	public void setColourMapping(final ColourMapping colourMapping, final boolean inverted)
	{
		final ImageOverlayDialog$OverlayImagePanel panel = this.getOverlay();
		if (panel != null)
		{
			panel.setColourMapping(colourMapping, inverted);
			this.overlayChanged();
		}
	}

	@Override
	public ColourScalesMenu getColourScalesMenu()
	{
		return this.colourScalesMenu;
	}

	@Override
	public void showColourBar()
	{
		if (this.getOverlay() == null)
		{
			this.showStatus("no overlay to show the colour bar of");
			return;
		}
		new ColourBarDialog(this).setVisible(true);
	}

	@Override
	public boolean isImageLoaded()
	{
		final ImageOverlayDialog$OverlayImagePanel panel = this.getOverlay();
		return panel != null && panel.isImageLoaded();
	}

	@Override
	public void busyCursors()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	@Override
	public void readyCursors()
	{
		this.setCursor(Cursor.getDefaultCursor());
	}

	@Override
	public void showStatus(final String message)
	{
		this.statusField.setText(message);
	}

	@Override
	public void showError(final String message)
	{
		this.showStatus(message);
		JOptionPane.showMessageDialog(this, message, "Overlay Error", JOptionPane.ERROR_MESSAGE);
	}
	@Override
	public java.awt.Window getParentWindow()
	{
		return this;
	}

	@Override
	public void showError(final String[] messages)
	{
		this.showError(String.join(" ", messages));
	}

	@Override
	public boolean showSuppressibleError(final String message)
	{
		return com.velsavia.util.ImageOrganiserFrame.showSuppressibleError(this, message);
	}
} // class ImageOverlayDialog
