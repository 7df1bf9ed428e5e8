package com.velsavia.dynamic;

import com.velsavia.dynamic.GLMCorrelates.TUnits;
import com.velsavia.platform.Platform;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.FloatListParser;
import com.velsavia.util.InvalidArgumentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Specifies the correlates, confounds and contrasts for a multi-condition GLM test.
 */
public class GLMSpec
{
	/**
	 * The encoding used for any XML file.
	 */
	private final static String ENCODING = "ISO-8859-1";

    /**
     * The name of the root element.
     */
    private final static String ROOT_ELEMENT_NAME = "GLMSpec";

    /**
     * The name of the HRF element.
     */
    final static String HRF_ELEMENT_NAME = "HRF";

    /**
     * The name of the correlates element.
     */
    private final static String CORRELATES_ELEMENT_NAME = "Correlates";

    /**
     * The name of a correlate element.
     */
    final static String CORRELATE_ELEMENT_NAME = "Correlate";

    /**
     * The name of a name element.
     */
    final static String NAME_NAME = "Name";

    /**
     * The name of a phase element.
     */
    final static String PHASE_ELEMENT_NAME = "Phase";

    /**
     * The name of a repeating block element.
     */
    final static String REPEATING_BLOCK_ELEMENT_NAME = "RepeatingBlock";

    /**
     * The name of a block phase element.
     */
    final static String BLOCK_PHASE_ELEMENT_NAME = "BlockPhase";

    /**
     * The name of a function phase element.
     */
    final static String FUNCTION_PHASE_ELEMENT_NAME = "FunctionPhase";

    /**
     * The name of the rest-first attribute.
     */
    final static String REST_FIRST_ATTRIBUTE_NAME = "RestFirst";

    /**
     * The name of the rest-period attribute.
     */
    final static String REST_DURATION_ATTRIBUTE_NAME = "RestDuration";

    /**
     * The name of the stimulus-period attribute.
     */
    final static String STIMULUS_DURATION_ATTRIBUTE_NAME = "StimulusDuration";

    /**
     * The name of the onset-time attribute.
     */
    final static String PHASE_ONSET_ATTRIBUTE_NAME = "Onset";

    /**
     * The name of the duration attribute.
     */
    final static String BLOCK_PHASE_DURATION_ATTRIBUTE_NAME = "Duration";

    /**
     * The name of the formula attribute.
     */
    final static String FUNCTION_PHASE_FUNCTION_ATTRIBUTE_NAME = "Formula";

    /**
     * The name of the T units attribute.
     */
    private final static String T_UNITS_ATTRIBUTE_NAME = "TUnits";

    /**
     * The name of a T stats element.
     */
    final static String T_STATS_NAME = "T-stats";

    /**
     * The name of the confounds element.
     */
    final static String CONFOUNDS_ELEMENT_NAME = "Confounds";

    /**
     * The name of a linear drift model element.
     */
    final static String LINEAR_DRIFT_ELEMENT_NAME = "LinearDrift";

    /**
     * The name of the NCycles attribute.
     */
    final static String N_CYCLES_ATTRIBUTE_NAME = "NCycles";

    /**
     * The name of the contrast vectors element.
     */
    final static String CONTRAST_VECTORS_ELEMENT_NAME = "ContrastVectors";

    /**
     * The name of a contrast vector element.
     */
    final static String CONTRAST_VECTOR_ELEMENT_NAME = "ContrastVector";

    /**
     * The name of the contrast vector weights attribute.
     */
    final static String CONTRAST_WEIGHTS_ATTRIBUTE_NAME = "Weights";

    /**
     * Written ahead of every document because FACTORY validates: a reader accepts only files that
     * carry this internal DTD. HRF may come before or after Correlates. Most names come from the
     * constants above, so renaming a constant changes the DTD and the reader and writer together.
     */
    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"" + ENCODING + "\" standalone=\"yes\"?>" +
		Platform.LINE_SEPARATOR +
		"<!DOCTYPE GLMSpec [" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT GLMSpec ((Correlates, HRF?, Confounds?, ContrastVectors?)|(HRF?, Correlates, Confounds?, ContrastVectors?))>" + Platform.LINE_SEPARATOR +
        "  <!ELEMENT HRF EMPTY>" + Platform.LINE_SEPARATOR +
        "  <!ATTLIST HRF ResponseDelay CDATA #REQUIRED UndershootDelay CDATA #REQUIRED ResponseDispersion CDATA #REQUIRED UndershootDispersion CDATA #REQUIRED ResponseUndershootRatio CDATA #REQUIRED onsetSeconds CDATA #REQUIRED kernelLengthSeconds CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
        "  <!ATTLIST GLMSpec " + T_UNITS_ATTRIBUTE_NAME + " ("  + TUnits.TIME.toString() + " | " + TUnits.SCAN.toString() + ") #REQUIRED>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT Correlates (Correlate*)>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + CORRELATE_ELEMENT_NAME + " (" + NAME_NAME  + ", " + T_STATS_NAME + "?, (" + REPEATING_BLOCK_ELEMENT_NAME + " | " + PHASE_ELEMENT_NAME + "+))>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + NAME_NAME + " (#PCDATA)>" +  Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + T_STATS_NAME + " EMPTY>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + REPEATING_BLOCK_ELEMENT_NAME + " EMPTY>" + Platform.LINE_SEPARATOR +
		"  <!ATTLIST " + REPEATING_BLOCK_ELEMENT_NAME + " " +
		REST_FIRST_ATTRIBUTE_NAME + " CDATA #IMPLIED " +
		REST_DURATION_ATTRIBUTE_NAME + " CDATA #REQUIRED " +
		STIMULUS_DURATION_ATTRIBUTE_NAME + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + PHASE_ELEMENT_NAME + " (" + BLOCK_PHASE_ELEMENT_NAME + " | " + FUNCTION_PHASE_ELEMENT_NAME + ")>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + BLOCK_PHASE_ELEMENT_NAME + " EMPTY>" + Platform.LINE_SEPARATOR +
		"  <!ATTLIST " + BLOCK_PHASE_ELEMENT_NAME + " " +
		PHASE_ONSET_ATTRIBUTE_NAME + " CDATA #REQUIRED " +
        BLOCK_PHASE_DURATION_ATTRIBUTE_NAME + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + FUNCTION_PHASE_ELEMENT_NAME + " EMPTY>" + Platform.LINE_SEPARATOR +
		"  <!ATTLIST " + FUNCTION_PHASE_ELEMENT_NAME + " " +
		PHASE_ONSET_ATTRIBUTE_NAME + " CDATA #REQUIRED " +
		FUNCTION_PHASE_FUNCTION_ATTRIBUTE_NAME + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + CONFOUNDS_ELEMENT_NAME + " (" + LINEAR_DRIFT_ELEMENT_NAME + "?)>" + Platform.LINE_SEPARATOR +
        "  <!ELEMENT " + LINEAR_DRIFT_ELEMENT_NAME + " EMPTY>" + Platform.LINE_SEPARATOR +
        "  <!ATTLIST " + CONFOUNDS_ELEMENT_NAME + " " + N_CYCLES_ATTRIBUTE_NAME + " CDATA #REQUIRED>" +
        Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + CONTRAST_VECTORS_ELEMENT_NAME + " (" + CONTRAST_VECTOR_ELEMENT_NAME + "*)>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + CONTRAST_VECTOR_ELEMENT_NAME + " (" + NAME_NAME + ")>" + Platform.LINE_SEPARATOR +
		"  <!ATTLIST " + CONTRAST_VECTOR_ELEMENT_NAME + " " + CONTRAST_WEIGHTS_ATTRIBUTE_NAME + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
		"]>" + Platform.LINE_SEPARATOR;

    /**
	 * The transformer that writes out a GLMSpec document.
	 */
	private static final Transformer TRANSFORMER;

    static
    {
        try
        {
            // One shared Transformer serves every write. JAXP transformers are not meant for
            // concurrent use, so simultaneous write calls would share it.
            TRANSFORMER = TransformerFactory.newInstance().newTransformer();
            // The declaration and DOCTYPE are written by hand in write(Document, OutputStream).
            // Without this setting the output would get a second declaration ahead of the body.
            TRANSFORMER.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // Must match the charset used for the hand-written declaration, so that the whole
            // stream has one encoding.
            TRANSFORMER.setOutputProperty(OutputKeys.ENCODING, ENCODING);
            TRANSFORMER.setOutputProperty(OutputKeys.INDENT, "yes");
        }
        catch (TransformerConfigurationException e)
        {
            // Class initialisation fails here when no transformer can be built, rather than at the
            // first write.
            throw new InternalError(e.getMessage());
        }
    }

	/**
	 * The factory that makes DocumentBuilder objects to parse or create a GLMSpec document.
	 */
	private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

    static
	{
		// Each parse is checked against the internal DTD. Validation problems go to the error
		// handler set on each builder.
		FACTORY.setValidating(true);
		FACTORY.setNamespaceAware(false);
		// refuse external entities; the DTD is held in the document's internal subset
		try
		{
			FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
			FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// the parser does not support these features
		}
	}


    /**
     * Set once by either constructor. glmConfounds and glmContrasts are null when the spec has
     * none, and write() then omits their elements.
     */
    private final GLMCorrelates glmCorrelates;
    private final GLMConfounds glmConfounds;
    private final GLMContrastVector[] glmContrasts;


    /**
     * Makes a GLMSpec from its parts.
     *
     * @param glmCorrelates     the GLM correlates.
     * @param glmConfounds      the GLM confounds.
     * @param glmContrasts      the GLM contrast vectors.
     */
    public GLMSpec(final GLMCorrelates glmCorrelates,
                   final GLMConfounds glmConfounds,
                   final GLMContrastVector[] glmContrasts)
    {
        // Stored as given, without copying or null checks. write() dereferences glmCorrelates, so
        // a null value fails only when the spec is written.
        this.glmCorrelates = glmCorrelates;
        this.glmConfounds = glmConfounds;
        this.glmContrasts = glmContrasts;
    }

    /**
	 * Make a GLMSpec object from a specification in XML, as described by the DTD above.
	 *
	 * @param in the InputStream of the XML specification document.
	 * @throws IOException if an error occurs reading or parsing the XML document.
	 */
	public GLMSpec(final InputStream in)
		throws IOException, SAXParseException
	{
        try
		{
            // A new builder for each parse; only the factory is shared.
            final DocumentBuilder builder = FACTORY.newDocumentBuilder();
			builder.setErrorHandler(ErrorConsole.INSTANCE);
            final Document doc = builder.parse(in);
			doc.setStrictErrorChecking(true);
            // item(0) gives null when there is no element of this name. That null is the test for
            // a document of some other kind.
            final Element rootElement = (Element) doc.getElementsByTagName(ROOT_ELEMENT_NAME).item(0);
            if (rootElement == null)
				throw new IOException("not a GLM Specification document");

			// Searches the whole document. At most one HRF is allowed; with none, hrfParams stays
			// null.
			NodeList nodeList = doc.getElementsByTagName(HRF_ELEMENT_NAME);
			final int nHRFs = nodeList.getLength();
			if (nHRFs > 1)
				throw new IOException("more than one " + HRF_ELEMENT_NAME + " element is present");
			HRFParams hrfParams = null;
			if (nHRFs == 1)
				hrfParams = new HRFParams((Element) nodeList.item(0));
			final String tUnitsStr = rootElement.getAttribute(T_UNITS_ATTRIBUTE_NAME);
			if (tUnitsStr == null || tUnitsStr.length() == 0)
				throw new IOException("time-units specifier not present");
			final TUnits tUnits = TUnits.getInstance(tUnitsStr);
			nodeList = doc.getElementsByTagName(CORRELATES_ELEMENT_NAME);
			final int nElements = nodeList.getLength();
			// Exactly one Correlates element is required, but it may hold no Correlate at all.
			// That gives an empty array, and the second half of main round-trips such a spec.
			if (nElements == 0)
				throw new IOException("file contains no correlates");
			if (nElements > 1)
				throw new IOException("file must contain no more than 1 set of correlates");
			final Element correlatesElement = (Element) nodeList.item(0);
			final NodeList correlateList = correlatesElement.getElementsByTagName(CORRELATE_ELEMENT_NAME);
			final int nCorrelates = correlateList.getLength();
			final Correlate[] glmCorrelates = new Correlate[nCorrelates];
			for (int ci = 0; ci < nCorrelates; ci++) 
			{
				final Element correlateElement = (Element) correlateList.item(ci);

				// getElementsByTagName searches all descendants, so the Name must lie somewhere
				// inside this Correlate.
				nodeList = correlateElement.getElementsByTagName(NAME_NAME);
				final int nNames = nodeList.getLength();
				if (nNames == 0)
					throw new IOException("correlate " + (ci + 1) + " has no name");
				if (nNames > 1)
					throw new IOException("correlate " + (ci + 1) + " has multiple names");
				String correlateName = nodeList.item(0).getTextContent();

				final Phase[] correlatePhases;
				nodeList = correlateElement.getElementsByTagName(REPEATING_BLOCK_ELEMENT_NAME);
				final int nRepeatingBlocks = nodeList.getLength();
				if (nRepeatingBlocks > 1)
					throw new IOException("correlate " + (ci + 1) + " contains " + nRepeatingBlocks +
											" repeating blocks; only 1 is allowed");
				
				// A RepeatingBlock takes the place of Phase elements. Any Phase elements beside it
				// are not read.
				if (nRepeatingBlocks == 1)
				{
					// it's a repeating block
					final Element repeatingBlockElement = (Element) nodeList.item(0);
					final String restFirstStr = repeatingBlockElement.getAttribute(REST_FIRST_ATTRIBUTE_NAME);

                    // RestFirst is optional and defaults to true. Only "true" or "false", in any
                    // letter case, are accepted.
                    boolean restFirst = true;
					if (restFirstStr != null && restFirstStr.length() > 0)
					{
						if (restFirstStr.equalsIgnoreCase(Boolean.FALSE.toString()))
							restFirst = false;
						else if (restFirstStr.equalsIgnoreCase(Boolean.TRUE.toString()))
							restFirst = true;
						else
							throw new IOException("malformed " + REST_FIRST_ATTRIBUTE_NAME + ": " + restFirstStr);
					}

					final String restPeriodStr = repeatingBlockElement.getAttribute(REST_DURATION_ATTRIBUTE_NAME);
					if (restPeriodStr == null || restPeriodStr.length() == 0)
						throw new IOException("rest duration not present for repeating block");

					final String stimulusPeriodStr = repeatingBlockElement.getAttribute(STIMULUS_DURATION_ATTRIBUTE_NAME);
					if (stimulusPeriodStr == null || stimulusPeriodStr.length() == 0)
						throw new IOException("stimulus duration not present for repeating block");

                    final float restPeriod;
					try
					{
						// Float.valueOf also accepts forms such as "NaN", "Infinity" and
						// exponents. No range check is made here.
						restPeriod = Float.valueOf(restPeriodStr);
					}
					catch (NumberFormatException e)
					{
						throw new IOException("malformed rest period duration: " + restPeriodStr);
					}

                        final float stimulusPeriod;
					try
					{
						stimulusPeriod = Float.valueOf(stimulusPeriodStr);
					}
					catch (NumberFormatException e)
					{
						throw new IOException("malformed stimulus period duration: " + stimulusPeriodStr);
					}

					// all checked out OK
					correlatePhases = new Phase[1];
		            correlatePhases[0] = new Phase$RepeatingBlockPhase(restFirst, restPeriod, stimulusPeriod);
				} // if (block correlate)
				else
				{
					// not a repeating block - it's a classic phase correlate
					final NodeList phaseList = correlateElement.getElementsByTagName(PHASE_ELEMENT_NAME);
					final int nPhases = phaseList.getLength();
					if (nPhases == 0)
						throw new IOException("correlate " + (ci + 1) + " contains no phases");
					correlatePhases = new Phase[nPhases];
					for (int phi = 0; phi < nPhases; phi++)
					{
						final Element phaseElement = (Element) phaseList.item(phi);
						// Each Phase holds one BlockPhase or FunctionPhase. BlockPhase is looked
						// for first, and only the first match is used.
						final NodeList blockPhaseList = phaseElement.getElementsByTagName(BLOCK_PHASE_ELEMENT_NAME);
						if (blockPhaseList.getLength() > 0)
						{
							// it's a block phase
							final Element blockPhaseElement = (Element) blockPhaseList.item(0);
							final String onsetTimeStr = blockPhaseElement.getAttribute(PHASE_ONSET_ATTRIBUTE_NAME);
							if (onsetTimeStr == null || onsetTimeStr.length() == 0)
								throw new IOException("phase onset time not present for phase " +
									(phi + 1) + " of correlate " + (ci + 1));
							final String durationStr = blockPhaseElement.getAttribute(BLOCK_PHASE_DURATION_ATTRIBUTE_NAME);
							if (durationStr == null || durationStr.length() == 0)
								throw new IOException("phase duration not present for phase " +
									(phi + 1) + " of correlate " + (ci + 1));

							final float onsetTime;
							try
							{
								onsetTime = Float.valueOf(onsetTimeStr);
							}
							catch (NumberFormatException e)
							{
								throw new IOException("malformed onset time for phase " + (phi + 1) +
									" of correlate " + (ci + 1) + ": " + onsetTimeStr);
							}

                            final float duration;
							try
							{
								duration = Float.valueOf(durationStr);
							}
							catch (NumberFormatException e)
							{
								throw new IOException("malformed duration for phase " + (phi + 1) +
									" of correlate " + (ci + 1) + ": " + durationStr);
							}

							correlatePhases[phi] = new Phase$BlockPhase(onsetTime, duration);
						} // if (block phase)
						else
						{
							// is it a function phase element?
							final NodeList functionPhaseList = phaseElement.getElementsByTagName(FUNCTION_PHASE_ELEMENT_NAME);
							if (functionPhaseList.getLength() > 0)
							{
								// it's a function phase
							    final Element functionPhaseElement = (Element) functionPhaseList.item(0);
								final String onsetTimeStr = functionPhaseElement.getAttribute(PHASE_ONSET_ATTRIBUTE_NAME);
								if (onsetTimeStr == null || onsetTimeStr.length() == 0)
									throw new IOException("phase onset time not present for phase " +
										(phi + 1) + " of correlate " + (ci + 1));
								// The formula is kept as text; only the onset is parsed as a
								// number.
								final String phaseExpressionStr =
                                        functionPhaseElement.getAttribute(FUNCTION_PHASE_FUNCTION_ATTRIBUTE_NAME);
								if (phaseExpressionStr == null || phaseExpressionStr.length() == 0)
									throw new IOException("phase expression not present for phase " +
										(phi + 1) + " of correlate " + (ci + 1));
								final float onsetTime;
								try
								{
									onsetTime = Float.valueOf(onsetTimeStr);
								}
								catch (NumberFormatException e)
								{
									throw new IOException("malformed onset time for phase " + (phi + 1) +
										" of correlate " + (ci + 1) + ": " + onsetTimeStr);
								}
                                correlatePhases[phi] = new Phase$FunctionPhase(onsetTime, phaseExpressionStr);
							} // if (function phase)
						} // else not a block phase
					} // for (phi=0; phi<nPhases; phi++)
				} // else not a repeating block...
				// have we got a T-stats element?
				boolean doTests = false;
				// Only the presence of T-stats matters; the element is empty by the DTD.
				final NodeList statsList = correlateElement.getElementsByTagName(T_STATS_NAME);
				if (statsList.getLength() > 0)
					doTests = true;
				glmCorrelates[ci] = new Correlate(correlateName, correlatePhases, doTests);
            } // for (ci=0; ci<nCorrelates; ci++)
			// Any InvalidArgumentException from building the parts is reported as "error in
			// specification" by the handler below.
			this.glmCorrelates = new GLMCorrelates(glmCorrelates, tUnits, hrfParams);

			// look for confounds
			nodeList = doc.getElementsByTagName(CONFOUNDS_ELEMENT_NAME);
			final int nConfounds = nodeList.getLength();
			if (nConfounds > 1)
				throw new IOException("more than one set of confounds is present");
			if (nConfounds == 1)
				this.glmConfounds = new GLMConfounds((Element) nodeList.item(0));
			else
				this.glmConfounds = null;

			// look for contrast vectors
			nodeList = doc.getElementsByTagName(CONTRAST_VECTORS_ELEMENT_NAME);
			final int nContrastVectors = nodeList.getLength();
			if (nContrastVectors > 1)
				throw new IOException("more than one set of contrast vectors is present");
			if (nContrastVectors == 1)
			{
				final NodeList cvNodeList = ((Element) nodeList.item(0)).getElementsByTagName(CONTRAST_VECTOR_ELEMENT_NAME);
				final int nContrasts = cvNodeList.getLength();
				// More than 10 contrast vectors are rejected on reading. The constructor from
				// parts applies no such limit.
				if (nContrasts > 10)
					throw new IOException("too many contrast vectors are present " +
										  "(maximum=10)");
				this.glmContrasts = new GLMContrastVector[nContrasts];
				for (int ci = 0; ci < nContrasts; ci++)
				{
					final Element contrastVectorElement = (Element) cvNodeList.item(ci);

					final NodeList nameList = contrastVectorElement.getElementsByTagName(NAME_NAME);
					if (nameList.getLength() < 1)
						throw new IOException("contrast vector name not present");
					else if (nameList.getLength() > 1)
						throw new IOException("multiple contrast vector names present");
					final String cname = nameList.item(0).getTextContent();

					final String weightsStr = contrastVectorElement.getAttribute(CONTRAST_WEIGHTS_ATTRIBUTE_NAME);
					if (weightsStr == null || weightsStr.length() == 0)
						throw new IOException("contrast vector weights not present for " +
										      cname);
					try
					{
						// The bounds admit any finite float. The number of weights is not compared
						// here with the number of correlates.
						final float[] weights = new FloatListParser(weightsStr).
											getList(-Float.MAX_VALUE, Float.MAX_VALUE);
						this.glmContrasts[ci] = new GLMContrastVector(cname, weights);
					}
					catch (InvalidArgumentException e)
					{
						throw new IOException("invalid contrast vector weights for " +
										      cname + ": " + e.getMessage());
					}
					catch (ParseException e)
					{
						throw new IOException("invalid contrast vector weights for " +
										      cname + ": " + e.getMessage());
					}
				}
			} // if (contrasts not null)
			else
			{
				this.glmContrasts = null;
			}
        } // try
		catch (InvalidArgumentException e)
		{
			// Every failure reaches the caller as IOException, except a factory misconfiguration,
			// which is an InternalError.
			throw new IOException("error in specification: " + e.getMessage());
		}
		catch (ParserConfigurationException e)
		{
			throw new InternalError(e.getMessage());
		}
		catch (SAXParseException e)
		{
			throw e;
		}
		catch (SAXException e)
		{
			// Covers malformed XML; the cause is kept for the caller.
			throw new IOException(e);
		}
    } // constructor

    /**
	 * Writes this object to an OutputStream as an XML document.
	 *
	 * @param out the OutputStream to which to write.
	 * @throws IOException if the GLMCorrelates is not completely defined.
	 */
	void write(final OutputStream out)
		throws IOException
	{
		try
		{
            final DocumentBuilder builder = FACTORY.newDocumentBuilder();
			builder.setErrorHandler(ErrorConsole.INSTANCE);
            final Document doc = builder.newDocument();
			// The comment node sits before the root and is serialised after the hand-written
			// declaration and DOCTYPE.
			doc.appendChild(doc.createComment(
				new ActionHistoryItem("GLMSpec created by Sam").toString()));
			final Element glmSpecElement = doc.createElement(ROOT_ELEMENT_NAME);
			doc.appendChild(glmSpecElement);
			// The DTD makes TUnits required on the root, so it is always written.
			glmSpecElement.setAttribute(T_UNITS_ATTRIBUTE_NAME, this.glmCorrelates.tUnits.toString());
			// can we write an HRFParams element?
			final Element element = this.glmCorrelates.getHRFElement(doc);
			// Written ahead of Correlates, which the second alternative of the DTD allows.
			if (element != null)
				glmSpecElement.appendChild(element);
            final Element correlatesElement = doc.createElement(CORRELATES_ELEMENT_NAME);
			glmSpecElement.appendChild(correlatesElement);
			for (int i = 0; i < this.glmCorrelates.correlates.length; i++)
			{
				// The whole tree is built before any byte goes out. A correlate that is not set up
				// therefore fails the write with nothing sent to out.
				if (this.glmCorrelates.correlates[i] == null)
					throw new IOException("correlate " + (i + 1) + " has not been setup");
				else 
				{
				    correlatesElement.appendChild(this.glmCorrelates.correlates[i].getElement(doc));
				}
			}
			if (this.glmConfounds != null)
				glmSpecElement.appendChild(this.glmConfounds.getConfoundsElement(doc));
			if (this.glmContrasts != null)
				glmSpecElement.appendChild(GLMContrastVector.getContrastsElement(this.glmContrasts, doc));
			
			// write out the document
			write(doc, out);
		} // try
		catch (ParserConfigurationException e)
		{
			throw new InternalError(e.getMessage());
		}
	} // write()

    /**
     * Write specification to an OutputStream
     * @param doc   a representation of the specification.
     * @param out   the stream to which to write.
     * @throws IOException  if an error occurs.
     */
	private static void write(final Document doc,
					   final OutputStream out)
		throws IOException
	{
		// Written first, in the same encoding as the body. If the transform then fails, this
		// declaration has already reached the stream.
		out.write(XML_DECLARATION.getBytes(ENCODING)); // write out XML declaration manually
		try
		{
            DOMSource source = new DOMSource(doc);
			StreamResult dest = new StreamResult(out);
			TRANSFORMER.transform(source, dest);
        } catch (TransformerException e)
		{
			throw new IOException(e);
		}
	} // write(Document, OutputStream)


    /**
	 * Gets the GLM correlates contained by this object.
	 *
	 * @return the GLM correlates contained by this object.
	 */
	public GLMCorrelates getGLMCorrelates()
	{
		// Returns the stored object itself, not a copy.
		return this.glmCorrelates;
	}

    /**
	 * Gets the confounds contained by this object.
	 *
	 * @return the confounds contained by this object.
	 */
	public GLMConfounds getGLMConfounds()
	{
		// Null when the spec has no confounds.
		return this.glmConfounds;
	}

    /**
	 * Gets the contrast vectors contained by this object.
	 *
	 * @return the contrast vectors contained by this object.
	 */
	public GLMContrastVector[] getGLMContrastVectors()
	{
		// Null when the spec has no contrast vectors; otherwise the same array held by this
		// object, not a copy.
		return this.glmContrasts;
	}

	// correlates to be used in testing and in unit test.
	// correlate with all block phases of the same width.
	private static final Correlate C1;
    private static final Correlate C2; 
    private static final Correlate C3;

    /**
     * Static initialisers run in textual order. This block must stay above the ones that build
     * TEST_GLM_CORRELATES from C1 to C3, or those would see nulls.
     */
    static
    {
        Phase$BlockPhase bPh1 = null;
        Phase$BlockPhase bPh2 = null;
        Phase$BlockPhase bPh3 = null;
        Phase$BlockPhase bPh4 = null;
        try
        {
			// Four blocks of width 10 at onsets 10, 30, 50 and 70, leaving a gap of 10 between
			// blocks.
			bPh1 = new Phase$BlockPhase(10, 10);
			bPh2 = new Phase$BlockPhase(30, 10);
			bPh3 = new Phase$BlockPhase(50, 10);
			bPh4 = new Phase$BlockPhase(70, 10);
	        final Phase[] ph1 = {bPh1, bPh2, bPh3, bPh4};
			C1 = new Correlate("BlockCorelate", ph1, false);
        }
        catch (InvalidArgumentException e)
		{
			throw new InternalError(e.getMessage());
		}
        // function correlate
        final Phase[] ph2;
        Phase$FunctionPhase fPh1 = null;
        Phase$FunctionPhase fPh2 = null;
        try
        {
			// Function phases start at 80 and 90, after the last block of C1 ends at 80.
			fPh1 = new Phase$FunctionPhase(80, "exp(-t/20)");
			fPh2 = new Phase$FunctionPhase(90, "sin(t/20)");
	        ph2 = new Phase[]{fPh1, fPh2};
			C2 = new Correlate("FunctionCorrelate", ph2, true);
	        /// repeating block correlate
	        final Phase[] ph3;
	        // Stimulus first, then rest of 10 and stimulus of 18. RestFirst is false, so writing it
	        // tests the non-default value.
	        Phase$RepeatingBlockPhase rPh1 = new Phase$RepeatingBlockPhase(false, 10, 18);
	        ph3 = new Phase[]{rPh1};
			C3 = new Correlate("RepeatingBlockCorrelate", ph3, true);
        }
        catch (InvalidArgumentException e)
        {
	        throw new InternalError(e.getMessage());
        }
    }

    /**
     * The GLMConfounds to be used in testing.
     */
    private static final GLMConfounds TEST_GLM_CONFOUNDS = new GLMConfounds(true, 5);

    /**
     * The GLMCorrelates to be used in testing.
     */
	private static final GLMCorrelates TEST_GLM_CORRELATES;
    static
    {
        try
        {
            // Three correlates, matching the three weights in each of TEST_GLM_CONTRASTS.
            TEST_GLM_CORRELATES = new GLMCorrelates(
            		new Correlate[]{C1, C2, C3},
					TUnits.SCAN,
					new HRFParams(6.0, 1.0, 16.0, 1.0, 6.0, 0.0, 64.0));
        }
        catch (InvalidArgumentException e)
        {
	        e.printStackTrace();
	        throw new InternalError(e.getMessage());
        }
    }

    /**
     * The GLMCorrelates to be used in testing.
     */
	private static final GLMCorrelates TEST_GLM_NO_CORRELATES;

    /**
     * The contrast vectors to be used in testing.
     */
    private static final GLMContrastVector[] TEST_GLM_CONTRASTS;

    static
    {
        try
        {
            // An empty correlate set with no HRF. It exercises writing and reading an empty
            // Correlates element and an absent HRF.
            TEST_GLM_NO_CORRELATES = new GLMCorrelates(new Correlate[0],
					TUnits.SCAN,
					(HRFParams) null);
            TEST_GLM_CONTRASTS = new GLMContrastVector[] {
                    new GLMContrastVector("ContrastVect1", new float[] {1.0f, 0.0f, -1.0f}),
                    new GLMContrastVector("ContrastVect2", new float[] {0.0f, 0.0f, -1.0f}),
                    new GLMContrastVector("ContrastVect3", new float[] {1.0f, -0.5f, -0.5f})
                };
        }
        catch (InvalidArgumentException e)
        {
	        e.printStackTrace();
	        throw new InternalError(e.getMessage());
        }
    }

	/**
	 * Unit-test this class.
	 */
	public static void main(String[] args)
	{
		try 
		{
			System.out.println("Testing " + GLMSpec.class.getSimpleName());

			// show DTD
			System.out.println(GLMSpec.class.getSimpleName() + ": DTD is:");
			System.out.println(XML_DECLARATION);

			// create a spec containing test glm correlates
            final GLMSpec testSpec = new GLMSpec(TEST_GLM_CORRELATES, TEST_GLM_CONFOUNDS, TEST_GLM_CONTRASTS);

			// now write out the spec in XML format.
			System.out.println("Testing writing " + GLMSpec.class.getSimpleName() + ".");
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Written twice: once for display, once into the buffer that is parsed back below.
			testSpec.write(System.out);
			testSpec.write(baos);

			// now test reading them in again from XML format.
			System.out.println("Testing reading " + GLMSpec.class.getSimpleName() + " from XML.");
			// The read-back is only checked for not throwing; its contents are not compared with
			// testSpec.
			new GLMSpec(new ByteArrayInputStream(baos.toByteArray()));

            // create a spec containing no test glm correlates
            final GLMSpec testSpec2 = new GLMSpec(TEST_GLM_NO_CORRELATES, TEST_GLM_CONFOUNDS, TEST_GLM_CONTRASTS);

			// now write out the spec in XML format.
			System.out.println("Testing writing " + GLMSpec.class.getSimpleName() + ".");
			final ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			testSpec2.write(System.out);
			testSpec2.write(baos2);

			// now test reading them in again from XML format.
			System.out.println("Testing reading " + GLMSpec.class.getSimpleName() + " from XML.");
			new GLMSpec(new ByteArrayInputStream(baos2.toByteArray()));
		} // try
		catch (Exception e)
		{
			e.printStackTrace();
			System.err.println(GLMSpec.class.getSimpleName() + ": *** FAILED ***");
			// Any exception from either round trip ends the process with the unit-test failure
			// status.
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		System.err.println(GLMSpec.class.getSimpleName() + ": *** PASSED ***");
	} // main

}
