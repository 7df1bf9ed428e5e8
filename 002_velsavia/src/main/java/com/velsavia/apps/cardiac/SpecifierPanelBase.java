package com.velsavia.apps.cardiac;

import com.velsavia.util.PreferencesSettable;

import javax.swing.JPanel;

/**
 * Concrete panels must supply getAnalysis and the PreferencesSettable methods. The owning frame is
 * fixed at construction.
 */
public abstract class SpecifierPanelBase extends JPanel implements PreferencesSettable
{

    protected final CardiacAnalysisFrame analysisFrame;

    /**
     * SpecifierPanelBase constructor.
     *
     * @param analysisFrame the parent CardiacAnalysisFrame.
     */
    protected SpecifierPanelBase(final CardiacAnalysisFrame analysisFrame)
    {
        this.analysisFrame = analysisFrame;

    } // end of default constructor

    /**
     * Get the analysis object, as specified in the panel.
     *
     * @return the analysis.
     */
    public abstract SegmentalAnalysis getAnalysis();
} // end of SpecifierPanelBase class
