package com.velsavia.geom3d;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Geometry rendering mode.
 * <p>
 * 
 */
public enum RenderMode {
	FILLED("Filled", "filled (solid) object"),
	WIRE_FRAME("Wire-frame", "wire-frame"),
	POINTS("Points", "points cloud");
	
	/**
	 * The default rendering mode.
	 */
	static final RenderMode DEFAULT = RenderMode.FILLED;

	private final String label;
	final String description;
	
	private RenderMode(final String label, final String description) {
		
		this.label = label;
		this.description = description;
	}
	
	/**
	 * Attempts to get an instance of this class from a text description.
	 * <p>
	 * The description string must be the name of the rendering mode (and is not
	 * case-sensitive).
	 * @param descriptor the text description.
	 * @return the rendering mode.
	 * @throws InvalidArgumentException if the rending mode could not be determined from the descriptor.
	 */
	static RenderMode getInstance(final String descriptor) throws InvalidArgumentException {
		// get the list of render modes
		final RenderMode[] renderModes = RenderMode.values();
		
		// See if we can find one that matches
		for (RenderMode renderMode : renderModes) {
			if (descriptor.equalsIgnoreCase(renderMode.name()))
				return renderMode;
		}
		
		// If we get here, we failed
		StringBuilder builder = new StringBuilder("invalid render mode descriptor \"" + descriptor + "\"; must be one of ");
		for (RenderMode renderMode : renderModes)
			builder.append("\"" + renderMode.name() + "\" ");
		throw new InvalidArgumentException(builder.toString());
	}

	@Override
	public String toString() { return this.label; }

	/**
	 * A panel for selecting the geometry rendering mode.
	 * <p>
	 * 
	 */
	@SuppressWarnings("serial")
	static class Panel extends JPanel {
		
		/**
		 * Constructs a new panel with the default parameters.
		 * @param topComponent an additional component to place first in the panel (if <code>null</code>, nothing will be placed). 
		 */
	    Panel(final JCheckBox topComponent) {
	    	super();
	    	final GridBagLayout gridbag = new GridBagLayout();
	    	this.setLayout(gridbag);
			this.setBorder(new TitledBorder("Rendering"));
	    	
	    	// add the radio buttons to a group
	    	final ButtonGroup buttonGroup = new ButtonGroup();
	    	
	    	int y = 0;
	    	if (topComponent != null) {
	    		GridBagConstrainer.constrain(this, 
	    				topComponent, 
	    				GridBagConstraints.RELATIVE,  // gridx - next to last
	    				y,  // gridy
	    				1,  // gridwidth
	    				1,  // gridheight
	    				GridBagConstraints.NONE,  // fill parameter
	    				GridBagConstraints.CENTER,  // anchor
	    				0.0D,  // weightx
	    				0.0D,  // weighty 
	    				GridBagConstraints.NONE, // internal padding
	    				0, 
	    				0, 
	    				5); // external padding
	    	}

	    	for (RenderMode currentMode : RenderMode.values()) {
	    		final JRadioButton radioButton = new JRadioButton(currentMode.toString());
	    		radioButton.setToolTipText("Set the geometry rendering mode to " + currentMode.description);
	    		radioButton.putClientProperty("RenderMode", currentMode);
	    		GridBagConstrainer.constrain(this, radioButton,
	    				GridBagConstraints.RELATIVE, // gridx - next to last
	    				y,  // gridy
	    				1,  // gridwidth
	    				1,  // gridheight
	    				GridBagConstraints.NONE, // fill parameter
	    				GridBagConstraints.CENTER, // anchor
	    				0.0D,  // weightx
	    				0.0D,  // weighty 
	    				GridBagConstraints.NONE, // internal padding
	    				0,  // top
	    				0,  // left
	    				5); // external padding

	    		buttonGroup.add(radioButton);
	    		
	    		if (currentMode == RenderMode.DEFAULT)
	    			radioButton.setSelected(true);
	    	}
	    	
	    	// Glue 
	    	GridBagConstrainer.constrain(this, new JPanel(),
	    			GridBagConstraints.RELATIVE, // gridx - next to last
	    			y, // gridy
	    			1, // gridwidth
	    			1, // gridheight
	    			GridBagConstraints.HORIZONTAL, // fill parameter
	    			GridBagConstraints.CENTER, // anchor
	    			1D, // weightx
	    			0D, // weighty
	    			GridBagConstraints.NONE, // internal padding
	    			0, // top
	    			0, // left
	    			0); // external padding
	    }
	    
	    /**
	     * Gets the currently chosen rendering mode.
	     * @return the rendering mode 
	     */
	    RenderMode getRenderMode() {
			final int ncomponents = this.getComponentCount();
			for (int i = 0; i < ncomponents; ++i) {
				final Component currentComponent = this.getComponent(i);
				if (currentComponent instanceof JRadioButton) {
					final JRadioButton radioButton = (JRadioButton)currentComponent;
					if (radioButton.isSelected()) {
						return (RenderMode)radioButton.getClientProperty("RenderMode");
					}
				}
			}
			// should never get here, but just return the default
			return RenderMode.DEFAULT;
	    }
	    
	    /**
	     * Sets the currently chosen geometry mode.
	     * @param renderMode
	     */
	    void setRenderMode(final RenderMode renderMode) {
			final int ncomponents = this.getComponentCount();
			for (int i = 0; i < ncomponents; ++i) {
				final Component currentComponent = this.getComponent(i);
				if (currentComponent instanceof JRadioButton) {
					final JRadioButton radioButton = (JRadioButton)currentComponent;
					if (((RenderMode)radioButton.getClientProperty("RenderMode")) == renderMode) {
						radioButton.setSelected(true);
						return;
					}
				}
			}
	    }
	    
		public void addActionListener(final ActionListener al) {
			final int ncomponents = this.getComponentCount();
			for (int i = 0; i < ncomponents; ++i) {
				final Component currentComponent = this.getComponent(i);
				if (currentComponent instanceof JRadioButton) {
					((JRadioButton)currentComponent).addActionListener(al);
				}
			}
		}
		
	    public void removeActionListener(final ActionListener al) {
			final int ncomponents = this.getComponentCount();
			for (int i = 0; i < ncomponents; ++i) {
				final Component currentComponent = this.getComponent(i);
				if (currentComponent instanceof JRadioButton) {
					((JRadioButton)currentComponent).removeActionListener(al);
				}
			}
	    }

	    /**
		 * Sets all the user-choosable options back to the default values.
		 */
		public void setDefaults() {
			this.setRenderMode(RenderMode.DEFAULT);
		}
	}
}
