package com.velsavia.apps.cord;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.math.CardinalSplineFunction;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.ActionHistoryItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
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

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The contents of a parsed transforms file.
 */

class TransformsFile {
    private static final String ENCODING = "ISO-8859-1";
    private static final String TRANSFORMS_TAG = "CordFUTransforms";
    private static final String ROIS_T0_TAG = "ROIsT0";
    private static final String ROIS_T1_TAG = "ROIsT1";
    private static final String AFFINE_TAG = "AffineTransform";
    private static final String TRANSLATE_X_TAG = "TranslateX";
    private static final String TRANSLATE_Y_TAG = "TranslateY";
    private static final String ROTATE_Z_TAG = "RotateZ";

    /**
     * Written by hand ahead of the transformer output, because the transformer is set to omit its
     * own declaration and cannot emit this internal DTD. The DTD requires the two ROI sets and the
     * affine transform in that order, and allows the three adjustment functions only together and
     * after them.
     */
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"" + ENCODING + "\"" + " standalone=\"yes\"?>" + com.velsavia.platform.Platform.LINE_SEPARATOR +
            "<!DOCTYPE CordFUTransforms [" + com.velsavia.platform.Platform.LINE_SEPARATOR +
            "<!ELEMENT CordFUTransforms (ROIsT0, ROIsT1, AffineTransform, (TranslateX, TranslateY, RotateZ)?)>" + com.velsavia.platform.Platform.LINE_SEPARATOR +
            ROI.getXMLDeclaration(ROIS_T0_TAG) +
            ROI.getXMLDeclaration(ROIS_T1_TAG) +
            AffineTransform3D.getXMLDeclaration(AFFINE_TAG) +
            CardinalSplineFunction.buildDtd(TRANSLATE_X_TAG) +
            CardinalSplineFunction.buildDtd(TRANSLATE_Y_TAG) +
            CardinalSplineFunction.buildDtd(ROTATE_Z_TAG) +
            "]>" +
            com.velsavia.platform.Platform.LINE_SEPARATOR;

    private ROI[][] rois;
    private AffineTransform3D affineTransform;
    private CardinalSplineFunction translateX = null;
    private CardinalSplineFunction translateY = null;
    private CardinalSplineFunction rotateZ = null;

    // static attributes
    private static final Transformer transformer;
    /**
     * These are created once and shared by every instance. All saves use the same Transformer, and
     * each parse or save takes a new DocumentBuilder from this factory.
     */
    private static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

    static {
        try {
            transformer = TransformerFactory.newInstance ().newTransformer ();
            // The declaration comes from XML_HEADER, so letting the transformer add one would put
            // two declarations in the file.
            transformer.setOutputProperty (OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty (OutputKeys.ENCODING, ENCODING);
            transformer.setOutputProperty (OutputKeys.INDENT, "yes");
            // set the documentBuilderFactory so that there are no namespaces.
            documentBuilderFactory.setNamespaceAware(false);
            // the internal DTD is still read, but no external entities are resolved
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (TransformerConfigurationException e) {
            // A configuration failure makes class initialization fail, so TransformsFile cannot be
            // used at all afterwards.
            throw new InternalError(e.getMessage());
        } catch (ParserConfigurationException e) {
            throw new InternalError(e.getMessage());
        }
    }

    // constructors

    /**
     * Default constructor.
     */
    TransformsFile() {
        // Index 0 holds the first time-point and index 1 the second. Both are null until set.
        this.rois = new ROI[2][];
    }

    /**
     * Convenience constructor which parses an XML file.
     *
     * @param file the file to parse.
     *
     * @throws IOException                  if there is a problem reading the xml data.
     * @throws ParseException               if there is a problem parsing the xml data.
     * @throws ParserConfigurationException if there is a problem parsing the xml data.
     * @throws SAXException                 if there is a problem parsing the xml data.
     */
    TransformsFile(final File file)
            throws IOException, ParseException, ParserConfigurationException, SAXException {
        this.rois = new ROI[2][];

        try (FileInputStream is = new FileInputStream(file)) {

            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(is);
            // getElementsByTagName searches all descendants, so a matching tag nested anywhere
            // below also counts. A duplicate therefore makes this check fail instead of one copy
            // being picked.
            NodeList xformsNodes = document.getElementsByTagName(TRANSFORMS_TAG);
            // Exactly one root set of transforms is accepted. Zero or several are rejected as an
            // IOException, not as a parse error.
            if (xformsNodes.getLength() != 1) {
                throw new IOException("transforms file must contain 1 set of transforms");
            }

            Element xformsElement = (Element) xformsNodes.item(0);

            NodeList roisT0Nodes = xformsElement.getElementsByTagName(ROIS_T0_TAG);
            if (roisT0Nodes.getLength() != 1) {
                throw new IOException("transforms file must contain 1 set of ROIs for first time-point");
            }

            Element roisT0Element = (Element) roisT0Nodes.item(0);

            NodeList roisT1Nodes = xformsElement.getElementsByTagName(ROIS_T1_TAG);
            if (roisT1Nodes.getLength() != 1) {
                throw new IOException("transforms file must contain 1 set of ROIs for second time-point");
            }

            Element roisT1Element = (Element) roisT1Nodes.item(0);

            this.rois[0] = ROI.getROIs(roisT0Element);
            this.rois[1] = ROI.getROIs(roisT1Element);
            // it's an error to not have an affine transform
            NodeList affineNodes = xformsElement.getElementsByTagName(AFFINE_TAG);
            if (affineNodes.getLength() != 1) {
                throw new IOException("transforms file must contain 1 affine transform");
            }

            Element affineElement = (Element) affineNodes.item(0);

            // A missing affine transform is an error, unlike the adjustment functions below.
            this.affineTransform = new AffineTransform3D(affineElement);

            // try and parse the TranslateX element
            NodeList translateXNodes = xformsElement.getElementsByTagName(TRANSLATE_X_TAG);
            // The adjustments are optional. If there are none, or more than one, the field keeps
            // its null default with no error, and each of the three is read independently.
            if (translateXNodes.getLength() == 1) {
                this.translateX = CardinalSplineFunction.fromElement((Element) translateXNodes.item(0));
            }
            // try and parse the TranslateY element
            NodeList translateYNodes = xformsElement.getElementsByTagName(TRANSLATE_Y_TAG);
            if (translateYNodes.getLength() == 1) {
                this.translateY = CardinalSplineFunction.fromElement((Element) translateYNodes.item(0));
            }
            // try and parse the RotateZ element
            NodeList rotateZNodes = xformsElement.getElementsByTagName(ROTATE_Z_TAG);
            if (rotateZNodes.getLength() == 1) {
                this.rotateZ = CardinalSplineFunction.fromElement((Element) rotateZNodes.item(0));
            }
        }
    } // constructor

    /**
     * Sets the ROIs.
     *
     * @param timepoint 0 or 1
     * @param rois      the ROIs for this time-point
     */
    void setRois(final int timepoint, final ROI[] rois) {
        // A timepoint other than 0 or 1 throws ArrayIndexOutOfBoundsException.
        this.rois[timepoint] = rois;
    }

    /**
     * Gets the ROIs.
     *
     * @param timepoint 0 or 1
     * @return the time-point's ROIs.
     */
    ROI[] getRois(final int timepoint) {
        return this.rois[timepoint];
    }

    /**
     * Sets the affine transform.
     *
     * @param affineTransform the affine transform.
     */
    void setAffineTransform(final AffineTransform3D affineTransform) {
        this.affineTransform = affineTransform;
    }

    /**
     * Gets the affine transform.
     *
     * @return affineTransform.
     */
    AffineTransform3D getAffineTransform() {
        return this.affineTransform;
    }

    /**
     * Sets the set of adjustments.
     *
     * @param translateX TranslateX, or null if none.
     * @param translateY TranslateY, or null if none.
     * @param rotateZ    RotateZ, or null if none.
     */
    void setAdjustments(final CardinalSplineFunction translateX,
                        final CardinalSplineFunction translateY,
                        final CardinalSplineFunction rotateZ) {
        this.translateX = translateX;
        this.translateY = translateY;
        this.rotateZ = rotateZ;
    }

    /**
     * Gets the translateX transform function.
     *
     * @return the translateX function.
     */
    CardinalSplineFunction getTranslateX() {
        return this.translateX;
    }

    /**
     * Gets the TranslateY transform function.
     *
     * @return the TranslateY function.
     */
    CardinalSplineFunction getTranslateY() {
        return this.translateY;
    }

    /**
     * Gets the RotateZ transform function.
     *
     * @return the RotateZ function.
     */
    CardinalSplineFunction getRotateZ() {
        return this.rotateZ;
    }

    /**
     * Save the transform file to disk.
     *
     * @param file the File to create.
     */
    public void save(final File file) throws IOException {
        // try writing a file
        try (OutputStream os = new FileOutputStream(file)) {

            // A new builder per save, because the factory is shared but the builders it makes are
            // not reused.
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument(); // create an XML Document instance
            // Appended before the root element, so the comment follows the hand-written header and
            // precedes the root in the output.
            Comment comment = document.createComment(new ActionHistoryItem("CordFUTransforms created by Sam").toString() + com.velsavia.platform.Platform.LINE_SEPARATOR);
            document.appendChild(comment);
            Element rootElement = document.createElement(TRANSFORMS_TAG);
            document.appendChild(rootElement);
            rootElement.appendChild(ROI.createXMLElement(document, ROIS_T0_TAG, this.rois[0]));
            rootElement.appendChild(ROI.createXMLElement(document, ROIS_T1_TAG, this.rois[1]));
            // The default constructor leaves affineTransform null, so setAffineTransform must be
            // called before saving or this line throws NullPointerException.
            rootElement.appendChild(this.affineTransform.createXMLElement(document, AFFINE_TAG));
            if (this.translateX != null)
                rootElement.appendChild(this.translateX.toElement(document, TRANSLATE_X_TAG));
            if (this.translateY != null)
                rootElement.appendChild(this.translateY.toElement(document, TRANSLATE_Y_TAG));
            if (this.rotateZ != null)
                rootElement.appendChild(this.rotateZ.toElement(document, ROTATE_Z_TAG));
            writeXml(document, os);
        } catch (ParserConfigurationException e) {
            // should never occur
            throw new InternalError(e.getMessage());
        } finally {
            // This runs even when writing failed part way, so a partly written file still gets the
            // default permissions. Any failure here is ignored, including file systems without
            // POSIX permissions, where Files.setPosixFilePermissions throws
            // UnsupportedOperationException.
            if (file.exists()) {
                try {
                    Files.setPosixFilePermissions(file.toPath(), com.velsavia.platform.Platform.DEFAULT_FILE_PERMISSIONS);

                } catch (Exception ignored) {
                }
            }
        }
    }


    private static void writeXml(Document doc, OutputStream output)
            throws IOException {

        // The header must be encoded with the same charset the transformer is set to use, so that
        // the whole file matches the encoding it declares.
        byte[] xmlHeaderBytes = TransformsFile.XML_HEADER.getBytes(TransformsFile.ENCODING);
        output.write(xmlHeaderBytes);
        try {
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(output);
            TransformsFile.transformer.transform(source, result);
        } catch (TransformerException e) {
            // Wrapped so callers of save only need to handle IOException.
            throw new IOException(e);
        }
    }

}
