package com.velsavia.apps.active;

import com.velsavia.image.InvalidImageException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * A JPanel for specification of ROI calculations.
 */
public class ROICalculationPanel extends JPanel implements PreferencesSettable
{
    private final ROIPropagationFrame owner;

    private final JTabbedPane tabbedPane;

    private final String preferencesNodeName;

    /**
     * Constructor.
     *
     * @param owner                the owning frame.
     * @param preferencesNodeName  the name of the preferences node.
     */
    public ROICalculationPanel(ROIPropagationFrame owner, String preferencesNodeName)
    {
        super();
        this.owner = owner;
        this.tabbedPane = new JTabbedPane();
        this.preferencesNodeName = preferencesNodeName;

        this.setLayout(new GridBagLayout());
        // the calculation tabs go in a scroll pane
        JScrollPane calcScrollPane = new JScrollPane(this.tabbedPane);
        GridBagConstrainer.constrain(this, calcScrollPane,
                0, 0, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.WEST,
                1.0, 1.0,
                0, 0, 0, 0);

        // The node and key match those written by getCalculation, so the last tab used is selected
        // again. With no stored name, the first tab added stays selected.
        Preferences prefs = Preferences.userRoot().node(preferencesNodeName);
        String prefCalcMethodName = prefs.get("roiCalculation", "");

        for (Class<? extends SelectableROICalculation> calculationClass : ROICalculationRegistry.calculationClasses)
        {
            try
            {
                SelectableROICalculation calculation = null;
                try
                {
                    // Each calculation needs a public no-argument constructor. A missing one
                    // raises NoSuchMethodException, handled below.
                    calculation = calculationClass.getDeclaredConstructor().newInstance();
                }
                catch (InstantiationException e)
                {
                    throw new InternalError("class " + calculationClass.getName() +
                            " must be provided with a zero arguments constructor");
                }
                Method getCalculationNameMethod = calculationClass.getMethod("getCalculationName");
                Method getSpecifierPanelMethod = calculationClass.getMethod(
                        "getSpecifierPanel",
                        ROIPropagationFrame.class,
                        String.class);
                String calculationName = (String)getCalculationNameMethod.invoke(calculation);
                // Each specifier panel must be a CalculationSpecifierPanel, because the other
                // methods cast the selected tab to that type.
                JPanel calculationPanel = (JPanel)getSpecifierPanelMethod.invoke(calculation, this.owner, preferencesNodeName);
                this.tabbedPane.add(calculationName, calculationPanel);
                // see if we should make this the selected tab
                if (calculationName.equals(prefCalcMethodName))
                    this.tabbedPane.setSelectedComponent(calculationPanel);
            }
            catch (NoSuchMethodException e)
            {
                throw new InternalError("for class " + calculationClass + ", no such method: " + e.getMessage());
            }
            catch (IllegalAccessException e)
            {
                throw new InternalError("for class " + calculationClass + ", illegal access: " + e.getMessage());
            }
            catch (InvocationTargetException e)
            {
                // The stack trace is printed because the real cause sits inside the
                // InvocationTargetException, and its own message may not show it.
                e.printStackTrace();
                throw new InternalError("for class " + calculationClass + ", invocation target: " + e.getMessage());
            }
        }
    }

    /**
     * Gets the ROI calculation to be applied, and stores the selected calculation name in the preferences.
     *
     * @return the ROICalculation instance that implements the calculation.
     * @throws InvalidImageException if the selected specifier panel reports an invalid image.
     * @throws InvalidArgumentException if the selected specifier panel reports invalid parameters.
     */
    public ROICalculation getCalculation()
            throws InvalidImageException, InvalidArgumentException
    {
        // With no tabs the selected component is null and this throws.
        CalculationSpecifierPanel calculationPanel =
                (CalculationSpecifierPanel)this.tabbedPane.getSelectedComponent();
        ROICalculation calc = calculationPanel.getCalculation();
        Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
        int currentTabIdx = this.tabbedPane.getSelectedIndex();
        // The tab title is the calculation name, so the constructor can match it on the next run.
        String calculationName = this.tabbedPane.getTitleAt(currentTabIdx);
        // Stored only after the panel has built a valid calculation. An exception leaves the
        // earlier choice stored.
        prefs.put("roiCalculation", calculationName);
        return calc;
    }

    /**
     * Sets the defaults for the selected CalculationSpecifierPanel.
     */
    public void setDefaults()
    {
        ((CalculationSpecifierPanel)this.tabbedPane.getSelectedComponent()).setDefaults();
    }

    /**
     * Saves the preferences into the supplied node.
     * <p>
     * Defers to the current calculation panel.
     * </p>
     *
     * @param node the Preferences node into which to store the preferences.
     * @throws InvalidArgumentException if preferences could not be saved.
     */
    public void savePreferences(Preferences node)
            throws InvalidArgumentException
    {
        ((CalculationSpecifierPanel)this.tabbedPane.getSelectedComponent()).savePreferences(node);
    } // savePreferences()

    /**
     * Shows an error message in a suitable way to get the user's attention.
     *
     * @param message the error message to show.
     */
    @Override
    public void showError(String message)
    {
        this.owner.showError(message);
    }
}
