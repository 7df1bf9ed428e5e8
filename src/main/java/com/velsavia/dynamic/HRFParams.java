package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds a set of parameters describing a haemodynamic response function.
 * <p>
 * The parameters of the HRF set the nominal delay and dispersion of the response and undershoot,
 * the ratio of the response to the undershoot, the onset time of the HRF and the kernel length.
 */
class HRFParams
{
    /**
     * XML attribute name.
     */
    static final String DELAY_RESPONSE_ATTRIBUTE_NAME = "ResponseDelay";

    /**
     * XML attribute name.
     */
    static final String DELAY_UNDERSHOOT_ATTRIBUTE_NAME = "UndershootDelay";

    /**
     * XML attribute name.
     */
    static final String DISPERSION_RESPONSE_ATTRIBUTE_NAME = "ResponseDispersion";

    /**
     * XML attribute name.
     */
    static final String DISPERSION_UNDERSHOOT_ATTRIBUTE_NAME = "UndershootDispersion";

    /**
     * XML attribute name.
     */
    static final String RESPONSE_UNDERSHOOT_RATIO_ATTRIBUTE_NAME = "ResponseUndershootRatio";

    /**
     * XML attribute name.
     */
    static final String ONSET_ATTRIBUTE_NAME = "onsetSeconds";

    /**
     * XML attribute name.
     */
    static final String KERNEL_LENGTH_ATTRIBUTE_NAME = "kernelLengthSeconds";

    /**
     * Default response delay.
     */
    static final double DEFAULT_RESPONSE_DELAY = 6d;

    /**
     * Default response dispersion.
     */
    static final double DEFAULT_RESPONSE_DISPERSION = 1d;

    /**
     * Default undershoot delay.
     */
    static final double DEFAULT_UNDERSHOOT_DELAY = 16d;

    /**
     * Default undershoot dispersion.
     */
    static final double DEFAULT_UNDERSHOOT_DISPERSION = 1d;

    /**
     * Default response/undershoot ratio.
     */
    static final double DEFAULT_RESPONSE_UNDERSHOOT_RATIO = 6d;

    /**
     * Default onset.
     */
    static final double DEFAULT_ONSET = 0d;

    /**
     * Default kernel length.
     */
    static final double DEFAULT_KERNEL_LENGTH = 32d;

    /**
     * Default HRF.
     */
    public static final HRFParams DEFAULT;
    static
    {
        try
        {
            DEFAULT = new HRFParams(DEFAULT_RESPONSE_DELAY,
                                    DEFAULT_RESPONSE_DISPERSION,
                                    DEFAULT_UNDERSHOOT_DELAY,
                                    DEFAULT_UNDERSHOOT_DISPERSION,
                                    DEFAULT_RESPONSE_UNDERSHOOT_RATIO,
                                    DEFAULT_ONSET,
                                    DEFAULT_KERNEL_LENGTH);
        }
        catch (InvalidArgumentException e)
        {
            // The default values pass every rule in check(), so this is reached only if a default
            // is changed to a value check() rejects.
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Nominal delay of response (in seconds).
     */
    final double responseDelay;

    /**
     * Dispersion of response (in seconds).
     */
    final double responseDispersion;

    /**
     * Nominal delay of undershoot (in seconds).
     */
    final double undershootDelay;

    /**
     * Dispersion of undershoot (in seconds).
     */
    final double undershootDispersion;

    /**
     * Ratio of response to undershoot.
     */
    final double responseUndershootRatio;

    /**
     * Onset of the HRF (in seconds).
     */
    final double onset;

    /**
     * Kernel length (in seconds).
     */
    final double kernelLength;

    /**
     * The main constructor.
     *
     * @param responseDelay          the delay of the response (s).
     * @param responseDispersion     the dispersion of the response (s).
     * @param undershootDelay        the delay of the undershoot (s).
     * @param undershootDispersion   the dispersion of the undershoot (s).
     * @param responseUndershootRatio the ratio of the response to the undershoot.
     * @param onset                  the onset of the HRF (s).
     * @param kernelLength           the length of the kernel (s).
     * @throws InvalidArgumentException if any of the parameters are invalid.
     */
    HRFParams(double responseDelay,
              double responseDispersion,
              double undershootDelay,
              double undershootDispersion,
              double responseUndershootRatio,
              double onset,
              double kernelLength)
        throws InvalidArgumentException
    {
        this.responseDelay = responseDelay;
        this.responseDispersion = responseDispersion;
        this.undershootDelay = undershootDelay;
        this.undershootDispersion = undershootDispersion;
        this.responseUndershootRatio = responseUndershootRatio;
        this.onset = onset;
        this.kernelLength = kernelLength;

        // check() reads the fields, not the arguments, so every field must be assigned before it
        // runs.
        this.check();
    }

    /**
     * The XML constructor.
     *
     * @param element a parsed XML representation of one of these HRFParams objects.
     * @throws IOException if the parameters are missing or invalid.
     */
    HRFParams(Element element) throws IOException
    {
        // The attribute names read here must match those written by getHRFElement, or a saved HRF
        // element will not read back. Each attribute is parsed with its own message so the failing
        // one is named.
        String delay = element.getAttribute(HRFParams.DELAY_RESPONSE_ATTRIBUTE_NAME);
        if (delay == null || delay.isEmpty())
            throw new IOException("response delay specifier not present");
        try
        {
            this.responseDelay = Double.parseDouble(delay);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("could not parse HRF response delay: " + e.getMessage());
        }

        String dispersion = element.getAttribute(HRFParams.DISPERSION_RESPONSE_ATTRIBUTE_NAME);
        if (dispersion == null || dispersion.isEmpty())
            throw new IOException("esponse dispersion specifier not present");
        try
        {
            this.responseDispersion = Double.parseDouble(dispersion);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("could not parse HRF response dispersion: " + e.getMessage());
        }

        delay = element.getAttribute(HRFParams.DELAY_UNDERSHOOT_ATTRIBUTE_NAME);
        if (delay == null || delay.isEmpty())
            throw new IOException("undershoot delay specifier not present");
        try
        {
            this.undershootDelay = Double.parseDouble(delay);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("could not parse HRF undershoot delay: " + e.getMessage());
        }

        String widthStr = element.getAttribute(HRFParams.DISPERSION_UNDERSHOOT_ATTRIBUTE_NAME);
        if (widthStr == null || widthStr.isEmpty())
            throw new IOException("undershoot dispersion specifier not present");
        try
        {
            this.undershootDispersion = Double.parseDouble(widthStr);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("could not parse HRF undershoot dispersion: " + e.getMessage());
        }

        String respUndershootRatioStr = element.getAttribute(HRFParams.RESPONSE_UNDERSHOOT_RATIO_ATTRIBUTE_NAME);
        if (respUndershootRatioStr == null || respUndershootRatioStr.isEmpty())
            throw new IOException("response/undershoot ratio specifier not present");
        try
        {
            this.responseUndershootRatio = Double.parseDouble(respUndershootRatioStr);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("could not parse HRF response/undershoot ratio: " + e.getMessage());
        }

        String onsetStr = element.getAttribute(HRFParams.ONSET_ATTRIBUTE_NAME);
        if (onsetStr == null || onsetStr.isEmpty())
            throw new IOException("onset specifier not present");
        try
        {
            this.onset = Double.parseDouble(onsetStr);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("could not parse HRF onset: " + e.getMessage());
        }

        String kernelLengthStr = element.getAttribute(HRFParams.KERNEL_LENGTH_ATTRIBUTE_NAME);
        if (kernelLengthStr == null || kernelLengthStr.isEmpty())
            throw new IOException("kernel length specifier not present");
        try
        {
            this.kernelLength = Double.parseDouble(kernelLengthStr);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("could not parse HRF kernel length: " + e.getMessage());
        }

        // Range checks run only after all seven attributes have parsed, so a missing or unparsable
        // attribute is reported before any range problem.
        try
        {
            this.check();
        }
        catch (InvalidArgumentException e)
        {
            // Rewrapped so that reading from XML reports every failure as an IOException.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Returns the HRF as an XML element.
     *
     * @param document the XML document that will contain the returned Element.
     * @return an XML HRF element.
     */
    Element getHRFElement(Document document)
    {
        // Double.toString gives a string that Double.parseDouble turns back into the same double,
        // so writing this element and reading it with the XML constructor reproduces the values
        // exactly.
        Element element = document.createElement("HRF");
        element.setAttribute(DELAY_RESPONSE_ATTRIBUTE_NAME, Double.toString(responseDelay));
        element.setAttribute(DELAY_UNDERSHOOT_ATTRIBUTE_NAME, Double.toString(undershootDelay));
        element.setAttribute(DISPERSION_RESPONSE_ATTRIBUTE_NAME, Double.toString(responseDispersion));
        element.setAttribute(HRFParams.DISPERSION_UNDERSHOOT_ATTRIBUTE_NAME, Double.toString(undershootDispersion));
        element.setAttribute(RESPONSE_UNDERSHOOT_RATIO_ATTRIBUTE_NAME, Double.toString(responseUndershootRatio));
        element.setAttribute(ONSET_ATTRIBUTE_NAME, Double.toString(onset));
        element.setAttribute(KERNEL_LENGTH_ATTRIBUTE_NAME, Double.toString(kernelLength));

        return element;
    }

    /**
     * Checks the parameters of the HRF are valid.
     *
     * @throws InvalidArgumentException if any of the parameters are invalid.
     */
    private void check() throws InvalidArgumentException
    {
        // Rules enforced: both delays and both dispersions strictly positive, onset zero or more,
        // kernel length at least 1 s. The response/undershoot ratio is accepted as given.
        if (this.responseDelay <= 0)
            throw new InvalidArgumentException("response delay must be positive");
        if (this.responseDispersion <= 0)
            throw new InvalidArgumentException("response dispersion must be positive");
        if (this.undershootDelay <= 0)
            throw new InvalidArgumentException("undershoot delay must be positive");
        if (this.undershootDispersion <= 0)
            throw new InvalidArgumentException("undershoot dispersion must be positive");
        if (this.onset < 0)
            throw new InvalidArgumentException("onset must not be negative");
        // For example, a kernel length of 0.5 is rejected and 1.0 is accepted; the default is 32.
        if (this.kernelLength < 1)
            throw new InvalidArgumentException("kernel length must be at least 1");
    }

}
