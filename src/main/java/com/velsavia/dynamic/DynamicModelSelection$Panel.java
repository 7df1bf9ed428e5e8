package com.velsavia.dynamic;

import com.velsavia.image.ReadableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A panel which allows the user to select a dynamic model and configure it.
 */
public class DynamicModelSelection$Panel extends JPanel implements PreferencesSettable {

	/**
	 * Holds one tab per known model. Every tab component must be a DynamicModel$SpecifierPanel,
	 * and the casts below rely on this.
	 */
	final JTabbedPane tabbedPane = new JTabbedPane();
	private final AbstractDynamicFrame parentFrame;
	private final String preferencesNodeName;
	
	/**
	 * The constructor.
	 *
	 * @param parentFrame         a parent {@link AbstractDynamicFrame}.
	 * @param preferencesNodeName the node in the Preferences tree to find the user's settings.
	 */
	public DynamicModelSelection$Panel(final AbstractDynamicFrame parentFrame,
	                                   final String preferencesNodeName) {
		this.parentFrame = parentFrame;
		this.preferencesNodeName = preferencesNodeName;
		this.setLayout(new GridBagLayout());

		// add the tabbed pane
		GridBagConstrainer.constrain(this,
			this.tabbedPane,
			0, 0, 1, 1,
			1, GridBagConstraints.WEST,
			1.0, 1.0,
			0, 0, 0, 0);

		Preferences ifitterRoot = Preferences.userRoot().node(preferencesNodeName);
		// Uses the same key that getModel writes. The tab whose title equals this name is selected
		// on construction.
		final String savedModelName = ifitterRoot.get("dynamicModel", "");

		// create a tab for each model
		for (Class<? extends SelectableDynamicModel> modelClass : DynamicModelSelection.KNOWN_MODEL_CLASSES_LIST) {
			try {
				SelectableDynamicModel theModel = null;
				try {
					// Each model class needs a public no-argument constructor. If it lacks one,
					// NoSuchMethodException is reported below as an InternalError.
					theModel = modelClass.getDeclaredConstructor().newInstance();
				} catch (InstantiationException ie) {
					// Thrown if, for example, the model class is abstract.
					throw new InternalError("class " + modelClass.getName() + " must be provided with a zero arguments constructor");
				}

				Method modelNameGetter = modelClass.getMethod("getModelName");
				// getSpecifierPanel must take exactly an AbstractDynamicFrame and a String, in
				// that order.
				Method specifierPanelGetter = modelClass.getMethod("getSpecifierPanel",
					AbstractDynamicFrame.class,
					String.class);

				String name = (String) modelNameGetter.invoke(theModel);
				JPanel specifierPanel = (JPanel) specifierPanelGetter.invoke(theModel, this.parentFrame, this.preferencesNodeName);
				// The tab title is the model name. getModel stores it as the preference that is
				// matched here on the next construction.
				this.tabbedPane.add(name, specifierPanel);
				if (name.equals(savedModelName))
					this.tabbedPane.setSelectedComponent(specifierPanel);
			} catch (NoSuchMethodException e) {
				throw new InternalError("for class " + modelClass + ", no such method: " + e.getMessage());
			} catch (IllegalAccessException e) {
				throw new InternalError("for class " + modelClass + ", illegal access: " + e.getMessage());
			} catch (InvocationTargetException e) {
				// Exceptions thrown inside the model's own methods arrive wrapped in
				// InvocationTargetException.
				e.printStackTrace();
				throw new InternalError("for class " + modelClass + ", invocation target: " + e.getMessage());
			}
		} // for

		this.tabbedPane.addChangeListener(new DynamicModelSelection$Panel$1(this));
	} // constructor

	/**
	 * Gets the selected DynamicModel.
	 *
	 * @param nTimePoints   the number of time points in the dynamic series.
	 * @param nSlices       the number of slice locations.
	 * @param dt            the time difference between successive samples in the time series.
	 * @param image         an image the model may use (e.g. a mask), or null.
	 * @return the selected DynamicModel.
	 * @throws InvalidArgumentException if there is a problem with the user options.
	 */
	public DynamicModel getModel(final int nTimePoints,
	                             final int nSlices,
	                             final float dt,
	                             final ReadableImage image) throws InvalidArgumentException {
		// The model is built before the choice is saved, so an InvalidArgumentException leaves the
		// stored selection unchanged.
		DynamicModel theModel = ((DynamicModel$SpecifierPanel)this.tabbedPane.getSelectedComponent()).getModel(nTimePoints, nSlices, dt, image);
		
		Preferences ifitterRoot = Preferences.userRoot().node(this.preferencesNodeName);
		int selectedIndex = this.tabbedPane.getSelectedIndex();
		String name = this.tabbedPane.getTitleAt(selectedIndex);
		ifitterRoot.put("dynamicModel", name);
		
		return theModel;
	} // getModel()

	/**
	 * Adds an {@link ActionListener} which will be notified when an action changes one of the parameters.
	 *
	 * @param a the {@link ActionListener} to add.
	 */
	public void addActionListener(final ActionListener a) {
		// The listener goes to every tab, so it hears changes from whichever model is selected
		// later. For the same reason, removal also goes to every tab.
		int tabCount = this.tabbedPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			DynamicModel$SpecifierPanel specifierPanel = (DynamicModel$SpecifierPanel) this.tabbedPane.getComponentAt(i);
			specifierPanel.addActionListener(a);
		} // for
	} // addActionListener()

	/**
	 * Removes an {@link ActionListener} from our list of listeners.
	 *
	 * @param a the {@link ActionListener} to remove.
	 */
	public void removeActionListener(final ActionListener a) {
		int tabCount = this.tabbedPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			DynamicModel$SpecifierPanel specifierPanel = (DynamicModel$SpecifierPanel) this.tabbedPane.getComponentAt(i);
			specifierPanel.removeActionListener(a);
		} // for
	} // removeActionListener()

	@Override
	public void showError(final String message) {
		this.parentFrame.showError(message);
	} // showError()

	@Override
	public void savePreferences(final Preferences pluginOptionstNode) throws InvalidArgumentException {
		DynamicModel$SpecifierPanel specifierPanel = (DynamicModel$SpecifierPanel)this.tabbedPane.getSelectedComponent();
		// Only the selected model's settings are saved. The other tabs are not written.
		specifierPanel.savePreferences(pluginOptionstNode);
	} // savePreferences()
	
	/**
	 * Calls setDefaults() on the selected tab panel.
	 */
	@Override
	public void setDefaults() {
		DynamicModel$SpecifierPanel specifierPanel = (DynamicModel$SpecifierPanel)this.tabbedPane.getSelectedComponent();
		specifierPanel.setDefaults();
	} // setDefaults()
	
} // class DynamicModelSelection$Panel
