package com.velsavia.dynamic;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object to represent a Correlate.
 * A Correlate is a combination of a set of presentation phases.
 *
 */
class Correlate
{
	/**
	 * Shown when no correlate is set. The graph panel also sizes its font so this exact text fits,
	 * so a longer message makes the font smaller.
	 */
	private final static String UNSET_STRING = "Phases for correlate not set - click the Edit button";

	/**
	 * The name for this correlate.
	 */
	final String name;

	/**
	 * The presentation phases for this correlate.
	 */
	final Phase[] phases;
	
	/**
	 * True to create a T statistic map of the effect size of this correlate divided by the estimated standard
	 * error of the effect size.
	 */
	private boolean produceTStatistics;
	
	/**
	 * The null constructor.
	 */
	Correlate()
	{
		// Leaves name and phases null. Only the validating constructor gives a usable correlate.
		this.name = null;
		this.phases = null;
		this.produceTStatistics = false;
	}
	
	/**
	 * The constructor.
	 * @param name the name for this correlate.
	 * @param phases the presentation phases for this correlate.
	 * @param produceTStatistics true to calculate and save a T-statistic for the effect size of this correlate.
	 * @throws InvalidArgumentException if an argument is not valid.
	 */
	Correlate (final String name, Phase[] phases, boolean produceTStatistics) throws InvalidArgumentException
	{
		if (name == null)
		{
			throw new InvalidArgumentException("correlate name must be specified");			
		}
		// The trimmed name is the one kept, so " a1 " is stored as "a1".
		String trimmedName = name.trim();
		if (trimmedName.isEmpty())
		{
			throw new InvalidArgumentException("correlate name must be specified");			
		}
		// An empty phase array is rejected as well as null, so every constructed correlate has at
		// least one phase.
		if (phases == null || phases.length == 0)
		{
			throw new InvalidArgumentException("no correlate phases have been specified for " + trimmedName);			
		}
		this.name = trimmedName;
		// The array is held by reference, not copied. Later changes to its elements change this
		// correlate.
		this.phases = phases;
		this.produceTStatistics = produceTStatistics;
	} // constructor
	
    /**
     * Gets an XML DOM Element to represent this Correlate.
     * @param document The XML DOM Document we are creating.
     * @return a generated Element.
     */
    Element getElement(Document document)
    {
    	// Child order is Name, then an empty T-stats marker present only when the flag is set,
    	// then one element per phase in array order.
    	Element correlateElement = document.createElement("Correlate");
    	
    	Element nameElement = document.createElement("Name");
    	nameElement.setTextContent(this.getName());		
    	correlateElement.appendChild(nameElement);

    	// The flag is recorded only by the presence of this empty element. It has no content.
    	if (this.produceTStatistics)
    	{
    		correlateElement.appendChild(document.createElement("T-stats"));
    	}
    	
    	for (int i = 0; i < phases.length; i++)
    	{
    		correlateElement.appendChild(phases[i].getElement(document));
    	}
    	
		return correlateElement;
    } // getElement() method

    /**
     * Gets the time-series design matrix for this correlate.
     * @param nTimes the number of time points.
     * @param dt the inter-image time in s.
     * @param tUnits the time units of the time points.
     * @param globalEffectTimeSeries the global effect time-series of the design matrix, or null for none.
     */
    float[] getDesign(Integer nTimes, Float dt, GLMCorrelates.TUnits tUnits, float[] globalEffectTimeSeries) throws InvalidArgumentException
    {
        // A null dt is passed through to the phases unchecked. Only a missing number of time
        // points is rejected here.
        if (nTimes == null)
        {
        	throw new InvalidArgumentException("number of time points is not set");
        }
        float[] design = new float[nTimes.intValue()];
        // we want to check that the correlate phases don't overlap!
        // so first calculate design without function fits:
        for (Phase p : this.phases)
        {
            // First pass, done without the global effect series: only non-function phases are
            // summed, and any time point where two of them are both non-zero is an overlap. With
            // phases [0,1,1,0] and [0,0,1,1], index 2 fails.
            if (!(p instanceof Phase$FunctionPhase)) // does not matter if they overlap
            {
            	float[] phaseDesign = p.getDesign(nTimes, dt, tUnits, null);
            	for (int i = 0; i < design.length; i++)
            	{
            		if (design[i] != 0.0f && phaseDesign[i] != 0.0f)
                    {
                    	throw new InvalidArgumentException("overlapping phases have been specified in correlate " +
                				this.name);
                    }
            		// The running sum is only used for the overlap test. It is cleared before the
            		// real design is built.
            		design[i] += phaseDesign[i];
            	}
            }
        }
        // set everything to zero
        Arrays.fill(design, 0.0f);
        // now calculate it for all phases
        for (Phase p : this.phases)
        {
            // Second pass: every phase, function phases included, is summed with the global effect
            // series. Any overlaps between function phases simply add together.
            float[] phaseDesign = p.getDesign(nTimes, dt, tUnits, globalEffectTimeSeries);
            for (int i = 0; i < design.length; i++)
            {
        		design[i] += phaseDesign[i];
            }
        }
        return design;
    } // getDesign() method

    /**
     * Gets the name for this correlate.
     */
    String getName()
    {
    	return this.name;
    } // getName() method
    
    boolean getProduceTStatistics()
    {
    	return this.produceTStatistics;
    } // getProduceTStatistics() method
    
    /**
	 * Sets the produce T-statistic flag.
	 * @param produceTStatistics true, if a T-statistic for the estimated coefficient is to be saved.
	 */
	void setProduceTStatistics(boolean produceTStatistics)
	{
		this.produceTStatistics = produceTStatistics;
	} // setProduceTStatistics() method

	/**
	 * The type of design for a Correlate.
	 *
	 */
	enum Design
	{
		/**
		 * The first two are block designs, the last is a function-fit design. The editor chooses
		 * the phase panel type from this.
		 */
		BLOCK_REPEATING,
		BLOCK_IRREGULAR,
		FUNCTION
	} // Design enum

	/**
	 * A panel to be used to show a Correlate, with buttons for editing and deleting, and selecting whether to produce a T-statistic map.
	 *
	 */
	static class DisplayPanel extends JPanel
	{
		/**
		 * The GLM panel.
		 */
		final GLM.Panel glmPanel;
			
		/**
		 * The JLabel used for showing the name of the Correlate.
		 */
		final private JLabel nameLabel = new JLabel("unset");
		
		/**
		 * The panel for showing the phases of the Correlate.
		 */
		final private GraphPanel correlateGraphPanel;

		/**
		 * The JButton used for editing a Correlate.
		 */
		final private JButton editButton = new JButton("Edit");

		/**
		 * The JButton used for deleting a Correlate.
		 */
		final private JButton deleteButton = new JButton("Delete");
		
		/**
		 * The JCheckBox used for selecting whether to produce a T-statistic map of the effect size of this correlate.
		 */
		final JCheckBox produceTStatCheckBox =  new JCheckBox("T-stat");

		/**
		 * The Correlate that this panel represents.
		 */
		Correlate correlate = null;

		/**
		 * The preferences node name.
		 */
		private final String preferencesNodeName;
		
		/**
		 * The constructor.
		 * @param glmPanel the GLM.Panel.
		 * @param correlate the Correlate shown by this panel.
		 * @param nTimes the number of time points.
		 * @param dt the time between contrasts in seconds.
		 * @param preferencesNodeName node for the preferences
		 */
		DisplayPanel(final GLM.Panel glmPanel, final Correlate correlate, final Integer nTimes, final Float dt,
				final String preferencesNodeName)
		{
			// The correlate passed in is only drawn by the graph panel. The correlate field stays
			// null until setCorrelate is called, so Edit treats the panel as new.
			super();
			this.glmPanel = glmPanel;
			this.preferencesNodeName = preferencesNodeName;
			 
			// initialise T-units to default:
			GLMCorrelates.TUnits tUnits = GLMCorrelates.TUnits.DEFAULT_TUNITS;
			// Falls back to the default time units when the correlates panel does not exist yet.
			if (this.glmPanel.correlatesPanel != null)
			{
				tUnits = this.glmPanel.correlatesPanel.getTUnits();			
			}		
			
			this.correlateGraphPanel = new GraphPanel(correlate, nTimes, dt, tUnits);
			
			// set up the button controls
			Insets buttonInsets = ComponentUtils.NULL_INSETS;
			this.editButton.setMargin(buttonInsets);				
			this.editButton.setToolTipText("Edit this correlate");
			this.editButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					editCorrelate();	
				} // actionPerformed() method
			} );
			this.deleteButton.setMargin(buttonInsets);				
			this.deleteButton.setToolTipText("Delete this correlate");
			this.deleteButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Depends on correlatesPanel having been set by the time the button is
					// clicked.
					DisplayPanel.this.glmPanel.correlatesPanel.deleteCorrelate(DisplayPanel.this);
				} // actionPerformed() method
			} );

			// set up the produce T-statistic check box
			this.produceTStatCheckBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Ticking the box before any correlate is set changes nothing. The box state
					// is replaced from the correlate in setCorrelate.
					if (DisplayPanel.this.correlate != null)
					{
						DisplayPanel.this.correlate.setProduceTStatistics(DisplayPanel.this.produceTStatCheckBox.isSelected());
					}		
				} // actionPerformed() method
			} );
			this.produceTStatCheckBox.setToolTipText("<html>" +
					"Select to create an image of the T-statistic showing<br>" +
					"the ratio of the effect size for this correlate to<br>" +
					"the estimated standard deviation of the effect size.");
			
			
			// set up the display panel
			this.setLayout(new GridBagLayout());
			GridBagConstrainer.constrain(this, new JLabel("Name:"),			0, 0, 1, 1, GridBagConstraints.NONE, 	GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 5);						
			GridBagConstrainer.constrain(this, this.nameLabel,				1, 0, 1, 1, GridBagConstraints.NONE, 	GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 5);
			GridBagConstrainer.constrain(this, this.correlateGraphPanel,	2, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, this.editButton,				3, 0, 1, 1, GridBagConstraints.NONE, 	GridBagConstraints.WEST, 0.0, 0.0, 0, 5, 0, 5);
			GridBagConstrainer.constrain(this, this.deleteButton,			4, 0, 1, 1, GridBagConstraints.NONE, 	GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, this.produceTStatCheckBox, 	5, 0, 1, 1, GridBagConstraints.NONE, 	GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);		
		} // constructor

		/**
		 * Creates and shows the CorrelateEditorDialog.
		 */
		void editCorrelate()
		{
			Design correlateDesign = null;
			// A null correlate or one with no phases counts as new, so the user must pick a design
			// type.
			if (this.correlate == null || this.correlate.phases == null || this.correlate.phases.length == 0)
			{
				// for a correlate that hasn't been defined before, let the user choose between the
				// different types of designs:
				final String[] optionNames = { 
				   "Repeating Block", 
				   "Irregular Block", 
				   "Function",
				   "Cancel" };
				
				int choice = JOptionPane.showOptionDialog(this,
						"Choose a correlate design", 
						"Correlate design",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, null,
						optionNames, optionNames[2]);

				// Cancel is the last option, at index 3. Indices 0 to 2 follow the order of
				// optionNames. Closing the dialog (CLOSED_OPTION) counts as Cancel.
				if (choice == optionNames.length - 1 || choice == JOptionPane.CLOSED_OPTION) // cancelled
				{
					return;
				}
				if (choice == 0)
				{
					correlateDesign = Design.BLOCK_REPEATING;
				}
				else if (choice == 1)
				{
					correlateDesign = Design.BLOCK_IRREGULAR;
				}
				else if (choice == 2)
				{
					correlateDesign = Design.FUNCTION;
				}
			}
			else // try to determine the design type from existing phases
			{
				// The design is inferred from the first phase only. The RepeatingBlockPhase test
				// comes before the BlockPhase test, so if a repeating phase is also a BlockPhase
				// it is still classed as repeating.
				if (this.correlate.phases[0] instanceof Phase$RepeatingBlockPhase)
				{
					correlateDesign = Design.BLOCK_REPEATING;
				}
				else if (this.correlate.phases[0] instanceof Phase$BlockPhase)
				{
					correlateDesign = Design.BLOCK_IRREGULAR;
				}
				else if (this.correlate.phases[0] instanceof Phase$FunctionPhase)
				{
					correlateDesign = Design.FUNCTION;
				}
				else
				{
					// Thrown for a phase class that has no matching Design value.
					throw new InternalError("unimplemented correlate design type: " + 
						this.correlate.phases[0].getClass().getName());
				}
			}
				
			CorrelateEditorDialog dialog = new CorrelateEditorDialog(this.glmPanel,
					this,
					this.correlate,
					correlateDesign,
					this.preferencesNodeName);
			FrameUtils.centreComponent(dialog, this);
			FrameUtils.makeFullyVisible(dialog);
			dialog.setVisible(true);
		} // editCorrelate() method

		/**
		 * Gets the Correlate for this panel.
		 */
		Correlate getCorrelate() throws InvalidArgumentException
		{
			if (this.correlate == null)
			{
				throw new InvalidArgumentException("correlate has not been set");
			}
			return this.correlate;
		} // getCorrelate() method
		
		/**
		 * Sets the Correlate for this panel.
		 * @param name the name of the Correlate.
		 * @param phases the phases of the Correlate.
		 * @param produceTStatistics true, if a T-statistic for the estimated coefficient is to be saved.
		 * @param tUnits the T units.
		 */
		void setCorrelate(final String name, final Phase[] phases, final boolean produceTStatistics, final GLMCorrelates.TUnits tUnits)
		throws InvalidArgumentException
		{
			// The constructor validates its arguments first, so an invalid name or phase set
			// throws before the panel changes.
			this.setCorrelate(new Correlate(name, phases, produceTStatistics), tUnits);
			this.produceTStatCheckBox.setSelected(produceTStatistics);
		}
		
		/**
		 * Sets the Correlate for this panel.
		 * @param correlate the Correlate to set.
		 * @param tUnits the T units.
		 */
		void setCorrelate(Correlate correlate, final GLMCorrelates.TUnits tUnits)
		{
			this.correlate = correlate;
		
			// get number of time points and inter-scan time to correctly plot the correlate
			// ok to catch exceptions here - we just won't plot the design if something is wrong.
	        Integer nTimes = null;
	        // Failures are ignored here. nTimes or dt is left null, and the graph then shows a
	        // "Cannot plot" message instead of a curve.
	        try
	        {
	            nTimes = this.glmPanel.parentFrame.getNContrasts();
	        }
	        catch (InvalidArgumentException e)
	        {
	        }
	        Float dt = null;
	        try
	        {
	            dt = this.glmPanel.parentFrame.getTimeBetweenImages();
	        }
	        catch (NumberFormatException e)
	        {
	        }

			// Label, check box and graph are all refreshed from the new correlate, so they stay
			// consistent.
			this.nameLabel.setText(this.correlate.getName());		
			this.produceTStatCheckBox.setSelected(this.correlate.getProduceTStatistics());
			this.correlateGraphPanel.setCorrelate(this.correlate, nTimes, dt, tUnits);
		} // setCorrelate() method
		
		/**
		 * Invoked when the timing of contrasts has been set in this correlate.
		 * @param nContrasts the number of contrasts.
		 * @param dt the time between contrast images.
		 * @param tUnits the T units.
		 */
		public void setTiming(Integer nContrasts, Float dt, GLMCorrelates.TUnits tUnits)
		{
			correlateGraphPanel.setTiming(nContrasts, dt, tUnits);
		}
		
		/**
		 * Gets the T units for this panel.
		 * @return the T units.
		 */
		GLMCorrelates.TUnits getTUnits()
		{
			// Assumes correlatesPanel is set. The constructor allows for it being null, but this
			// method does not.
			return this.glmPanel.correlatesPanel.getTUnits();
		}
	} // DisplayPanel class

	/**
	 * A panel that shows a correlate graphically.
	 *
	 */
	static class GraphPanel extends JPanel
	{
	  	/**
		 * The width of the panel.
		 */
		private static final int DESIGN_WIDTH = 256;
		 
		/**
		 * The height of the panel.
		 */
		private static final int DESIGN_HEIGHT = 20;
		 
		/**
		 * The correlate to show.
		 */
		private Correlate correlate;
		
		/**
		 * The number of time points.
		 */
		private Integer nTimes;
		
		/**
		 * The time between images in s.
		 */
		private Float dt;

		/**
		 * The time units for the correlate.
		 */
		private GLMCorrelates.TUnits tUnits;

		/**
		 * The constructor.
		 * @param correlate the Correlate to show.
		 * @param nTimes the number of time points.
		 * @param dt the time between images in s.
		 * @param tUnits the time units of the correlate.
		 */
		GraphPanel(final Correlate correlate, final Integer nTimes, final Float dt, final GLMCorrelates.TUnits tUnits)
		{
			super();
			// Goes through setTiming, which also requests a repaint.
			this.setCorrelate(correlate, nTimes, dt, tUnits);
			this.setToolTipText("<html>" +
					"Shows a plot of the function to be fitted to the time-series<br>" +
					"&mdash; one column of the design matrix.");
		} // constructor
		
		/**
		 * Sets the correlate to show.
		 * @param correlate the Correlate to show.
		 * @param nTimes the number of time points.
		 * @param dt the time between scans in seconds.
		 * @param tUnits the time units for the correlate.
		 */
		void setCorrelate(final Correlate correlate, final Integer nTimes, final Float dt, final GLMCorrelates.TUnits tUnits)
		{
			this.correlate = correlate;
			this.setTiming(nTimes, dt, tUnits);
		} // setCorrelate() method

		/**
		 * Sets the timing parameters.
		 * @param nTimes the number of time points.
		 * @param dt the time between scans in seconds.
		 * @param tUnits the time units for the correlate.
		 */
		void setTiming(final Integer nTimes, final Float dt, final GLMCorrelates.TUnits tUnits)
		{		
			this.nTimes = nTimes;
			this.dt = dt;
			this.tUnits = tUnits;
			this.repaint();
		} // setTiming() method
		
		@Override
		protected void paintComponent(final Graphics g)
		{
			super.paintComponent(g);
			final Dimension dimension = this.getSize();
			// Leaves a 2-pixel margin at the bottom. The curve spans height - 4 pixels, so with
			// the scaled height of 20, values run from y = 18 up to y = 2.
			final int bottom = dimension.height - 2;
			
			final Graphics2D g2 = (Graphics2D)g;
			g2.setStroke(UIScaling.SCALED_BASIC_STROKE);
			g2.setColor(Color.BLACK);

			// get the appropriate font:
			Font font = g2.getFont();
			int fontSize = font.getSize();
			FontMetrics fontMetrics = g2.getFontMetrics();
			// reduce the size of the font until it will fit
			int stringWidth = fontMetrics.stringWidth(Correlate.UNSET_STRING);
			// Shrinks the font one point at a time until the unset message fits in the width minus
			// a 4-pixel margin and the line height fits the panel, or the size reaches one point.
			// The same font is then used for error messages.
			while (fontSize > 1 && (stringWidth > this.getWidth() - 4 || fontMetrics.getHeight() > dimension.height))
			{
				fontSize--;
				font = new Font(font.getName(), font.getStyle(), fontSize);
				g2.setFont(font);
				fontMetrics = g2.getFontMetrics();
				stringWidth = fontMetrics.stringWidth(Correlate.UNSET_STRING);
			}
			// Vertically centres the text. For example, a height of 20 and an ascent of 10 gives a
			// baseline of (20 + 10 - 2) / 2 = 14.
			final int baseline = (dimension.height + fontMetrics.getAscent() - 2) / 2;
			
			if (this.correlate != null)
			{
				float[] design;
				try
				{
					// getDesign is called without the global effect series, so the preview shows
					// only the phases themselves.
					design = this.correlate.getDesign(this.nTimes, this.dt, this.tUnits, null);
					// Minimum and maximum are taken over the whole series so the plot fills the
					// panel height.
					float max = design[0];
					float min = design[0];
					for (float value : design)
					{
						if (value > max)
						{
							max = value;
						}
						if (value < min)
						{
							min = value;
						}
					}
					
					int prevX = 0;
					int prevY = 0;
					for (int timePoint = 0; timePoint < design.length; ++timePoint)
					{
						// Time points are spread over the full width. With 4 points and a width of
						// 256, x is 0, 64, 128 and 192.
						int x = Math.round(((float)timePoint / (float)design.length) * dimension.width);
						// When every value is equal, max - min is 0. The float division then gives
						// NaN, Math.round(NaN) is 0, and the line is drawn flat at the bottom.
						int y = bottom - Math.round(((design[timePoint] - min) / (max - min)) * (dimension.height - 4));
						// Lines join each point to the one before it, so the first point is only
						// recorded.
						if (timePoint != 0)
					    {
					    	g2.drawLine(prevX, prevY, x, y);
					    }
					    prevX = x;
					    prevY = y;
					}
				}
				catch (InvalidArgumentException e)
				{
					g2.drawString("Cannot plot correlate: " + e.getMessage(), 4, baseline);
				}
			}
			else
			{
				g2.drawString(Correlate.UNSET_STRING, 4, baseline);
			}
		} // paintComponent() method

		@Override
		public Dimension getPreferredSize()
		{
			// The base 256 x 20 size is scaled for the display's UI scaling.
			return UIScaling.scaleDimension(new Dimension(DESIGN_WIDTH, DESIGN_HEIGHT));
		} // getPreferredSize() method

	} // GraphPanel class

	/**
	 * A panel for editing a Correlate.
	 *
	 */
	static class Panel extends JPanel
	{
		/** 
		 * The enclosing CorrelateEditorDialog.
		 */
		final CorrelateEditorDialog parentDialog;
		
		/** 
		 * The name for the correlate.
		 */
		final private JTextField nameField = new JTextField(10);

		/** 
		 * The button to add more phases.
		 */
		final private JButton addPhaseButton = new JButton("Add a phase");

		/** 
		 * The panel for showing the correlate phases.
		 */
		final private JPanel phasesPanel = new JPanel();

		/** 
		 * The time units for the correlate phases.
		 */
		final private GLMCorrelates.TUnits tUnits;

		/** 
		 * The correlate design type
		 */
		final Design design;
		
		/**
		 * Phase panels.
		 */
		List<Phase$Panel> phasePanels = new LinkedList<Phase$Panel>();
		
		/** 
		 * The button to cancel.
		 */
		final private JButton cancelButton = new JButton("Cancel");

		/** 
		 * The button to finish.
		 */
		final private JButton doneButton = new JButton("Done");
		
		/**
		 * True to calculate and produce T-statistics for this correlate coefficient.
		 */
		final private boolean produceTStatistics;
		
		/**
		 * The preferences node name.
		 */
		final String preferencesNodeName;
		
		/**
		 * The constructor.
		 * @param parentDialog the enclosing CorrelateEditorDialog.
		 * @param preferencesNodeName node for the preferences
		 * @param correlate the Correlate to show - or null if it is a new correlate.
		 * @param tUnits the time units.
		 * @param design the type of correlate design.
		 */
		Panel(final CorrelateEditorDialog parentDialog,
				final String preferencesNodeName,
				final Correlate correlate,
				final GLMCorrelates.TUnits tUnits,
				final Design design)
		{
			super();
			this.parentDialog = parentDialog;
			this.tUnits = tUnits;
			this.design = design;
			this.preferencesNodeName = preferencesNodeName;

			// set up the add phase button
			this.addPhaseButton.setToolTipText("Click to add a new presentation phase for this correlate");
			this.addPhaseButton.setMargin(ComponentUtils.NULL_INSETS);
			this.addPhaseButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Every added phase uses the design chosen when the editor opened, so all
					// phases of a correlate share one type.
					Panel.this.addPhase(Panel.this.design, Panel.this.preferencesNodeName);	
				} // actionPerformed() method
			} );

			// set up the name field
			this.nameField.setToolTipText("<html>Enter the name for this correlate<br>" +
					"<b>N.B.</b> only letters and numbers, and without spaces");
			
			// set up the panel of phase panels
			this.phasesPanel.setLayout(new GridBagLayout());
			JScrollPane scrollPane = new JScrollPane(this.phasesPanel);
			this.phasesPanel.setBorder(new TitledBorder("Phases"));

			// populate the panel of phase panels - either blank or with an existing correlate
			if (correlate == null)
			{
				// A new correlate starts with one blank phase, and T-statistics are on by default.
				this.addPhase(this.design, preferencesNodeName);
				this.produceTStatistics = true; // by default - for a new correlate
			}
			else // not a new correlate
			{
				// set the phases from the correlate we were given
				this.nameField.setText(correlate.name);
				for (int i = 0; i < correlate.phases.length; i++)
				{
					try
					{
						// A phase that fails to load is reported and skipped, so the editor can
						// show fewer phases than the correlate had.
						this.addPhase(correlate.phases[i]);
					}
					catch (InvalidArgumentException e)
					{
						JOptionPane.showMessageDialog(this, "Error: " +
							e.getMessage() + ".",
							"Invalid Phase",
							JOptionPane.ERROR_MESSAGE);
					}	
				}
				// Copied once at construction. This panel has no control that changes it.
				this.produceTStatistics = correlate.getProduceTStatistics();
			}
			
			// set up the top panel with correlate name field and add phase buttons
			JPanel topPanel = new JPanel();
			topPanel.setLayout(new GridBagLayout());

			// add the add phase button - if it is not a repeating design
			if (this.design != Design.BLOCK_REPEATING)
			{
				GridBagConstrainer.constrain(topPanel, 	this.addPhaseButton,	
						GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.NONE, 		GridBagConstraints.CENTER, 
						0.0, 0.0, 0, 0, 0, 10);
			}
			GridBagConstrainer.constrain(topPanel, 	new JLabel("Correlate name:"),	
					GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.NONE, 		GridBagConstraints.CENTER, 
					0.0, 0.0, 0, 0, 0, 5);
			GridBagConstrainer.constrain(topPanel, 	this.nameField,						
					GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 
					1.0, 0.0, 0, 0, 0, 5);
			GridBagConstrainer.constrain(topPanel, 	new JPanel(),						
					GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 
					1.0, 0.0, 0, 0, 0, 0);
			 
			// set up the bottom panel
			this.cancelButton.setMargin(ComponentUtils.NULL_INSETS);
			this.cancelButton.setToolTipText("Finish with correlate editor, discarding any changes");
			this.cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Changes are discarded before the dialog is hidden. Done hides it without
					// discarding.
					Panel.this.parentDialog.discardChanges();
					Panel.this.parentDialog.setVisible(false);
				} // actionPerformed() method
			});
			this.doneButton.setMargin(ComponentUtils.NULL_INSETS);
			this.doneButton.setToolTipText("Finish with correlate editor, and update the correlate");
			this.doneButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Panel.this.parentDialog.setVisible(false);
				} // actionPerformed() method
			});

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridBagLayout());
			GridBagConstrainer.constrain(buttonPanel, 	new JPanel(),		
					0, 						0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 
					1.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(buttonPanel, 	this.cancelButton,	
					GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.NONE, 		GridBagConstraints.EAST, 
					0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(buttonPanel, 	this.doneButton,	
					GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.NONE, 		GridBagConstraints.EAST, 
					0.0, 0.0, 0, 0, 0, 0);
			
			// set up the main panel
			this.setLayout(new GridBagLayout());
			GridBagConstrainer.constrain(this, 	topPanel,	
										0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 
										1.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, 	scrollPane,	
					0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.BOTH, 		GridBagConstraints.CENTER, 
					1.0, 1.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, 	buttonPanel,	
					0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 
					1.0, 0.0, 0, 0, 0, 0);
		} // constructor
		
		/**
		 * Adds a phase panel to the panel of phase panels.
		 * @param design the design of the correlate.
		 * @param preferencesNodeName node for the preferences
		 */
		final void addPhase(Design design, String preferencesNodeName)
		{
			// The new panel goes on the next row, which is the current number of phase panels.
			int rowNumber = this.phasePanels.size();
			Phase$Panel newPhasePanel = Phase$Panel.newInstance(this, this.tUnits, rowNumber, design, preferencesNodeName);
			GridBagConstrainer.constrain(this.phasesPanel, 	
									newPhasePanel,
									0, rowNumber, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 
									1.0, 0.0, 0, 0, 0, 0);
			this.phasePanels.add(newPhasePanel);
			FrameUtils.packContainingWindow(this);
		} // addPhase() method

		/**
		 * Adds a phase panel for a Phase.
		 * @param p the Phase.
		 */
		private void addPhase(Phase p) throws InvalidArgumentException
		{
			int rowNumber = this.phasePanels.size();
			Phase$Panel newPhasePanel = Phase$Panel.newInstance(this, this.tUnits, rowNumber, p, this.preferencesNodeName);
			GridBagConstrainer.constrain(this.phasesPanel, 	
									newPhasePanel,
									0, rowNumber, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 
									1.0, 0.0, 0, 0, 0, 0);
			this.phasePanels.add(newPhasePanel);
			FrameUtils.packContainingWindow(this);
		} // addPhase() method

		/**
		 * Deletes one phase panel from the panel of phase panels.
		 * @param phasePanel the phase panel to delete.
		 */
		void deletePhase(Phase$Panel phasePanel)
		{
			// The panel is removed from both the list and the container, so getPhases and the
			// display stay in step.
			this.phasePanels.remove(phasePanel);
			this.phasesPanel.remove(phasePanel);
			FrameUtils.packContainingWindow(this);
		} // deletePhase() method
		
		/**
		 * Gets the correlate name.
		 * @return the entered name.
		 * @throws InvalidArgumentException if the name is null or empty, or contains characters that are not allowed.
		 */
		String getCorrelateName() throws InvalidArgumentException
		{
			String name = this.nameField.getText();
			if (name == null)
			{
				throw new InvalidArgumentException("enter the name for this correlate");
			}
			name = name.trim();
			if (name.isEmpty())
			{
				throw new InvalidArgumentException("enter the name for this correlate");
			}
			// Whitespace is checked first so spaces and tabs get their own message. Unicode
			// letters and digits pass. "task 1" fails on the space, and "task_1" fails on the
			// underscore.
			for (char c:name.toCharArray())
			{
				if (Character.isWhitespace(c))
				{
					throw new InvalidArgumentException("the correlate name may not contain spaces or tab characters");			
				}
				if (!Character.isLetterOrDigit(c))
				{
					throw new InvalidArgumentException("the correlate name may only contain alphanumeric characters");							
				}
			}

			return name;
		} // getCorrelateName() method
		
		/**
		 * Gets the correlate phases.
		 * @return the correlate phases.
		 * @throws InvalidArgumentException when a Phase could not be configured properly.
		 */
		Phase[] getPhases() throws InvalidArgumentException
		{
			// The array follows the order of the panel list. If every panel has been deleted the
			// result is empty, and the Correlate constructor rejects it.
			int nPhases = this.phasePanels.size();
			Phase[] phases = new Phase[nPhases];
			for (int i = 0; i < nPhases; i++)
			{
					// An exception from any phase panel stops the whole call. No partial array is
					// returned.
					phases[i] = this.phasePanels.get(i).getPhase();
			}
			
			return phases;
		} // getPhases() method
		
		/**
		 * Gets the produce T-statistic flag.
		 * @return the flag setting.
		 */
		boolean getProduceTStatistics()
		{
			return this.produceTStatistics;
		} // getProduceTStatistics() method

	} // Panel class
} // Correlate class
