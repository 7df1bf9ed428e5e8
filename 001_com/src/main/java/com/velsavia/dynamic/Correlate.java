package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A correlate is a named list of phases whose designs are summed into one time-series. The
 * no-argument form has neither name nor phases, so getElement and getDesign need the other
 * constructor.
 */
class Correlate {
    final String name;
    final Phase[] phases;

    private boolean produceTStatistics;

    private static final String UNSET_STRING = "Phases for correlate not set - click the Edit button";

    Correlate() {
        this.name = null;
        this.phases = null;
        this.produceTStatistics = false;
    }

    Correlate(final String name, final Phase[] phases,
              final boolean produceTStatistics) throws InvalidArgumentException {
        if (name == null)
            throw new InvalidArgumentException("correlate name must be specified");
        // The stored name is trimmed, so " A " is kept as "A", and a name that is all blanks is
        // rejected like a null one.
        String trimmedName = name.trim();
        if (trimmedName.isEmpty())
            throw new InvalidArgumentException("correlate name must be specified");
        if (phases == null || phases.length == 0)
            throw new InvalidArgumentException("no correlate phases have been specified for " + trimmedName);
        this.name = trimmedName;
        // The array is stored by reference, so changes to its elements later show up in this
        // correlate.
        this.phases = phases;
        this.produceTStatistics = produceTStatistics;
    }

    /**
     * Returns an XML Element describing this Correlate.
     *
     * @param document an XML Document instance.
     */
    Element getElement(final Document document) {
        // make a Correlate element
        Element e = document.createElement("Correlate");

        // make a name element
        Element nameElement = document.createElement("Name");
        nameElement.setTextContent(this.getName());
        e.appendChild(nameElement);

        // add T-stat element if requested
        if (this.produceTStatistics)
            e.appendChild(document.createElement("T-stats"));

        // add the phases
        for (int phaseIndex = 0; phaseIndex < this.phases.length; phaseIndex++)
            e.appendChild(this.phases[phaseIndex].getElement(document));

        return e;
    }

    /**
     * Gets the correlate time-series, as described by its phases.
     *
     * @param timePoints    the number of time-points to get.
     * @param dt            the spacing of time points.
     * @param timeUnits     the time units of dt.
     * @param functionparam the free parameter (which can be used by an optional
     *                      Phase$FunctionPhase in the correlate).
     * @return the correlate time-series.
     * @throws InvalidArgumentException if there is a problem with the phases for this correlate.
     */
    float[] getDesign(final Integer timePoints,
                      final Float dt,
                      final GLMCorrelates$TUnits timeUnits,
                      final float[] functionparam) throws InvalidArgumentException {
        // new float[timePoints] unboxes the Integer, so a null count is reported as an argument
        // error before that can happen.
        if (timePoints == null)
            throw new InvalidArgumentException("number of time points is not set");
        float[] desn = new float[timePoints];

        // check for overlapping phases (unless it is a phase with a function parameter)
        for (Phase phase : this.phases) {
            // First pass, used only to detect overlap. Function phases are left out because their
            // shape depends on functionparam.
            if (!(phase instanceof Phase$FunctionPhase)) {
                float[] design = phase.getDesign(timePoints, dt, timeUnits, null);
                for (int i = 0; i < desn.length; i++) {
                    // desn holds the running sum of the earlier phases, so a phase that overlaps
                    // any one of them is caught.
                    if (desn[i] != 0 && design[i] != 0)
                        throw new InvalidArgumentException("overlapping phases have been specified in correlate " + this.name);
                    else
                        desn[i] += design[i];
                }
            }
        }
        // Clears the partial sums from the check pass so the final series counts each phase only
        // once.
        Arrays.fill(desn, 0.0f);

        // add in all the designs

        for (Phase phase : this.phases) {
            // Second pass includes function phases, built with the real free parameter.
            float[] design = phase.getDesign(timePoints, dt, timeUnits, functionparam);
            for (int i = 0; i < desn.length; i++)
                desn[i] += design[i];
        }

        return desn;
    }

    String getName() {
        return this.name;
    }

    boolean getProduceTStatistics() {
        return this.produceTStatistics;
    }

    void setProduceTStatistics(final boolean tf) {
        this.produceTStatistics = tf;
    }
}
