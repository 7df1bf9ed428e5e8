package com.velsavia.apps.diffusion;

import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.math.MatrixUtils;
import com.velsavia.math.NotFittedException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.InvalidArgumentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

import lombok.SneakyThrows;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Vector3f;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Handles a gradient specification, which is a set of gradient vectors, b-matrices, or both.
 * <p>
 * The gradient vectors, bMatrices, and bValue are private so that the object maintains a consistency.
 */
public class GradientSpec
{
	/**
	 * Simple tags.
	 */
	private static final String encoding = "ISO-8859-1";
	private static final String rootTag = "GradSpec";
	private static final String gradVecsTag = "GradVecs";
	private static final String gradVecTag = "GradVec";
	private static final String bMatricesTag = "bMatrices";
	private static final String bMatrixTag = "bMatrix";
	private static final String bValueTag = "bValue";
	private static final String gxTag = "Gx";
	private static final String gyTag = "Gy";
	private static final String gzTag = "Gz";
	private static final String bxxTag = "Bxx";
	private static final String bxyTag = "Bxy";
	private static final String bxzTag = "Bxz";
	private static final String byyTag = "Byy";
	private static final String byzTag = "Byz";
	private static final String bzzTag = "Bzz";

	/**
	 * The DTD for a gradient specification.
	 */
	private static final String dtdHeader = "<?xml version=\"1.0\" encoding=\"" + encoding + "\" standalone=\"yes\"?>" +
		Platform.LINE_SEPARATOR +
		"<!DOCTYPE " + rootTag + " [" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + rootTag + " ((" + gradVecsTag + "|" + bMatricesTag + ")|" +
		"(" + gradVecsTag + ", " + bMatricesTag + ")|" +
		"(" + bMatricesTag + ", " + gradVecsTag + "))>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + gradVecsTag + " (" + bValueTag + "?, GradVec+)>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + bMatricesTag + " (" + bMatrixTag + "+)>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + bValueTag + " (#PCDATA)>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + gradVecTag + " EMPTY>" + Platform.LINE_SEPARATOR +
		"  <!ELEMENT " + bMatrixTag + " EMPTY>" + Platform.LINE_SEPARATOR +
		"  <!ATTLIST " + gradVecTag + " " + gxTag + " CDATA #REQUIRED " + gyTag + " CDATA #REQUIRED " + gzTag + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
		"  <!ATTLIST " + bMatrixTag + " " + bxxTag + " CDATA #REQUIRED " + bxyTag + " CDATA #REQUIRED " + bxzTag + " CDATA #REQUIRED " + byyTag + " CDATA #REQUIRED " + byzTag + " CDATA #REQUIRED " + bzzTag + " CDATA #REQUIRED >" + Platform.LINE_SEPARATOR +
		"]>" + Platform.LINE_SEPARATOR;

	/**
	 * One Transformer is shared by every write. JAXP Transformers are not meant for concurrent
	 * use, so writes must not run in parallel.
	 */
	private static final Transformer transformer; // a transformer used to write the XML file to an output stream
	private static final DocumentBuilderFactory documentBuilderFactory;

	static
	{
		try
		{
			transformer = TransformerFactory.newInstance().newTransformer();
			// The declaration is omitted because writeDocument writes its own declaration and DTD
			// first. The encoding set here must match that header.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setNamespaceAware(false); // don't use namespace features
		}
		catch (TransformerConfigurationException e1)
		{
			// A failure to create the default transformer is turned into an Error, so the static
			// initializer need not declare a checked exception.
			throw new InternalError(e1.getMessage());
		}
		// If the parser lacks any of these features, the exception is swallowed and the parser
		// defaults stay in force.
		try
		{
			// refuse external entities and external DTDs when reading gradient specifications
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
			// the parser does not support these features; keep its defaults
		}
	}
	private final float[][] gradVectors;    // a set of gradient vectors
	private float[][] bMatrices; // a set of b-matrices (one per gradVector)
	private final Float bValue; // a reference b-value for the gradient vectors, or null

	/**
	 * Constructor.
	 * <p>
	 * One of either gradVectors or bMatrices should normally be specified.
	 *
	 * @param gradVectors unit gradient vectors, or null.
	 * @param bMatrices   set of b-matrices, or null.
	 * @param bValue      a b-value, if the gradient vectors are unit vectors, or null.
	 */
	public GradientSpec(final float gradVectors[][],
						final float bMatrices[][],
						final Float bValue)
		throws InvalidArgumentException
	{
		// The arrays are stored as given, without a copy. applyMotionTransforms and getBMatrices
		// later write into them, so the caller sees those changes. Both arrays may be null here,
		// and nothing checks that.
		this.gradVectors = gradVectors;
		this.bMatrices = bMatrices;
		this.bValue = bValue;
		if (this.gradVectors != null && this.bMatrices != null)
		{
			if (this.gradVectors.length != this.bMatrices.length)
				throw new InvalidArgumentException("mismatch between number of gradient vectors and number of b-matrices");
		}

	} // constructor

	/**
	 * Constructor that reads the set of diffusion-encoding gradients, and/or bMatrices from an InputStream.
	 *
	 * @param stream a stream, in the format of a diffusion gradient specification file.
	 */
	public GradientSpec(final InputStream stream)
		throws IOException
	{
		try
		{
			// open the XML file
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// The factory is left non-validating, so the DTD in the file is not enforced. The
			// count and attribute checks below do that work.
			Document document = documentBuilder.parse(stream);

			// read the bMatrices, if any:
			NodeList matricesList = document.getElementsByTagName(bMatricesTag);
			final int nMatrices = matricesList.getLength();
			// getElementsByTagName searches the whole document, so a second bMatrices element
			// anywhere is rejected, not only one at the top level.
			if (nMatrices > 1)
				throw new IOException("file must contain no more than 1 set of b-matrices");
			if (nMatrices > 0)
			{
				// read the b-matrices
				Element bMatricesElement = (Element) matricesList.item(0);

				// This finds bMatrix elements at any depth below bMatrices. Their document order
				// sets the measurement index.
				NodeList bMatricesList = bMatricesElement.getElementsByTagName(bMatrixTag);
				int numbMatrices = bMatricesList.getLength();
				this.bMatrices = new float[numbMatrices][];

				// read the bMatrices
				for (int i = 0; i < numbMatrices; i++)
				{
					final Element bmatrix = (Element) bMatricesList.item(i);
					float[] bArray = new float[6];

					// read Bxx
					String bxx = bmatrix.getAttribute(bxxTag);
					// DOM getAttribute returns an empty string for a missing attribute, so the
					// length test catches absent values. Messages number matrices from 1.
					if (bxx == null || bxx.length() == 0)
						throw new IOException("Bxx value not present for b-Matrix " + (i + 1));
					try
					{
						bArray[0] = Float.valueOf(bxx).floatValue();
					}
					catch (NumberFormatException e)
					{
						throw new IOException("malformed Bxx value for b-Matrix " + (i + 1) + ": \"" + bxx + "\"");
					}

					// read Bxy
					String bxy = bmatrix.getAttribute(bxyTag);
					if (bxy == null || bxy.length() == 0)
						throw new IOException("Bxy value not present for b-Matrix " + (i + 1));
					try
					{
						bArray[1] = Float.valueOf(bxy).floatValue();
					}
					catch (NumberFormatException e)
					{
						throw new IOException("malformed Bxy value for b-Matrix " + (i + 1) + ": \"" + bxy + "\"");
					}

					// read Bxz
					String bxz = bmatrix.getAttribute(bxzTag);
					if (bxz == null || bxz.length() == 0)
						throw new IOException("Bxz value not present for b-Matrix " + (i + 1));
					try
					{
						bArray[2] = Float.valueOf(bxz).floatValue();
					}
					catch (NumberFormatException e)
					{
						throw new IOException("malformed Bxz value for b-Matrix " + (i + 1) + ": \"" + bxz + "\"");
					}

					// read Byy
					String byy = bmatrix.getAttribute(byyTag);
					if (byy == null || byy.length() == 0)
						throw new IOException("Byy value not present for b-Matrix " + (i + 1));
					try
					{
						bArray[3] = Float.valueOf(byy).floatValue();
					}
					catch (NumberFormatException e)
					{
						throw new IOException("malformed Byy value for b-Matrix " + (i + 1) + ": \"" + byy + "\"");
					}

					// read Byz
					String byz = bmatrix.getAttribute(byzTag);
					if (byz == null || byz.length() == 0)
						throw new IOException("Byz value not present for b-Matrix " + (i + 1));
					try
					{
						bArray[4] = Float.valueOf(byz).floatValue();
					}
					catch (NumberFormatException e)
					{
						throw new IOException("malformed Byz value for b-Matrix " + (i + 1) + ": \"" + byz + "\"");
					}

					// read Bzz
					String bzz = bmatrix.getAttribute(bzzTag);
					if (bzz == null || bzz.length() == 0)
						throw new IOException("Bzz value not present for b-Matrix " + (i + 1));
					try
					{
						bArray[5] = Float.valueOf(bzz).floatValue();
					}
					catch (NumberFormatException e)
					{
						throw new IOException("malformed Bzz value for b-Matrix " + (i + 1) + ": \"" + bzz + "\"");
					}

					this.bMatrices[i] = bArray;
				} // for (i=...)
			} // if reading matrices
			else
				this.bMatrices = null;

			// read the gradient vectors and their reference b-value, if any:
			NodeList vecsList = document.getElementsByTagName(gradVecsTag);
			int nVecs = vecsList.getLength();
			if (nVecs > 1)
				throw new IOException("file must contain no more than 1 set of gradient vectors");

			if (nVecs > 0)
			{
				Element vecsElement = (Element) vecsList.item(0);
				NodeList bValueList = vecsElement.getElementsByTagName(bValueTag);
				if (bValueList.getLength() > 1)
					throw new IOException("GradVecs must contain no more than 1 bValue");
				else if (bValueList.getLength() == 1)
				{
					String refBValue = ((Element) bValueList.item(0)).getTextContent();
					try
					{
						// An empty bValue element gives a null b-value rather than an error.
						if (refBValue != null && refBValue.length() > 0)
							this.bValue = Float.valueOf(refBValue);
						else
							this.bValue = null;
					}
					catch (NumberFormatException e)
					{
						throw new IOException("malformed reference b-value for gradient vectors: \"" + refBValue + "\"");
					}
				}
				else // no reference bvalue
					this.bValue = null;

				// read the gradient vectors
				NodeList vectorsList = vecsElement.getElementsByTagName(gradVecTag);
				int numVectors = vectorsList.getLength();
				this.gradVectors = new float[numVectors][];
				for (int i = 0; i < numVectors; i++)
				{
					final Element vector = (Element) vectorsList.item(i);
					float[] vArray = new float[3];

					// read Gx
					String gx = vector.getAttribute(gxTag);
					if (gx == null || gx.length() == 0)
						throw new IOException("Gx value not present for gradient vector " + (i + 1));
					try
					{
						vArray[0] = Float.valueOf(gx).floatValue();
					}
					catch (NumberFormatException e)
					{
						throw new IOException("malformed Gx value for gradient vector " + (i + 1) + ": \"" + gx + "\"");
					}

					// read Gy
					String gy = vector.getAttribute(gyTag);
					if (gy == null || gy.length() == 0)
						throw new IOException("Gy value not present for gradient vector " + (i + 1));
					try
					{
						vArray[1] = Float.valueOf(gy).floatValue();
					}
					catch (NumberFormatException e)
					{
						throw new IOException("malformed Gy value for gradient vector " + (i + 1) + ": \"" + gy + "\"");
					}

					// read Gz
					String gz = vector.getAttribute(gzTag);
					if (gz == null || gz.length() == 0)
						throw new IOException("Gz value not present for gradient vector " + (i + 1));
					try
					{
						vArray[2] = Float.valueOf(gz).floatValue();
					}
					catch (NumberFormatException e)
					{
						throw new IOException("malformed Gz value for gradient vector " + (i + 1) + ": \"" + gz + "\"");
					}

					this.gradVectors[i] = vArray;
				} // for (i=...)
			} // if reading gradient vecs
			else
			{
				// A b-value belongs only with gradient vectors, so it is cleared when there are
				// none. Every path assigns both final fields.
				this.gradVectors = null;
				this.bValue = null;
			}
		}
		catch (ParserConfigurationException e)
		{
			throw new InternalError(e.getMessage());
		}
		catch (SAXException e)
		{
			// Parse errors are reported as IOException, so callers handle one exception type for
			// both bad XML and bad values.
			throw new IOException(e);
		}

	} // constructor (InputStream)


	/**
	 * Constructor that obtains the gradient vectors and b-matrices from the headers of a set of DW Images.
	 *
	 * @param images      an array of images, each with a single diffusion weighting. These may contain more than one
	 *                    slice and/or time frame, in which case they are assumed to be either (all-slices for diffusion
	 *                    weighting 1), followed by (all-slices for diffusion-weighting-2), ...; or (diffusion
	 *                    weighting 1 for slice 1), followed by (diffusion-weighting-1 for slice 2), .... See {@link
	 *                    #writeToImages} for further discussion.
	 * @param nDiffData   the number of diffusion weightings encoded in the set of images. This is only needed if there
	 *                    is a single multi-slice/frame image.
	 * @param interleaved For 4D images, true if the diffusion weightings are interleaved (slice 0 for diffusion
	 *                    weighting 0, slice 0 for diffusion weighting 1 ....                   slice 1 for diffusion
	 *                    weighting 0, slice 1 for diffusion weighting 1, ...).
	 */
	@SneakyThrows
	public GradientSpec(final ReadableImage[] images,
						Integer nDiffData,
						final boolean interleaved)
		throws InvalidArgumentException
	{
		int nSlices;
		// With several images and interleaved set, each image is one slice location whose slices
		// are the weightings. For example, 12 images of 30 slices give 30 weightings and 12
		// slices. Without interleaving, each image is one weighting.
		if (images.length > 1)
		{
			if (interleaved)
			{
				nDiffData = images[0].getTotalNSlices();
				nSlices = images.length;
			}
			else
			{
				nDiffData = images.length;
				nSlices = images[0].getTotalNSlices();
			}
		}
		else if (nDiffData == null)
		{
			throw new InvalidArgumentException("number of diffusion weightings must be specified");
		}
		else
		{
			// check that the number of frames is compatible with the number of diffusion weightings
			nSlices = images[0].getTotalNSlices() / nDiffData;
			// For example, 60 slices with nDiffData=6 gives 10 slices per weighting. With 7 the
			// result is 8, and 8*7=56 is not 60, so the call is rejected.
			if (nSlices * nDiffData != images[0].getTotalNSlices())
				throw new InvalidArgumentException("number of diffusion weightings (" +
					nDiffData + ") is not compatible with this input image");
		}

		// check that there is more than 1 diffusion weighting
		if (nDiffData <= 1)
			throw new InvalidArgumentException("there must be more than 1 diffusion weighting");

		// get the diffusion weighting info (b-values, gradient strengths, and gradient orientations)
		Float[] bValues = new Float[nDiffData];
		Vector3f[] gradStrengths = new Vector3f[nDiffData];
		this.bMatrices = new float[nDiffData][];

		// Header values are read only from the first slice position of each weighting.
		for (int i = 0; i < nDiffData; i++)
		{
			// work out where we index the b-value/gradient strength/orientation
			int nImage; // the index of the image in the array images
			int nSlice; // the index of the slice in the image
			int nFrame; // the index of the frame
			if (images.length > 1)
			{
				if (interleaved)
				{
					// set image number and slice number
					nImage = 0;
					nSlice = i;
					nFrame = 0;
				}
				else
				{
					// set image number and slice number
					nImage = i;
					nSlice = 0;
					nFrame = 0;
				}
			}
			else
			{
				// single image - are the diffusion weightings stacked as frames or as slices?
				nImage = 0;
				if (images[0].getNFrames() > 1)
				{
					// Weightings stacked as frames: slice numbering runs across frames, so
					// weighting i starts at slice nSlices*i in frame i. For example, nSlices=10
					// and i=3 gives slice 30 in frame 3.
					nSlice = nSlices * i;
					nFrame = i;
				}
				else
				{
					nFrame = 0; // the image must be a 2D image
					// In a 2D stack, interleaved weightings sit at consecutive slices from 0.
					// Otherwise each weighting takes a block of nSlices.
					if (interleaved)
						nSlice = i;
					else
						nSlice = nSlices * i;
				}
			}
			bValues[i] = images[nImage].getSliceDWbValue(nSlice);
			gradStrengths[i] = images[nImage].getSliceDWGradientVector(nSlice);
			bMatrices[i] = images[nImage].getSliceDWBMatrix(nSlice);

			// check slice info first, then frame
			if (bValues[i] == null)
				bValues[i] = images[nImage].getFrameDWbValue(nFrame);
			if (gradStrengths[i] == null)
				gradStrengths[i] = images[nImage].getFrameDWGradientVector(nFrame);
			if (bMatrices[i] == null)
				bMatrices[i] = images[nImage].getFrameDWBMatrix(nFrame);
		}

		// see if gradient vector and b-values are present, and work out the maximum b-value
		boolean allPresent = true;
		// The start value lies below any real b-value. Only entries with both a b-value and a
		// gradient can raise it.
		float bVal = -Float.MAX_VALUE;
		boolean allMatricesPresent = true;
		for (int i = 0; i < nDiffData; i++)
		{
			if (bValues[i] == null || gradStrengths[i] == null)
				allPresent = false;
			else if (bValues[i] > bVal)
				bVal = bValues[i];

			if (bMatrices[i] == null)
				allMatricesPresent = false;
		}

		// If any b-value or gradient is missing, or no b-value is positive, no gradient vectors
		// are produced at all.
		if (allPresent && bVal > 0)
		{
			// all gradient vectors and strengths were present in the headers, so calculate the gradVectors
			this.gradVectors = new float[nDiffData][];
			this.bValue = bVal;
			for (int i = 0; i < nDiffData; i++)
			{
				// A weighted measurement with a zero-length gradient has no direction and gets a
				// null vector. Entries with b=0 keep their vector scaled to zero.
				if (bValues[i] > 0 && gradStrengths[i].length() == 0) // we have no gradient orientation
					this.gradVectors[i] = null;
				else
				{
					// scale the gradient vector
					gradStrengths[i].scale((float) Math.sqrt(bValues[i] / this.bValue));
					this.gradVectors[i] = new float[]{
						gradStrengths[i].x,
						gradStrengths[i].y,
						gradStrengths[i].z
					};
				}
			}
		}
		else // not all gradient vectors and strengths were present in the headers
		{
			this.bValue = null;
			this.gradVectors = null;
		}

		// B-matrices are kept only if every weighting supplied one.
		if (!allMatricesPresent)
			this.bMatrices = null;

		// At least one of the two forms must survive, or the images cannot give a specification.
		if (gradVectors == null && bMatrices == null)
			throw new InvalidArgumentException("diffusion weightings not found");

	} // constructor (array of images)

	/**
	 * Write the gradient specification to an OutputStream.
	 *
	 * @param outStream the output stream to which the gradient vectors will be written.
	 */
	void writeTo(final OutputStream outStream)
		throws IOException
	{
		// open the document
		try
		{
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.newDocument();

			// write the creation as a comment
			document.appendChild(document.createComment(new ActionHistoryItem("GradSpec created by Viewer").toString()));

			// write the root tag
			Element rootElement = document.createElement(rootTag);
			document.appendChild(rootElement);

			// write the gradient vectors
			if (gradVectors != null)
			{
				Element gradVecsElement = document.createElement(gradVecsTag);
				rootElement.appendChild(gradVecsElement);

				// write the reference b-value, if any
				if (this.bValue != null)
				{
					Element bValueElement = document.createElement(bValueTag);
					bValueElement.setTextContent(this.bValue.toString());
					gradVecsElement.appendChild(bValueElement);
				}

				for (int i = 0; i < gradVectors.length; i++)
				{
					// write the gradient vector; a measurement with no direction (a null vector) is
					// written as a zero vector, as rotateFromPatient gives it
					final float[] gradVector = gradVectors[i] != null ? gradVectors[i] : new float[3];
					Element gradVecElement = document.createElement(gradVecTag);
					// Float.toString output parses back to the same float, so values round-trip
					// exactly.
					gradVecElement.setAttribute(gxTag, Float.toString(gradVector[0]));
					gradVecElement.setAttribute(gyTag, Float.toString(gradVector[1]));
					gradVecElement.setAttribute(gzTag, Float.toString(gradVector[2]));
					gradVecsElement.appendChild(gradVecElement);
				}
			}

			// write the b-matrices
			try
			{
				// getBMatrices derives the b-matrices from the vectors and caches them in this
				// object when they are missing, so writing a vectors-plus-b-value spec also writes
				// a bMatrices section and changes this object's state. If there is no b-value and
				// there are no stored matrices, it throws IOException, and the section is simply
				// left out.
				float[][] bMatrices = this.getBMatrices();
				if (bMatrices != null)
				{
					Element bMatricesElement = document.createElement(bMatricesTag);
					rootElement.appendChild(bMatricesElement);
					for (int i = 0; i < bMatrices.length; i++)
					{
						// the null matrix of a null vector is written as a zero matrix
						final float[] bMatrix = bMatrices[i] != null ? bMatrices[i] : new float[6];
						Element bMatrixElement = document.createElement(bMatrixTag);
						bMatrixElement.setAttribute(bxxTag, Float.toString(bMatrix[0]));
						bMatrixElement.setAttribute(bxyTag, Float.toString(bMatrix[1]));
						bMatrixElement.setAttribute(bxzTag, Float.toString(bMatrix[2]));
						bMatrixElement.setAttribute(byyTag, Float.toString(bMatrix[3]));
						bMatrixElement.setAttribute(byzTag, Float.toString(bMatrix[4]));
						bMatrixElement.setAttribute(bzzTag, Float.toString(bMatrix[5]));
						bMatricesElement.appendChild(bMatrixElement);
					}
				}
			}
			catch (IOException e)
			{
				// we must not have a b-value, so don't write the b-matrices
			}

			// write the document
			writeDocument(document, outStream);
		}
		catch (ParserConfigurationException e)
		{
			throw new InternalError(e.getMessage());
		}

	} // method writeTo


	/**
	 * Write out the document, with DTD header to an output stream.
	 *
	 * @param document  the XML document (DOM).
	 * @param outStream the output stream.
	 */
	private static void writeDocument(final Document document,
									  final OutputStream outStream)
		throws IOException
	{
		// write the DTD
		outStream.write(dtdHeader.getBytes(encoding));

		// The DTD header is written straight to the stream before the transformer output, so it
		// must stay in the same encoding.
		try
		{
			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(outStream);
			transformer.transform(source, result);
		}
		catch (TransformerException e)
		{
			throw new IOException(e);
		}
	} // writeDocument


	/**
	 * Write the gradient info contained in this object into an array of images, at the appropriate slices and frames.
	 * <p>
	 * The images must be compatible with the gradients, i.e. the gradient specification must have the same number of
	 * diffusion weightings as each image, or (if there is one gradient specification), the number of diffusion
	 * weightings must be an integral multiple of the number of slices in the multi-slice image.
	 *
	 * @param outImages   the array of images. This may be a single image, which will typically contain more than one
	 *                    slice and/or time frame. If there is one image, the diffusion weightings may be stacked as all
	 *                    the images for diffusionWeighting <I>i</I> followed by all the slices for diffusionWeighting
	 *                    <I>i</I> + 1, ..., or  as all the slices for slice 1 followed by all the diffusionWeightings
	 *                    for slice 1, followed by all the slices for slice 2 ...
	 * @param interleaved Only for 4D images. If set to true, the diffusion weighting for a slice will be <I>i</I>,
	 *                    <I>i</I> + 1, ..., <I>i</I> + nDiffusionWeightings. Otherwise the diffusion weighting for a
	 *                    slice will be <I>i</I> * nSlices, <I>i</I> * nSlices + 1, ..., (<I>i</I> + 1) * nSlices.
	 * @throws IOException if the number of gradient vectors is not compatible with the output image.
	 */
	void writeToImages(final WritableImage[] outImages,
					   final boolean interleaved)
		throws IOException
	{
		// The measurement count (gradient vectors or b-matrices) gives the number of weightings.
		int nSlices;  // number of slices, calculated below

		// get the number of gradient vectors
		final int nGradVectors = getNumMeasurements();

		if (outImages.length > 1)
		{
			if (interleaved)
				nSlices = outImages.length;
			else
				nSlices = outImages[0].getTotalNSlices();
		}
		else
		{
			// For example, 60 slices with 6 vectors gives 10 slices per weighting. With 7 vectors
			// it throws.
			nSlices = outImages[0].getTotalNSlices() / nGradVectors;

			// double-check that the number of gradVectors is compatible with the number of slices
			if (nSlices * nGradVectors != outImages[0].getTotalNSlices())
				throw new IOException("number of gradient vectors (" +
					nGradVectors + ") is not compatible with the output image");
		}

		for (int vectorIndex = 0; vectorIndex < nGradVectors; vectorIndex++)
		{
			if (outImages.length > 1)
			{

				// loop over each diffusion weighting, or each slice
				if (interleaved)
				{
					// loop over each image; this repeats over each image for each diffusion weighting <I>i</I>
					for (int i = 0; i < outImages.length; i++)
					{
						// Interleaved: every image receives vector vectorIndex at slice
						// vectorIndex.
						writeGradientToImage(outImages, vectorIndex, i, vectorIndex);
					} // for (i=...)
				}
				else // each diff-weighting covers all slices
				{
					// loop over each slice; this repeats over each slice for each diffusion weighting
					for (int slice = 0; slice < nSlices; slice++)
					{
						// Non-interleaved: image vectorIndex receives the same vector on all of
						// its slices.
						writeGradientToImage(outImages, vectorIndex, vectorIndex, slice);
					} // for (slice=...)
				}
			} // if multi-image
			else // single image with multiple frames or slices
			{
				// single image - are the diffusion weightings stacked as frames or slices?
				for (int slice = 0; slice < nSlices; slice++)
				{
					// With 10 slices and 6 vectors, vector 2 at slice 3 goes to slice 23 when
					// stacked in blocks, or to slice 3*6+2=20 when interleaved.
					if (outImages[0].getNFrames() > 1)
						writeGradientToImage(outImages, vectorIndex, 0, vectorIndex * nSlices + slice);
					else if (interleaved)
						writeGradientToImage(outImages, vectorIndex, 0, slice * nGradVectors + vectorIndex);
					else
						writeGradientToImage(outImages, vectorIndex, 0, vectorIndex * nSlices + slice);
				} // for (slice=...)
			} // single image

		} // for (vectorIndex=...)

	} // writeToImages


	/**
	 * Write the gradient and corresponding b-matrix to a single slice of a given output image.
	 *
	 * @param images      An array of output images.
	 * @param vectorIndex The index of the gradient vector and corresponding b-matrix.
	 * @param imageIndex  The index of the image in images.
	 * @param slice       The index of the slice.
	 */
	private void writeGradientToImage(final WritableImage[] images,
									  final int vectorIndex,
									  final int imageIndex,
									  final int slice)
			throws IOException
	{
		if (gradVectors != null && gradVectors[vectorIndex] != null)
		{
			Vector3f gradStrength = new Vector3f(gradVectors[vectorIndex][0],
				gradVectors[vectorIndex][1],
				gradVectors[vectorIndex][2]);

			// The header holds the gradient direction as a unit vector, and the b-value stays in its
			// own header entry, as the images constructor reads them back. Zero vectors are written
			// as they are. B-matrices are written unscaled.
			if (bValue != null && gradStrength.length() > 0)
				gradStrength.normalize();

			images[imageIndex].setSliceDWGradientVector(gradStrength, slice);
		}

		// Null vectors or matrices leave that slice's header untouched.
		if (bMatrices != null && bMatrices[vectorIndex] != null)
			images[imageIndex].setSliceDWBMatrix(bMatrices[vectorIndex], slice);

	} // writeGradientToImage


	/**
	 * Get the number of measurements in this set of DW measurements (i.e. the number of gradient vectors or b-matrices).
	 */
	public int getNumMeasurements()
	{
		// At least one of the two arrays must be non-null. The vector count wins when both exist;
		// the constructors keep the two counts equal.
		if (this.gradVectors != null)
			return this.gradVectors.length;
		else
			return this.bMatrices.length;
	} // method getNumMeasurements


	/**
	 * Get the reference b-value for the gradient vectors (or null if b-matrices are stored).
	 *
	 * @return the b-value, where the actual b-value or a vector with a given index is given by bValue * ||g<index>||
	 *         (i.e. the bValue/gMax ratio) if g<sub><i>index</i></sub> is a unit vector.
	 */
	public Float getBValue()
	{
		return this.bValue;

	} // getBValue method


	/**
	 * Get the set of gradient vectors (or null if b-matrices are stored).
	 *
	 * @return the gradient vectors, which may have a corresponding b-matrix.
	 */
	public float[][] getGradVectors()
	{
		return this.gradVectors;
	} // getGradVectors method


	/**
	 * Get the set of b-matrices, if available.
	 * <p>
	 * The b-matrices are calculated from the gradient vectors, if present, but then this.bValue must be set.
	 *
	 * @return the b-matrices.
	 * @throws IOException if b-matrices are not available, and (a) no gradient vectors are stored, or (b) this.bValue
	 *                     is not set.
	 */
	public float[][] getBMatrices()
		throws IOException
	{
		// The b-matrices are computed once and then kept in the field. Later calls return the same
		// array, and applyMotionTransforms changes that array in place.
		if (this.bMatrices == null)
		{
			if (this.gradVectors == null)
				throw new IOException("neither gradient-vectors nor b-matrices are specified");

			if (this.bValue == null)
				throw new IOException("b-value must be specified to obtain b-matrices from gradient vectors");

			// calculate the b-matrices from the gradient vectors and the b-value (g * g' * b)
			this.bMatrices = new float[gradVectors.length][6];
			int matrixIndex = 0;
			for (float[] gradVector : gradVectors)
			{
				if (gradVector != null)
				{
					float gx = gradVector[0];
					float gy = gradVector[1];
					float gz = gradVector[2];

					bMatrices[matrixIndex][0] = gx * gx * this.bValue;
					bMatrices[matrixIndex][1] = gx * gy * this.bValue;
					bMatrices[matrixIndex][2] = gx * gz * this.bValue;
					bMatrices[matrixIndex][3] = gy * gy * this.bValue;
					bMatrices[matrixIndex][4] = gy * gz * this.bValue;
					bMatrices[matrixIndex][5] = gz * gz * this.bValue;
				}
				else
					this.bMatrices[matrixIndex] = null;

				matrixIndex++;
			}
		}

		return this.bMatrices;

	} // getBMatrices method


	/**
	 * Apply the motion transforms to the gradient vectors and/or b-matrices.
	 * <p>
	 * Typically, these are the motion transforms estimated from a motion correction to the diffusion-weighted images
	 * for which this gradient specification was generated.
	 *
	 * @param transforms the motion transforms. There must be one per gradient vector.
	 */
	@SneakyThrows
	void applyMotionTransforms(final Transform3D[] transforms)
	{
		// Each array that is present must have one transform per entry.
		if (this.gradVectors != null && transforms.length != this.gradVectors.length)
		{
			throw new InvalidArgumentException("number of motion transforms (" + transforms.length +
				") does not match the number of gradient vectors (" + this.gradVectors.length + ")");
		}
		if (this.bMatrices != null && transforms.length != this.bMatrices.length)
		{
			throw new InvalidArgumentException("number of motion transforms (" + transforms.length +
				") does not match the number of b-matrices (" + this.bMatrices.length + ")");
		}

		for (int index = 0; index < transforms.length; index++)
		{
			// The transform is copied so the caller's transforms are not altered by removing
			// translation and scale.
			Transform3D t = new Transform3D(transforms[index]);

			// we only want to apply rotations - there should not be any scaling or translation
			t.setTranslation(new Vector3f(0.0f, 0.0f, 0.0f));
			t.setScale(1.0);

			// apply the transforms to the gradient vectors
			if (gradVectors != null && gradVectors[index] != null)
			{
				// Rotation happens in place. If b-matrices were cached earlier they are rotated
				// separately; otherwise they are later derived from the rotated vectors.
				Vector3f gVec = new Vector3f(gradVectors[index][0],
					gradVectors[index][1],
					gradVectors[index][2]);
				t.transform(gVec);
				gradVectors[index][0] = gVec.x;
				gradVectors[index][1] = gVec.y;
				gradVectors[index][2] = gVec.z;
			}

			// apply transforms to the b-matrices:
			if (bMatrices != null && bMatrices[index] != null)
			{
				// The symmetric 3x3 matrix is rebuilt from the six stored elements, one row at a
				// time.
				Vector3f xRow = new Vector3f(bMatrices[index][0],
					bMatrices[index][1],
					bMatrices[index][2]);
				Vector3f yRow = new Vector3f(bMatrices[index][1],
					bMatrices[index][3],
					bMatrices[index][4]);
				Vector3f zRow = new Vector3f(bMatrices[index][2],
					bMatrices[index][4],
					bMatrices[index][5]);
				t.transform(xRow);
				t.transform(yRow);
				t.transform(zRow);
				// transpose R * B and rotate again, giving R * B * R'
				Vector3f xCol = new Vector3f(xRow.x, yRow.x, zRow.x);
				Vector3f yCol = new Vector3f(xRow.y, yRow.y, zRow.y);
				Vector3f zCol = new Vector3f(xRow.z, yRow.z, zRow.z);
				t.transform(xCol);
				t.transform(yCol);
				t.transform(zCol);
				xRow.set(xCol);
				yRow.set(yCol);
				zRow.set(zCol);
				// Only the upper-triangle elements are stored back.
				bMatrices[index][0] = xRow.x;
				bMatrices[index][1] = xRow.y;
				bMatrices[index][2] = xRow.z;
				bMatrices[index][3] = yRow.y;
				bMatrices[index][4] = yRow.z;
				bMatrices[index][5] = zRow.z;
			}
		}

	} // applyMotionTransforms method


	/**
	 * Convert the gradient specification from the patient frame to the raw (i.e. stored) frame.
	 *
	 * @param image an image which may have associated orientation info in its header, which may or may not have been
	 *              rotated at read-in to convert to preferred orientation.
	 * @return a new gradient specification, in the raw frame, which is of the same type (gradient vectors or
	 *         b-matrices) as the original specification. If the original gradient specification contains b-matrices,
	 *         the new specification will have the same b-matrices. If it only has gradient vectors, the new
	 *         specification will only have gradient vectors.
	 */
	@SneakyThrows
	public GradientSpec rotateFromPatient(final ReadableImage image)
	{
		// get the image orientation (patient) matrix
		Vector3f[] iop = image.getImageOrientationPatient();
		if (iop == null)
			throw new InvalidArgumentException("couldn't determine orientation and therefore couldn't convert from patient coordinates");
		// The orientation vectors are normalised in place on the array the image returned.
		iop[0].normalize();
		iop[1].normalize();

		// work out the orientation of the 3rd axis by a cross product, unless it is supplied
		Vector3f iopz = new Vector3f();
		// If the image gives only two axes, the third is their cross product. Parallel axes give a
		// zero vector and a matrix that cannot be inverted, which is reported as
		// InvalidArgumentException.
		if (iop.length < 3)
			iopz.cross(iop[0], iop[1]);
		else
			iopz.set(iop[2]);
		iopz.normalize();

		// Each row of orient is one image axis in patient coordinates.
		float[][] orient = new float[3][3]; // orientation matrix which will be use to rotate b-matrices
		float[][] iorient = new float[3][3]; // inverse, used to check that orient is invertible
		orient[0][0] = iorient[0][0] = iop[0].x;
		orient[0][1] = iorient[0][1] = iop[0].y;
		orient[0][2] = iorient[0][2] = iop[0].z;
		orient[1][0] = iorient[1][0] = iop[1].x;
		orient[1][1] = iorient[1][1] = iop[1].y;
		orient[1][2] = iorient[1][2] = iop[1].z;
		orient[2][0] = iorient[2][0] = iopz.x;
		orient[2][1] = iorient[2][1] = iopz.y;
		orient[2][2] = iorient[2][2] = iopz.z;
		// check that the orientation matrix can be inverted
		try
		{
			// iorient is passed to invert and is inverted in place.
			MatrixUtils.invert(iorient);
		}
		catch (NotFittedException e)
		{
			throw new InvalidArgumentException("couldn't rotate gradient vectors: " + e.getMessage());
		}
		float[][] trorient = MatrixUtils.transpose(orient); // we need the transpose for the b-matrices

		// create a the gradient specification to be returned
		int nMeasurements = getNumMeasurements();
		float[][] gradVecs = null;
		if (this.gradVectors != null)
			gradVecs = new float[nMeasurements][3];
		float[][] bMats = null;
		if (this.bMatrices != null)
			bMats = new float[nMeasurements][6];

		// Each output array exists only where the input had that form. The b-value carries over
		// unchanged into the new spec.
		for (int i = 0; i < nMeasurements; i++)
		{
			// rotate gradient vectors
			if (this.gradVectors != null && this.gradVectors[i] != null)
				gradVecs[i] = MatrixUtils.multiply(orient, this.gradVectors[i]);

			// rotate b-matrices
			if (this.bMatrices != null)
			{
				// The b-matrix is rotated as orient * B * orient', and the upper triangle is taken
				// from the result.
				final float[][] rot
					= MatrixUtils.multiply(
					orient,
					MatrixUtils.multiply(
						new float[][]{
							{bMatrices[i][0], bMatrices[i][1], bMatrices[i][2]},
							{bMatrices[i][1], bMatrices[i][3], bMatrices[i][4]},
							{bMatrices[i][2], bMatrices[i][4], bMatrices[i][5]}},
						trorient));
				bMats[i][0] = rot[0][0]; // bxx
				bMats[i][1] = rot[0][1]; // bxy
				bMats[i][2] = rot[0][2]; // bxz
				bMats[i][3] = rot[1][1]; // byy
				bMats[i][4] = rot[1][2]; // byz
				bMats[i][5] = rot[2][2]; // bzz
			}
		} // for each measurement

		// construct and return the new gradient specification
		return new GradientSpec(gradVecs, bMats, bValue);

	} // rotateFromPatient


	/**
	 * Return a String description.
	 */
	@Override
	public String toString()
	{
		StringBuilder sp = new StringBuilder("GradSpec with ");
		if (this.gradVectors != null)
			sp.append(Integer.toString(this.gradVectors.length) + " g-vecs ");
		else
			sp.append(" no g-vecs");
		if (this.bMatrices != null)
			sp.append(Integer.toString(this.bMatrices.length) + " b-matrices");
		else
			sp.append(" no b-matrices");
		return sp.toString();

	} // toString method


	/*
	 * Test data
	 */
	private static final Float referenceBValue = 1000.0f;

	// seven zero vectors followed by 64 gradient directions:
	private static final float[][] testGradVectors = {
		{0.000f, 0.000f, 0.000f},
		{0.000f, 0.000f, 0.000f},
		{0.000f, 0.000f, 0.000f},
		{0.000f, 0.000f, 0.000f},
		{0.000f, 0.000f, 0.000f},
		{0.000f, 0.000f, 0.000f},
		{0.000f, 0.000f, 0.000f},
		{+1.000f, +0.000f, +0.000f},
		{+0.002f, -0.99058f, -0.13697f},
		{-0.026f, -0.74698f, +0.66394f},
		{+0.591f, +0.72426f, +0.35454f},
		{-0.236f, +0.40702f, +0.88206f},
		{-0.893f, +0.20615f, +0.40001f},
		{+0.796f, -0.20873f, +0.56776f},
		{+0.234f, -0.96013f, +0.15394f},
		{+0.936f, -0.18306f, +0.30177f},
		{+0.506f, +0.86101f, -0.05761f},
		{+0.346f, +0.89408f, -0.28220f},
		{+0.457f, +0.71093f, -0.53466f},
		{-0.487f, +0.27822f, +0.82791f},
		{-0.618f, -0.72240f, +0.31098f},
		{-0.577f, +0.21495f, -0.78798f},
		{-0.827f, +0.48692f, +0.28235f},
		{+0.894f, +0.10085f, -0.43731f},
		{+0.290f, +0.64397f, -0.70746f},
		{+0.116f, +0.98748f, -0.11079f},
		{-0.800f, -0.33839f, -0.49501f},
		{+0.514f, -0.85592f, +0.05731f},
		{-0.789f, -0.06993f, -0.61134f},
		{+0.949f, +0.20190f, +0.24092f},
		{+0.233f, -0.85465f, +0.46432f},
		{-0.021f, +0.32073f, -0.94699f},
		{+0.217f, +0.91973f, +0.32807f},
		{+0.774f, +0.57228f, +0.27094f},
		{-0.161f, -0.47879f, +0.86356f},
		{-0.147f, -0.63289f, -0.75985f},
		{+0.888f, -0.43950f, +0.13407f},
		{-0.562f, -0.12106f, -0.81829f},
		{-0.381f, -0.26684f, +0.88580f},
		{-0.306f, +0.32464f, -0.89497f},
		{-0.332f, +0.00085f, +0.94300f},
		{-0.963f, +0.25648f, +0.07988f},
		{-0.959f, -0.22950f, +0.16310f},
		{+0.453f, +0.87131f, +0.18912f},
		{-0.773f, -0.63413f, +0.00115f},
		{+0.709f, -0.48291f, +0.51370f},
		{-0.693f, -0.12253f, +0.71092f},
		{+0.682f, -0.45471f, -0.57369f},
		{-0.142f, +0.62585f, +0.76695f},
		{-0.740f, -0.45954f, +0.49068f},
		{-0.103f, -0.89096f, +0.44213f},
		{+0.584f, +0.51491f, +0.62744f},
		{-0.088f, +0.20337f, +0.97504f},
		{-0.552f, +0.74906f, +0.36504f},
		{+0.838f, +0.49423f, -0.23048f},
		{+0.363f, +0.45381f, +0.81383f},
		{-0.184f, -0.26490f, -0.94620f},
		{-0.721f, +0.68524f, +0.10383f},
		{+0.433f, -0.59490f, -0.67686f},
		{+0.502f, -0.75486f, +0.42158f},
		{-0.171f, +0.61980f, -0.76633f},
		{+0.463f, -0.52571f, +0.71372f},
		{+0.385f, +0.74056f, +0.55062f},
		{-0.713f, +0.15482f, +0.68365f},
		{+0.260f, -0.82365f, -0.50457f},
		{+0.001f, +0.06028f, -0.99815f},
		{+0.037f, +0.83460f, +0.54949f},
		{+0.570f, +0.40465f, -0.71431f},
		{-0.282f, -0.01379f, -0.95893f},
		{+0.721f, -0.64774f, +0.24559f},
		{+0.267f, -0.93931f, -0.21569f}
	};


	/**
	 * Test this class.
	 *
	 * @param args Ignored.
	 */
	public static void main(String[] args)
	{
		try
		{
			System.out.println("Testing " + GradientSpec.class.getSimpleName());

			// print out the DTD (just for information)
			System.out.println(GradientSpec.class.getSimpleName() + ": DTD is:");
			System.out.println(dtdHeader);

			// create a set of gradient vectors with a reference b-value
			GradientSpec writeSpec = new GradientSpec(testGradVectors, null, referenceBValue);

			System.out.println("Testing generating GradientSpec from grad. vectors only.");

			// write the gradient spec to a byte array
			System.out.println("Testing writing " + GradientSpec.class.getSimpleName() + ".");

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// writeTo derives b-matrices here from the vectors and b-value 1000, so this file
			// holds both sections.
			writeSpec.writeTo(os);

			// read the gradient spec back in from the byte array
			System.out.println("Testing reading " + GradientSpec.class.getSimpleName() + " from XML.");

			ByteArrayInputStream in = new ByteArrayInputStream(os.toByteArray());
			GradientSpec readSpec = new GradientSpec(in);

			// try creating a b-matrices-only gradient specification
			System.out.println("Testing generating GradientSpec from b-matrices only.");
			// These matrices come from the 71 test vectors, and the seven zero vectors give
			// all-zero matrices. With no b-value, only the bMatrices section is written.
			writeSpec = new GradientSpec(null, writeSpec.getBMatrices(), null);

			// write the gradient spec to a byte array
			os.reset();
			System.out.println("Testing writing " + GradientSpec.class.getSimpleName() + ".");
			writeSpec.writeTo(os);

			// read it back in again
			System.out.println("Testing reading " + GradientSpec.class.getSimpleName() + " from XML.");

			in = new ByteArrayInputStream(os.toByteArray());
			readSpec = new GradientSpec(in);

			// now try creating a gradient spec with the gradient vectors and b-matrices
			os.reset();
			System.out.println("Testing generating GradientSpec from grad, vectors and b-matrices.");
			// getBMatrices returns the stored matrices, so both sections hold 71 entries and the
			// constructor's count check passes.
			writeSpec = new GradientSpec(testGradVectors, writeSpec.getBMatrices(), referenceBValue);

			// write it
			writeSpec.writeTo(os);

			// read it back
			System.out.println("Testing reading " + GradientSpec.class.getSimpleName() + " from XML.");
			in = new ByteArrayInputStream(os.toByteArray());
			readSpec = new GradientSpec(in);
			os.reset();

			System.out.println("Number of grad vectors=" + readSpec.getGradVectors().length);
			System.out.println("Number of b-matrices=" + readSpec.getBMatrices().length);

			// The round-tripped file must still pair each vector with one matrix.
			if (readSpec.getGradVectors().length != readSpec.getBMatrices().length)
				throw new Exception("mismatch between grad vectors and b-matrices");

		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.err.println(GradientSpec.class.getSimpleName() + ": *** FAILED ***");
			// A distinct exit status marks a failed self-test for the caller.
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		} // try...

		System.err.println(GradientSpec.class.getSimpleName() + ": *** PASSED ***");
		return;

	} // method main


} // class GradientSpec
