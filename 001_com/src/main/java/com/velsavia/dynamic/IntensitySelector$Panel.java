package com.velsavia.dynamic;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.StatsType;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The panel which is used to control this model.
 */
class IntensitySelector$Panel extends DynamicModel$SpecifierPanel implements PreferencesSettable
    {
    /**
     * The radio buttons that are used to select the statistics type.
     */
    private final JRadioButton[] buttons = new JRadioButton[IntensitySelector.STATS_TYPES.length];

    /**
     * The name of this preferences node.
     */
    private final String preferencesNodeName;


    /**
     * Creates a Panel for the <code>IntensitySelector</code>.
     *
     * @param parentFrame          the dynamic frame that holds the panel.
     * @param preferencesNodeName  the preferences node name the preferences are stored in.
     */
    IntensitySelector$Panel(final AbstractDynamicFrame parentFrame,
                            final String preferencesNodeName)
        {
        super(parentFrame);
        this.preferencesNodeName = preferencesNodeName;

        final Preferences preferences = Preferences.userRoot().node(preferencesNodeName);
        // get the default StatsType from the preferences
        StatsType statsType = IntensitySelector.DEFAULT_STATS_TYPE;
        try
            {
            // An unknown stored name raises InvalidArgumentException, which is ignored, so the
            // default is kept.
            statsType = StatsType.getInstance(preferences.get("statsType", IntensitySelector.DEFAULT_STATS_TYPE.name()));
            }
        catch (final InvalidArgumentException ignored) { }

        this.setLayout(new GridBagLayout());
        final ButtonGroup buttonGroup = new ButtonGroup();
        // Button t always stands for STATS_TYPES[t]. getModel, setDefaults and savePreferences
        // rely on this index match.
        for (int t = 0; t < IntensitySelector.STATS_TYPES.length; t++)
            {
            this.buttons[t] = new JRadioButton("Find the " + IntensitySelector.STATS_TYPES[t].toString() + " intensity in the time-series");
            this.buttons[t].setToolTipText("<html>Select if you want to find the <b>" + IntensitySelector.STATS_TYPES[t].toString() + "</b> intensity in the time-series");
            buttonGroup.add(this.buttons[t]);
            // If the stored type is not in STATS_TYPES, no button starts selected, and getModel
            // falls back to the default.
            if (IntensitySelector.STATS_TYPES[t] == statsType)
                this.buttons[t].setSelected(true);
            // Every button notifies modelChangedListener, so a new selection counts as a model
            // change.
            this.buttons[t].addActionListener(this.modelChangedListener);
            GridBagConstrainer.constrain(this, this.buttons[t],
                                         0, GridBagConstraints.RELATIVE, 1, 1,
                                         0, GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 0);
            }
        // add blank panel at the bottom to force the buttons to be at top
        GridBagConstrainer.constrain(this, new JPanel(),
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.WEST,
                1.0, 1.0,
                0, 0, 0, 0);

        }

    @Override
    public IntensitySelector getModel(final int numberOfSliceProfilesToShow,
									  final int numberOfDynamics,
									  final float timeBetweenImages,
									  final ReadableImage mask)
		{
    	// Used when no button is selected.
    	StatsType statsType = IntensitySelector.DEFAULT_STATS_TYPE;
        for (int t = 0; t < this.buttons.length; t++)
            {
            if (this.buttons[t].isSelected())
                statsType = IntensitySelector.STATS_TYPES[t];
            }
        // save the statsType to the preferences
        Preferences.userRoot().node(this.preferencesNodeName).put("statsType", statsType.name());

		// The number of steady states is read from the parent frame each time a model is built.
		return new IntensitySelector(timeBetweenImages,
									 statsType,
									 this.parentFrame.getNSteadyStates());
		}

    @Override
    public void setDefaults()
        {
        // The ButtonGroup deselects the other buttons when the default is selected.
        for (int i = 0; i < IntensitySelector.STATS_TYPES.length; i++)
            if (IntensitySelector.STATS_TYPES[i] == IntensitySelector.DEFAULT_STATS_TYPE)
                this.buttons[i].setSelected(true);
        }

    @Override
    public void savePreferences(final Preferences preferences)
        {
        // save the particular StatsType to the preferences
        for (int t = 0; t < IntensitySelector.STATS_TYPES.length; t++)
            if (this.buttons[t].isSelected())
                preferences.put("statsType", IntensitySelector.STATS_TYPES[t].name());
        }
    }
