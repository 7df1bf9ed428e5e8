package com.velsavia.apps.cardiac;

import com.velsavia.plugin.PluginLoader;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * The selection of the cardiac analyses that the user can choose from.
 */
final class CardiacAnalysisSelection
{
	/**
	 * The preferences key for the name of the last selected analysis.
	 */
	private static final String ANALYSIS_KEY = "cardiacAnalysis";

	private CardiacAnalysisSelection()
	{
	}

	/**
	 * Gets the selectable analysis classes: the built-in ones, then the plugins.
	 *
	 * @param panel           the component that is blocked while plugin errors are shown.
	 * @param preferencesNode the preferences node in which the plugins are listed.
	 * @return the analysis classes.
	 */
	static List<Class<? extends SelectableCardiacAnalysis>> getAnalysisClasses(final JPanel panel,
																			   final String preferencesNode)
	{
		final List<Class<? extends SelectableCardiacAnalysis>> classes =
				new ArrayList<Class<? extends SelectableCardiacAnalysis>>(6);
		classes.add(Intensities.class);
		classes.add(LVFunction.class);
		classes.add(CardiacPerfusion.class);
		classes.add(StrainAnalysis.class);
		final PluginLoader<SelectableCardiacAnalysis> loader =
				new PluginLoader<SelectableCardiacAnalysis>(SelectableCardiacAnalysis.class, panel, preferencesNode);
		classes.addAll(loader.loadPlugins(true));
		return classes;
	}

	/**
	 * A panel with one tab for each selectable analysis, holding that analysis's specifier panel.
	 */
	static final class Panel extends JPanel implements PreferencesSettable
	{
		private final CardiacAnalysisFrame frame;
		private final JTabbedPane tabbedPane = new JTabbedPane();
		private final String preferencesNode;

		/**
		 * Constructor.
		 *
		 * @param frame           the frame that this panel is part of.
		 * @param preferencesNode the name of the preferences node.
		 */
		Panel(final CardiacAnalysisFrame frame, final String preferencesNode)
		{
			super();
			this.frame = frame;
			this.preferencesNode = preferencesNode;

			this.setLayout(new GridBagLayout());
			GridBagConstrainer.constrain(this, new JScrollPane(this.tabbedPane),
										 0, 0, 1, 1,
										 GridBagConstraints.BOTH, GridBagConstraints.WEST,
										 1.0, 1.0,
										 0, 0, 0, 0);

			final String lastAnalysis = Preferences.userRoot().node(preferencesNode).get(ANALYSIS_KEY, "");
			for (Class<? extends SelectableCardiacAnalysis> analysisClass : getAnalysisClasses(this, preferencesNode))
			{
				try
				{
					final SelectableCardiacAnalysis analysis = analysisClass.getDeclaredConstructor().newInstance();
					final String name = analysis.getAnalysisName();
					final CardiacAnalysis.SpecifierPanel specifierPanel = analysis.getSpecifierPanel(frame, preferencesNode);
					this.tabbedPane.add(name, specifierPanel);
					if (name.equals(lastAnalysis))
						this.tabbedPane.setSelectedComponent(specifierPanel);
				}
				catch (NoSuchMethodException | InstantiationException | IllegalAccessException e)
				{
					throw new InternalError("class " + analysisClass.getName() +
											" must be provided with a zero arguments constructor");
				}
				catch (InvocationTargetException e)
				{
					throw new InternalError("for class " + analysisClass + ", invocation target: " +
											e.getCause().getMessage());
				}
			}
		}

		/**
		 * Gets the analysis specified in the selected tab, and stores its name in the preferences.
		 *
		 * @return the analysis.
		 * @throws InvalidArgumentException if a setting of the selected analysis is invalid.
		 */
		CardiacAnalysis getAnalysis() throws InvalidArgumentException
		{
			final CardiacAnalysis analysis = this.getSelectedPanel().getAnalysis();
			Preferences.userRoot().node(this.preferencesNode).put(ANALYSIS_KEY,
																	this.tabbedPane.getTitleAt(this.tabbedPane.getSelectedIndex()));
			return analysis;
		}

		private CardiacAnalysis.SpecifierPanel getSelectedPanel()
		{
			return (CardiacAnalysis.SpecifierPanel) this.tabbedPane.getSelectedComponent();
		}

		@Override
		public void setDefaults()
		{
			for (int i = 0; i < this.tabbedPane.getTabCount(); i++)
				((CardiacAnalysis.SpecifierPanel) this.tabbedPane.getComponentAt(i)).setDefaults();
		}

		@Override
		public void savePreferences(final Preferences prefs) throws InvalidArgumentException
		{
			for (int i = 0; i < this.tabbedPane.getTabCount(); i++)
				((CardiacAnalysis.SpecifierPanel) this.tabbedPane.getComponentAt(i)).savePreferences(prefs);
		}

		@Override
		public void showError(final String message)
		{
			this.frame.showError(message);
		}
	} // class Panel

} // class CardiacAnalysisSelection
