package com.velsavia.apps.perfusion;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A panel containing radio buttons for selecting the DCE-MRI model to be used for analysis.
 */
class ModelSelectionPanel extends JPanel implements PreferencesSettable
{
	/**
	 * Used only to show error messages.
	 */
	private final PerfusionAnalysisFrame owner;  // the owner of this panel

	/**
	 * The radio buttons, one for each DCE-MRI model.
	 */
	private final JRadioButton[] radioButtons;

	/**
	 * Constructs the panel.
	 *
	 * @param owner  the application frame that owns this panel.
	 * @param prefs  the node name in the Preferences tree to be used for loading settings.
	 */
	ModelSelectionPanel( final PerfusionAnalysisFrame owner,
						 final String prefs )
	{
		this.owner = owner;

		this.setLayout( new GridBagLayout() );

		// work out which kind of model to select by default, based on past preferences
		final Preferences preferences = Preferences.userRoot().node( prefs );
		// Falls back to the default class when the stored name cannot be loaded or is not a
		// DCEMRIModel subclass. A valid stored class that is absent from MODEL_CLASSES leaves no
		// button selected.
		Class<?> modelClass = DCEMRIModel.DEFAULT_MODEL_CLASS;
		final String modelClassName = preferences.get( "DCEMRIModelClass", DCEMRIModel.DEFAULT_MODEL_CLASS_NAME );
		try
		{
			Class<?> prefsClass = Class.forName( modelClassName );
			if ( DCEMRIModel.class.isAssignableFrom( prefsClass ) )
				modelClass = prefsClass;
		} catch ( ClassNotFoundException e )
		{
			// leave modelClass as default
		}
		// build the default inset
		final Insets defaultInset = ComponentUtils.NULL_INSETS;

		// create a layout for this panel
		final GridBagLayout gridbag = new GridBagLayout();
		// This replaces the layout set earlier in the constructor.
		this.setLayout( gridbag );

		// add a border
		TitledBorder titledBorder = new TitledBorder( "Model" );
		this.setBorder( titledBorder );

		// add some radio buttons to select the option
		this.radioButtons = new JRadioButton[DCEMRIModel.MODEL_CLASSES.size()];
		final ButtonGroup buttonGroup = new ButtonGroup();
		int i = 0;
		int col = 0;
		int row = 0;
		for ( Class<?> m : DCEMRIModel.MODEL_CLASSES )
		{
			try
			{
				// Each model needs a public no-argument constructor; without one, construction
				// fails with an InternalError.
				DCEMRIModel model = (DCEMRIModel)m.getDeclaredConstructor().newInstance();
				this.radioButtons[i] = new JRadioButton( model.getModelName() );
				this.radioButtons[i].setMargin( defaultInset );
				this.radioButtons[i].setToolTipText( "Select to perform analysis using the " +
													 model.getModelDescription() );
				if ( m == modelClass )
				{
					this.radioButtons[i].setSelected( true );
				}
				// The action command is the fully qualified class name. Selection, defaults and
				// preference saving all match on it.
				this.radioButtons[i].setActionCommand( m.getName() );
				buttonGroup.add( this.radioButtons[i] );
				GridBagConstrainer.constrain( this,
											  this.radioButtons[i],
											  col, row,
											  1, 1,
											  GridBagConstraints.NONE,
											  GridBagConstraints.WEST,
											  0, 0,
											  0, 0, 0, 0 );
				i++;
				// Four buttons per row: columns 0 to 3, then wrap to the next row.
				if ( col > 2 )
				{
					col = 0;
					row++;
				}
				else
					col++;
			}
			catch ( NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e )
			{
				throw new InternalError( e.getMessage() );
			}
		}


		// mop up the rest of the space
		GridBagConstrainer.constrain( this,
									  new JPanel(),
									  GridBagConstraints.RELATIVE, 0,
									  1, 1,
									  GridBagConstraints.BOTH,
									  GridBagConstraints.WEST,
									  1, 1,
									  0, 0, 0, 0 );
	} // constructor

	/**
	 * Gets an implementor of the selected DCE-MRI model from the panel.
	 *
	 * @return the selected DCE-MRI model.
	 */
	DCEMRIModel getSelectedModel()
	{
		try
		{
			Class<?> returnValue = DCEMRIModel.DEFAULT_MODEL_CLASS;
			radioButtonLoop:
			for ( JRadioButton radioButton : this.radioButtons )
			{
				if ( radioButton.isSelected() )
				{
					// A selected class not in MODEL_CLASSES is skipped, and the default model is
					// returned if nothing else matches.
					Class<?> chosenModel = Class.forName( radioButton.getActionCommand() );
					for ( Class<?> m : DCEMRIModel.MODEL_CLASSES )
					{
						if ( m == chosenModel )
						{
							return (DCEMRIModel)m.getDeclaredConstructor().newInstance();
						}
					}
					continue radioButtonLoop;
				}
			}

			// no button selected - select the default
			return (DCEMRIModel)returnValue.getDeclaredConstructor().newInstance();
		}
		catch ( ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e )
		{
			throw new InternalError( e.getMessage() );
		}
	} // getSelectedModel()

	/**
	 * Selects the given model.
	 *
	 * @param selected the model to become selected.
	 */
	void selectModel( final DCEMRIModel selected )
	{
		final String selectedModelClassName = selected.getClass().getName();
		for ( JRadioButton button : this.radioButtons )
		{
			if ( button.getActionCommand().equals( selectedModelClassName ) )
			{
				// doClick fires the button's action listeners, as a user click would, unlike
				// setSelected.
				button.doClick();
				return;
			}
		}

		// A model class without a button is an internal error.
		throw new InternalError( selected + " is unimplemented" );

	} // selectModel()

	/**
	 * Sets the defaults for this panel.
	 */
	@Override
	public void setDefaults()
	{
		for ( JRadioButton button : this.radioButtons )
		{
			if ( button.getActionCommand().equals( DCEMRIModel.DEFAULT_MODEL_CLASS_NAME ) )
			{
				button.doClick();
				return;
			}
		}

		throw new InternalError( "unexpected DCE-MRI model: " + DCEMRIModel.DEFAULT_MODEL_CLASS );

	} // setDefaults()

	/**
	 * Saves user preferences for this panel.
	 *
	 * @param prefs the preferences tree node to save the values in.
	 */
	@Override
	public void savePreferences( final Preferences prefs )
	{
		for ( JRadioButton button : this.radioButtons )
		{
			if ( button.isSelected() )
			{
				// Nothing is saved if no button is selected.
				prefs.put( "DCEMRIModelClass", button.getActionCommand() );
				return;
			}
		}

	} // savePreferences()

	/**
	 * Shows an error message.
	 *
	 * @param message the error message to show.
	 */
	@Override
	public void showError( final String message )
	{
		this.owner.showError( message );

	} // showError()


} // ModelSelectionPanel
