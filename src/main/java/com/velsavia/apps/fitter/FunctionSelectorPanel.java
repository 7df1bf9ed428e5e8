package com.velsavia.apps.fitter;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.InvalidComponentStateException;

import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A panel to choose a function for the Fitter to fit.
 */
public class FunctionSelectorPanel extends JPanel
{
    final JTabbedPane tabbedPane = new JTabbedPane();

    private final String nodePath;
    
    /**
     * The constructor.
     *
     * @param owner the owning frame for this panel.
     * @param nodePath the path to use for storage of peferences.
     */
    public FunctionSelectorPanel(final ImageFitterFrame owner, final String nodePath)
    {
        super();
        this.nodePath = nodePath;

        final GridBagLayout gbag = new GridBagLayout();
        this.setLayout(gbag);
        GridBagConstrainer.constrain(this, this.tabbedPane,
           0, 0,    // gridx, gridy
           1, 1,    // gridheight, gridwidth
           1, 17,   // fill, anchor
           1.0, 1.0, // weightx, weighty
           0, 0, 0, 0);  // insets

        SelectableFittableFunction function = null;
		  
        // fetch any preference for default function
		  String preferredFunction = Preferences.userRoot().node(nodePath).get("fittableFunction", "");
		  
        // Tracks the index of the tab just added, for setToolTipTextAt. It must stay in step with
        // the tabs added.
        int count = 0;
        for(Class<? extends SelectableFittableFunction> functionClass : FunctionRegistry.functionClasses)
        {
            try
            {
                Object o = null;

                try
                {
                    // Each function class needs a no-argument constructor. An inaccessible
                    // constructor ends up in the IllegalAccessException handler below.
                    function = (SelectableFittableFunction)(functionClass.getDeclaredConstructor().newInstance());
                }
                catch(InstantiationException ie)
                {
                    throw new InternalError(
                            "class " + functionClass.getName() + " must be provided with a zero arguments constructor");
                }

                if(function == null)
                    throw new InternalError("could not create newInstance");

                Method getFunctionNameMethod = functionClass.getMethod("getFunctionName");
                Method getSpecifierPanelMethod = functionClass.getMethod("getSpecifierPanel", ImageFitterFrame.class,
                   String.class);
                String functionName = (String)(getFunctionNameMethod.invoke(function));
                // Each specifier panel is later cast to FunctionPanel by this class, so
                // getSpecifierPanel must return a FunctionPanel.
                JPanel specifierPanel = (JPanel)(getSpecifierPanelMethod.invoke(function, owner, nodePath));
                this.tabbedPane.add(functionName, specifierPanel);
                this.tabbedPane.setToolTipTextAt(count++,
                        "<html>Fit using " + "a " + function.getFunctionDescription() + " function");
					 
					 // check if this panel's function was the last selected one
					 if(functionName.equals(preferredFunction))
						  this.tabbedPane.setSelectedComponent(specifierPanel);
            }
            catch (NoSuchMethodException nsme)
            {
                throw new InternalError("for class " + functionClass + ", no such method: " + nsme.getMessage());
            }
            catch (IllegalAccessException iae)
            {
                throw new InternalError(
                        "for class " + functionClass + ", illegal access: " + iae.getMessage());
            }
            catch (InvocationTargetException ite)
            {
                ite.printStackTrace();  // DEBUG
                throw new InternalError(
                        "for class " + functionClass + ", invocation target: " + ite.getMessage());
            }
        }

        // Added after the saved selection is restored, so that restoring the tab does not notify
        // this listener.
        this.tabbedPane.addChangeListener(new TabChangeListener(this));

    } // constructor


    /**
     * Returns the FittableFunction specified in this FunctionSelectorPanel.
     *
     * @return the FittableFunction specified by this panel.
     * @throws InvalidArgumentException if data supplied for the function was invalid.
     */
    public FittableFunction getFunction()
       throws InvalidArgumentException
    {
        // If the function is invalid, the exception propagates before the selection is saved, so
        // only a successful selection is remembered.
        final FittableFunction result = ((FunctionPanel)(this.tabbedPane.getSelectedComponent())).getFunction();

		  // save selected function
		  Preferences prefs = Preferences.userRoot().node(this.nodePath);
		  int index = this.tabbedPane.getSelectedIndex();
		  // The tab title is saved, and the constructor matches it against getFunctionName() on
		  // the next start.
		  prefs.put("fittableFunction", this.tabbedPane.getTitleAt(index));

        return result;

    } // getFunction() method
    

    /**
     * Returns the currently selected FunctionPanel.
     *
     * @return the currently selected FunctionPanel.
     */
    public FunctionPanel getSelectedPanel()
    {
        return (FunctionPanel)(this.tabbedPane.getSelectedComponent());
    }


    /**
     * Selects a Function by name, and applies any sub-parameters.
     *
     * @param preset describes a function.
     */
    public void selectFunction(final FitterPreset preset)
    {
        final String name = preset.getFunctionName();

        // first select the appropriate Function
        int count = this.tabbedPane.getTabCount();
        FunctionPanel functionPanel;
        // Matching ignores case, and the loop does not stop at a match. If no tab matches, the
        // selection and parameters are left unchanged.
        for(int i = 0; i < count; i++)
        {
            functionPanel = (FunctionPanel)(this.tabbedPane.getComponentAt(i));
            if(functionPanel.getFunctionName().equalsIgnoreCase(name))
            {   // we have a winner
                this.tabbedPane.setSelectedComponent(functionPanel);

                // now build on its parameters
                functionPanel.applyPreset(preset.presetString);
            }
        }

    } // selectFunction() method


    /**
     * Adds an ActionListener to this component.
     *
     * @param listener the ActionListener to add.
     */
    public void addActionListener(final ActionListener listener)
    {
        // Only panels already in the tabbed pane receive the listener. The tab count is fixed once
        // construction is finished.
        int count = this.tabbedPane.getTabCount();
        for(int i = 0; i < count; i++)
        {
            ((FunctionPanel)(this.tabbedPane.getComponentAt(i))).addActionListener(listener);
        }
    }


    /**
     * Removes an ActionListener from this component.
     *
     * @param listener the ActionListener to remove.
     */
    public void removeActionListener(final ActionListener listener)
    {
        int count = this.tabbedPane.getTabCount();
        for(int i = 0; i < count; i++)
        {
            ((FunctionPanel)(this.tabbedPane.getComponentAt(i))).removeActionListener(listener);
        }
    }


    /**
     * Gets a key that represents the current selection state.
     *
     * @return a String that represents the current selection state.
     * @throws InvalidComponentStateException if the selection state can't be determined.
     */
    String getSelectionKey()
       throws InvalidComponentStateException
    {
        try
        {
            final FunctionPanel selectedFunctionPanel = (FunctionPanel)(this.tabbedPane.getSelectedComponent());
            // The result is discarded. The call only makes invalid parameters throw, so an invalid
            // state never yields a key.
            selectedFunctionPanel.getFunction(); // test to raise any exceptions
            return selectedFunctionPanel.getFunctionName() + "," + selectedFunctionPanel.toPresetString();
        }
        catch(final InvalidArgumentException e)
        {
            throw new InvalidComponentStateException(e.getMessage());
        }
    }

} // FunctionSelectorPanel class
