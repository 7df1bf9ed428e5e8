/*
 * Converts lists of fibre tracts to and from two formats: an XML document whose internal DTD is
 * built from the element and attribute name constants, and a plain-text statistics listing.
 * writeTracts prints DTD and then writes elements using those same constants, so renaming a
 * constant changes the grammar and the output together. readTracts parses such XML with a SAX
 * parser and a TractsXmlHandler, which collects the tracts that are returned. writeTractStatistics
 * prints, for each tract, a header block and one row per tract point, and ends each tract with an
 * ampersand line. runSelfTest reads the embedded SAMPLE_XML, writes the result back out as XML and
 * as statistics, and can repeat the read and write for a file named on the command line. The class
 * keeps no mutable state; its static fields are set once, in textual order, when the class is
 * initialized.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.CancelledException;
import com.velsavia.util.LocaleIndependentFormats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.jogamp.vecmath.Point3f;
import org.xml.sax.SAXException;

/**
 * Provides methods for reading and writing fibre tracts to and from files.
 * <p>
 */
abstract class FibreTractIo
{
  /**
   * Text encoding.
   */
  private static final String ENCODING = "ISO-8859-1";
  /**
   * Root (Tract list) element name.
   */
  private static final String ROOT_ELEMENT = "FibreTracts";
  /**
   * tract element name.
   */
  private static final String TRACT_ELEMENT = "Tract";
  /**
   * tract point element name.
   */
  private static final String TRACT_PT_ELEMENT = "TractPt";
  /**
   * position element name.
   */
  private static final String POSITION_ELEMENT = "Position";
  /**
   * Diffusion tensor element name.
   */
  private static final String DT_ELEMENT = "DT";
  /**
   * Tract Tract_Length attribute name.
   */
  private static final String TRACT_LENGTH_ATTR = "Tract_Length";
  /**
   * Tract Mean_Trace attribute name.
   */
  private static final String MEAN_TRACE_ATTR = "Mean_Trace";
  /**
   * Tract Mean_FA attribute name.
   */
  private static final String MEAN_FA_ATTR = "Mean_FA";
  /**
   * Tract Mean_RA attribute name.
   */
  private static final String MEAN_RA_ATTR = "Mean_RA";
  /**
   * Tract Mean_Dax attribute name.
   */
  private static final String MEAN_DAX_ATTR = "Mean_Dax";
  /**
   * Tract Mean_Drad attribute name.
   */
  private static final String MEAN_DRAD_ATTR = "Mean_Drad";
  /**
   * X coordinate attribute name.
   */
  private static final String X_ATTR = "x";
  /**
   * Y coordinate attribute name.
   */
  private static final String Y_ATTR = "y";
  /**
   * Z coordinate attribute name.
   */
  private static final String Z_ATTR = "z";
  /**
   * Dxx attribute name.
   */
  private static final String DXX_ATTR = "Dxx";
  /**
   * Dxy attribute name.
   */
  private static final String DXY_ATTR = "Dxy";
  /**
   * Dxz attribute name.
   */
  private static final String DXZ_ATTR = "Dxz";
  /**
   * Dyy attribute name.
   */
  private static final String DYY_ATTR = "Dyy";
  /**
   * Dyz attribute name.
   */
  private static final String DYZ_ATTR = "Dyz";
  /**
   * Dzz attribute name.
   */
  private static final String DZZ_ATTR = "Dzz";

  /**
   * Tract point Tr (Trace) attribute name.
   */
  private static final String TR_ATTR = "Tr";
  /**
   * Tract point FA attribute name.
   */
  private static final String FA_ATTR = "FA";
  /**
   * Tract point RA attribute name.
   */
  private static final String RA_ATTR = "RA";
  /**
   * Tract point Dax attribute name.
   */
  private static final String DAX_ATTR = "Dax";
  /**
   * Tract point Drad attribute name.
   */
  private static final String DRAD_ATTR = "Drad";
  /**
   * DTD for XML input, immplemented as a String-ised file.
   */
  private static final String DTD = "<?xml version=\"1.0\" encoding=\""
          + FibreTractIo.ENCODING + "\" standalone=\"yes\"?>"
          + Platform.LINE_SEPARATOR
          + "<!DOCTYPE " + FibreTractIo.ROOT_ELEMENT + " ["
          + Platform.LINE_SEPARATOR + "  <!ELEMENT " + FibreTractIo.ROOT_ELEMENT
          + " (" + FibreTractIo.TRACT_ELEMENT + "*)>"
          + Platform.LINE_SEPARATOR + "  <!ELEMENT " + FibreTractIo.TRACT_ELEMENT
          + " (" + FibreTractIo.TRACT_PT_ELEMENT + "*)>"
          + Platform.LINE_SEPARATOR + "  <!ELEMENT " + FibreTractIo.TRACT_PT_ELEMENT
          + " (" + FibreTractIo.POSITION_ELEMENT + ", "
          + FibreTractIo.DT_ELEMENT + "?)>"
          + Platform.LINE_SEPARATOR + "  <!ELEMENT " + FibreTractIo.POSITION_ELEMENT
          + " EMPTY>"
          + Platform.LINE_SEPARATOR + "  <!ELEMENT " + FibreTractIo.DT_ELEMENT
          + " EMPTY>"
          + Platform.LINE_SEPARATOR + "  <!ATTLIST " + FibreTractIo.TRACT_ELEMENT + " "
          + FibreTractIo.TRACT_LENGTH_ATTR + " CDATA #IMPLIED "
          + FibreTractIo.MEAN_TRACE_ATTR + " CDATA #IMPLIED "
          + FibreTractIo.MEAN_FA_ATTR + " CDATA #IMPLIED "
          + FibreTractIo.MEAN_RA_ATTR + " CDATA #IMPLIED "
          + FibreTractIo.MEAN_DAX_ATTR + " CDATA #IMPLIED "
          + FibreTractIo.MEAN_DRAD_ATTR + " CDATA #IMPLIED"
          + ">" + Platform.LINE_SEPARATOR
          + "  <!ATTLIST " + FibreTractIo.POSITION_ELEMENT + " "
          + FibreTractIo.X_ATTR + " CDATA #REQUIRED "
          + FibreTractIo.Y_ATTR + " CDATA #REQUIRED "
          + FibreTractIo.Z_ATTR + " CDATA #REQUIRED"
          + ">" + Platform.LINE_SEPARATOR
          + "  <!ATTLIST " + FibreTractIo.DT_ELEMENT + " "
          + FibreTractIo.DXX_ATTR + " CDATA #REQUIRED "
          + FibreTractIo.DXY_ATTR + " CDATA #REQUIRED "
          + FibreTractIo.DXZ_ATTR + " CDATA #REQUIRED "
          + FibreTractIo.DYY_ATTR + " CDATA #REQUIRED "
          + FibreTractIo.DYZ_ATTR + " CDATA #REQUIRED "
          + FibreTractIo.DZZ_ATTR + " CDATA #REQUIRED"
          + ">" + Platform.LINE_SEPARATOR
          + "  <!ATTLIST " + FibreTractIo.TRACT_PT_ELEMENT + " "
          + FibreTractIo.TR_ATTR + " CDATA #IMPLIED "
          + FibreTractIo.FA_ATTR + " CDATA #IMPLIED "
          + FibreTractIo.RA_ATTR + " CDATA #IMPLIED "
          + FibreTractIo.DAX_ATTR + " CDATA #IMPLIED "
          + FibreTractIo.DRAD_ATTR + " CDATA #IMPLIED"
          + ">" + Platform.LINE_SEPARATOR
          + "]>" + Platform.LINE_SEPARATOR;
  /**
   * Output transformer.
   */
  private static final Transformer TRANSFORMER;
  private static final DocumentBuilderFactory DOCUMENT_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();


  // Create the XML output transformer.
  static
  {
    try
    {
      // Built once when the class is initialized. The properties set next make it omit the XML
      // declaration, encode in ISO-8859-1 to match the declaration at the head of DTD, and indent
      // its output.
      TRANSFORMER = TransformerFactory.newInstance().newTransformer();
      TRANSFORMER.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      TRANSFORMER.setOutputProperty(OutputKeys.ENCODING, FibreTractIo.ENCODING);
      TRANSFORMER.setOutputProperty(OutputKeys.INDENT, "yes");

      // Field initializers and static blocks run in textual order, so DOCUMENT_BUILDER_FACTORY,
      // declared above this block, already holds a factory here. Declaring it below the block
      // would leave it null at this point and throw NullPointerException during class loading.
      FibreTractIo.DOCUMENT_BUILDER_FACTORY.setNamespaceAware(false);
    }
    catch (TransformerConfigurationException e1)
    {
      // InternalError is an Error, so it propagates unwrapped out of class initialization. The
      // class then fails to initialize, and every later use of FibreTractIo throws
      // NoClassDefFoundError, so a failed transformer setup stops reading as well as writing.
      throw new InternalError(e1.getMessage());
    }
  }


  /**
   * Complete example document used by runSelfTest: the DTD string, then a FibreTracts root holding
   * a single Tract. The Tract carries only Tract_Length, Mean_Trace and Mean_FA, and each TractPt
   * only Tr and FA, which is valid because the DTD declares those attributes #IMPLIED. Every
   * Position gives x, y and z and every DT gives all six components, as the DTD's #REQUIRED
   * attributes demand.
   */
  private static final String SAMPLE_XML = FibreTractIo.DTD +
          Platform.LINE_SEPARATOR + "<FibreTracts>" +
          Platform.LINE_SEPARATOR +
          "<Tract Mean_FA=\"0.7753542\" Mean_Trace=\"2.805235E-9\" Tract_Length=\"2.847611\">" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7448108\" Tr=\"2.7580092E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"-0.47321242\" y=\"-34.502136\" z=\"6.0045166\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.8671458E-9\" Dxy=\"-2.4956787E-10\" Dxz=\"-3.589302E-11\" Dyy=\"5.0948434E-10\" Dyz=\"-5.0833747E-11\" Dzz=\"3.813791E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7509849\" Tr=\"2.7499252E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"-0.34694773\" y=\"-34.52335\" z=\"6.0013857\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.8784245E-9\" Dxy=\"-2.4019908E-10\" Dxz=\"-4.596562E-11\" Dyy=\"4.9695564E-10\" Dyz=\"-4.5495066E-11\" Dzz=\"3.74545E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.75671136\" Tr=\"2.7516691E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"-0.22249456\" y=\"-34.54317\" z=\"5.9975977\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.8952655E-9\" Dxy=\"-2.3172181E-10\" Dxz=\"-5.4184834E-11\" Dyy=\"4.867069E-10\" Dyz=\"-4.1295023E-11\" Dzz=\"3.696966E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.76294225\" Tr=\"2.7388876E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"-0.100295454\" y=\"-34.561607\" z=\"5.993144\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.902906E-9\" Dxy=\"-2.2235808E-10\" Dxz=\"-6.2927455E-11\" Dyy=\"4.737984E-10\" Dyz=\"-3.625288E-11\" Dzz=\"3.6218326E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7685611\" Tr=\"2.7403657E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.01909288\" y=\"-34.578915\" z=\"5.9884005\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.9183395E-9\" Dxy=\"-2.1703594E-10\" Dxz=\"-6.8147224E-11\" Dyy=\"4.6444779E-10\" Dyz=\"-3.2955746E-11\" Dzz=\"3.5757836E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.77390033\" Tr=\"2.7365465E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.13506684\" y=\"-34.59492\" z=\"5.9833055\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.9298192E-9\" Dxy=\"-2.093775E-10\" Dxz=\"-7.477272E-11\" Dyy=\"4.5439613E-10\" Dyz=\"-2.9393727E-11\" Dzz=\"3.523312E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7782292\" Tr=\"2.7340605E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.24689473\" y=\"-34.60964\" z=\"5.9779787\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.9398374E-9\" Dxy=\"-2.0184389E-10\" Dxz=\"-8.070317E-11\" Dyy=\"4.4599077E-10\" Dyz=\"-2.614516E-11\" Dzz=\"3.4823236E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7825566\" Tr=\"2.7341758E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.3537361\" y=\"-34.623043\" z=\"5.97249\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.9515758E-9\" Dxy=\"-1.9465539E-10\" Dxz=\"-8.6892285E-11\" Dyy=\"4.3812598E-10\" Dyz=\"-2.2649755E-11\" Dzz=\"3.444741E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7855706\" Tr=\"2.73324E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.45463547\" y=\"-34.635227\" z=\"5.967043\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.9591777E-9\" Dxy=\"-1.8881265E-10\" Dxz=\"-9.123101E-11\" Dyy=\"4.323326E-10\" Dyz=\"-2.0058276E-11\" Dzz=\"3.4172978E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7883689\" Tr=\"2.730624E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.54856807\" y=\"-34.64611\" z=\"5.9617076\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.9651072E-9\" Dxy=\"-1.8234177E-10\" Dxz=\"-9.584768E-11\" Dyy=\"4.2622142E-10\" Dyz=\"-1.720702E-11\" Dzz=\"3.3929534E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7903002\" Tr=\"2.7351523E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.63445264\" y=\"-34.65575\" z=\"5.956673\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.9738593E-9\" Dxy=\"-1.7783196E-10\" Dxz=\"-9.9075935E-11\" Dyy=\"4.2287995E-10\" Dyz=\"-1.5169607E-11\" Dzz=\"3.3841305E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.79173654\" Tr=\"2.735242E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.711234\" y=\"-34.66411\" z=\"5.952011\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.978107E-9\" Dxy=\"-1.7312897E-10\" Dxz=\"-1.0253492E-10\" Dyy=\"4.1965137E-10\" Dyz=\"-1.282467E-11\" Dzz=\"3.3748357E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7925052\" Tr=\"2.736004E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.77797675\" y=\"-34.671192\" z=\"5.9478564\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.9811226E-9\" Dxy=\"-1.6922522E-10\" Dxz=\"-1.050258E-10\" Dyy=\"4.176746E-10\" Dyz=\"-1.1064594E-11\" Dzz=\"3.3720698E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7930974\" Tr=\"2.7398377E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.8339925\" y=\"-34.67701\" z=\"5.944281\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.9857835E-9\" Dxy=\"-1.660317E-10\" Dxz=\"-1.0769734E-10\" Dyy=\"4.1660236E-10\" Dyz=\"-9.148713E-12\" Dzz=\"3.374519E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.79348254\" Tr=\"2.7417706E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.87898767\" y=\"-34.681606\" z=\"5.9413514\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.988421E-9\" Dxy=\"-1.6355718E-10\" Dxz=\"-1.09804714E-10\" Dyy=\"4.1580608E-10\" Dyz=\"-7.533808E-12\" Dzz=\"3.3754363E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.79317486\" Tr=\"2.7468614E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.91320384\" y=\"-34.685066\" z=\"5.939111\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.99167E-9\" Dxy=\"-1.620958E-10\" Dxz=\"-1.1049896E-10\" Dyy=\"4.1644568E-10\" Dyz=\"-7.2129087E-12\" Dzz=\"3.3874567E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.79346955\" Tr=\"2.735502E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.9375\" y=\"-34.6875\" z=\"5.9375\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.9842548E-9\" Dxy=\"-1.6004095E-10\" Dxz=\"-1.11414857E-10\" Dyy=\"4.1416026E-10\" Dyz=\"-6.1659497E-12\" Dzz=\"3.3708708E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.79330754\" Tr=\"2.7509892E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.96179616\" y=\"-34.689934\" z=\"5.935889\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.9953081E-9\" Dxy=\"-1.5941852E-10\" Dxz=\"-1.1283317E-10\" Dyy=\"4.1623618E-10\" Dyz=\"-5.3875094E-12\" Dzz=\"3.3944497E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7931906\" Tr=\"2.75414E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"0.9960154\" y=\"-34.69333\" z=\"5.9336004\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"1.9975281E-9\" Dxy=\"-1.5791358E-10\" Dxz=\"-1.1390804E-10\" Dyy=\"4.1636686E-10\" Dyz=\"-4.570724E-12\" Dzz=\"3.40245E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7930901\" Tr=\"2.75903E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"1.0410202\" y=\"-34.69775\" z=\"5.930562\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"2.0010678E-9\" Dxy=\"-1.5571958E-10\" Dxz=\"-1.1597232E-10\" Dyy=\"4.1674492E-10\" Dyz=\"-2.895096E-12\" Dzz=\"3.412173E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7927303\" Tr=\"2.7665419E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"1.0970538\" y=\"-34.70317\" z=\"5.92671\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"2.0060102E-9\" Dxy=\"-1.5303032E-10\" Dxz=\"-1.1795835E-10\" Dyy=\"4.176349E-10\" Dyz=\"-1.1386889E-12\" Dzz=\"3.4289682E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.79173094\" Tr=\"2.7769773E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"1.1638291\" y=\"-34.70951\" z=\"5.9220424\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"2.011548E-9\" Dxy=\"-1.500185E-10\" Dxz=\"-1.2023114E-10\" Dyy=\"4.1956325E-10\" Dyz=\"7.514942E-13\" Dzz=\"3.4586609E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.79030746\" Tr=\"2.7882139E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"1.2406621\" y=\"-34.716652\" z=\"5.9165673\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"2.0166073E-9\" Dxy=\"-1.4658086E-10\" Dxz=\"-1.2290716E-10\" Dyy=\"4.2231782E-10\" Dyz=\"3.0557108E-12\" Dzz=\"3.4928888E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7885163\" Tr=\"2.7993572E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"1.3266205\" y=\"-34.724457\" z=\"5.9103003\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"2.0206032E-9\" Dxy=\"-1.4318406E-10\" Dxz=\"-1.2579449E-10\" Dyy=\"4.2560905E-10\" Dyz=\"5.8768728E-12\" Dzz=\"3.5314482E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7858352\" Tr=\"2.8213314E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"1.4206502\" y=\"-34.732807\" z=\"5.9032702\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"2.0302413E-9\" Dxy=\"-1.3927787E-10\" Dxz=\"-1.2975933E-10\" Dyy=\"4.3170936E-10\" Dyz=\"9.346074E-12\" Dzz=\"3.593808E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7828936\" Tr=\"2.8425293E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"1.5216786\" y=\"-34.741535\" z=\"5.8954782\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"2.038619E-9\" Dxy=\"-1.3611173E-10\" Dxz=\"-1.3265639E-10\" Dyy=\"4.3803788E-10\" Dyz=\"1.2430185E-11\" Dzz=\"3.6587233E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7787651\" Tr=\"2.8615574E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"1.628678\" y=\"-34.750576\" z=\"5.8870363\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"2.0425377E-9\" Dxy=\"-1.3171302E-10\" Dxz=\"-1.3598701E-10\" Dyy=\"4.4548681E-10\" Dyz=\"1.6000605E-11\" Dzz=\"3.7353304E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.774114\" Tr=\"2.8877343E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"1.7407057\" y=\"-34.75978\" z=\"5.877939\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"2.0501862E-9\" Dxy=\"-1.2763744E-10\" Dxz=\"-1.3962595E-10\" Dyy=\"4.5480622E-10\" Dyz=\"1.9510315E-11\" Dzz=\"3.8274187E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7696841\" Tr=\"2.9133163E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"1.8569231\" y=\"-34.76907\" z=\"5.8682265\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"2.0578566E-9\" Dxy=\"-1.2357892E-10\" Dxz=\"-1.4304255E-10\" Dyy=\"4.63748E-10\" Dyz=\"2.3181712E-11\" Dzz=\"3.9171175E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7644691\" Tr=\"2.9307166E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"1.9766047\" y=\"-34.77837\" z=\"5.857957\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"2.0578226E-9\" Dxy=\"-1.2108639E-10\" Dxz=\"-1.4418124E-10\" Dyy=\"4.7229737E-10\" Dyz=\"2.6565685E-11\" Dzz=\"4.0059678E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.75922054\" Tr=\"2.968013E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"2.099129\" y=\"-34.787777\" z=\"5.847287\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"2.071627E-9\" Dxy=\"-1.1647205E-10\" Dxz=\"-1.4848824E-10\" Dyy=\"4.8406457E-10\" Dyz=\"2.9837768E-11\" Dzz=\"4.123212E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.7543223\" Tr=\"2.9903264E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"2.2239783\" y=\"-34.79702\" z=\"5.8360963\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"2.0757733E-9\" Dxy=\"-1.11042425E-10\" Dxz=\"-1.5168801E-10\" Dyy=\"4.9279314E-10\" Dyz=\"3.2873083E-11\" Dzz=\"4.2175996E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "<TractPt FA=\"0.74955404\" Tr=\"3.0139657E-9\">" +
          Platform.LINE_SEPARATOR +
          "<Position x=\"2.3507228\" y=\"-34.80603\" z=\"5.8244476\"/>" +
          Platform.LINE_SEPARATOR +
          "<DT Dxx=\"2.0811013E-9\" Dxy=\"-1.0511238E-10\" Dxz=\"-1.5514277E-10\" Dyy=\"5.0153914E-10\" Dyz=\"3.5636463E-11\" Dzz=\"4.3132534E-10\"/>" +
          Platform.LINE_SEPARATOR +
          "</TractPt>" +
          Platform.LINE_SEPARATOR +
          "</Tract>" +
          Platform.LINE_SEPARATOR +
          "</FibreTracts>" +
          Platform.LINE_SEPARATOR;

  /**
   * Writes information about fibre tracks to a stream, using a proprietary format.
   *
   * @param tracts  tracks to be written.
   * @param stream  stream to write tracks to.
   */
  static void writeTractStatistics(final List<Tract> tracts,
                                   final PrintStream stream)
  {
    // first enumerate all the tracts
    for (Tract tract : tracts)
    {
      // The list must be non-null, because the enhanced for loop dereferences it; an empty list
      // writes nothing at all. Each tract's header line starts with #. Trace uses the exponent
      // format, which suits magnitudes such as the 2.805235E-9 mean trace in SAMPLE_XML, while the
      // other five values use six decimal places.
      stream.println("# Tract length=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(tract.getLength()) +
        " mean trace=" + LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(tract.getMeanTrace()) +
        " mean FA=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(tract.getMeanFA()) +
        " mean RA=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(tract.getMeanRA()) +
        " mean Dax=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(tract.getMeanDax()) +
        " mean Drad=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(tract.getMeanDrad()));
      // The column header is repeated for every tract, so each block can be read on its own. Its
      // eight names give the order of the fields in every row that follows.
      stream.println("# x y z Tr FA RA Dax Drad");
      // Points are visited in the order the tract's iterator yields them. An empty tract still
      // gets both header lines and the closing ampersand line.
      for (final Iterator it2 = tract.iterator(); it2.hasNext(); )
      {
        // The cast relies on the tract iterator returning only TractPoint objects. Anything else
        // throws ClassCastException part way through, leaving a partly written block on the
        // stream.
        final TractPoint tp = (TractPoint)it2.next();
        // The position written comes from getPosition(). The trace, FA, RA, Dax and Drad getters
        // are read in the same order as the column header above.
        final Point3f position = tp.getPosition();
        // Builds one space-separated row of eight fields. Position is rounded to six decimals
        // here, unlike the full float text that writeTracts uses for the same coordinates.
        stream.println(LocaleIndependentFormats.SIX_DP_FORMAT.format(position.x) + " " +
          LocaleIndependentFormats.SIX_DP_FORMAT.format(position.y) + " " +
          LocaleIndependentFormats.SIX_DP_FORMAT.format(position.z) + " " +
          LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(tp.getTrace()) + " " + // trace
          LocaleIndependentFormats.SIX_DP_FORMAT.format(tp.getFractionalAnisotropy()) + " " + // FA
          LocaleIndependentFormats.SIX_DP_FORMAT.format(tp.getRelativeDeviation()) + " " + // RA
          LocaleIndependentFormats.SIX_DP_FORMAT.format(tp.getLargestEigenvalue()) + " " + // Dax
          LocaleIndependentFormats.SIX_DP_FORMAT.format(tp.getMeanMinorEigenvalue()));  // Drad
      }
      // Every block ends with this line, so a list of N tracts yields exactly N ampersand lines,
      // and a reader can split blocks on them without counting rows.
      stream.println("&");  // marks end of tract
    }

  } // writeTractStatistics()


  /**
   * Writes out an XML representation of a list of tracks.
   *
   * @param tracts the list of tracks to be written.
   * @param stream the stream to write the tracks to.
   */
  static void writeTracts(final List<Tract> tracts,
                          final OutputStream stream)
          throws UnsupportedEncodingException
  {
    // Autoflush is on, and the encoding matches the ISO-8859-1 declaration at the head of DTD, so
    // the bytes agree with what the document claims. Closing this PrintStream at the end of the
    // try also closes the caller's stream, so callers must not write to it afterwards. A
    // ByteArrayOutputStream, as used in runSelfTest, is unaffected because closing it has no
    // effect. ISO-8859-1 is a charset every Java platform must support.
    try (PrintStream printStream = new PrintStream(stream, true, FibreTractIo.ENCODING))
    {
      // DTD begins with the XML declaration followed by the internal subset, so it must be printed
      // first. XML allows the declaration only at the very start of a document, so any text
      // printed before it makes the output ill-formed.
      printStream.print(FibreTractIo.DTD);

      // An action-history record is embedded as an XML comment between the DTD and the root
      // element, a place where the XML grammar allows comments. It carries no tract data.
      ActionHistoryItem item = new ActionHistoryItem("FibreTracts created by Robin");
      printStream.println("<!--" + item.toString() + "-->");
      // The root element is opened even when tracts is null, so a null or empty list still yields
      // a well-formed document with an empty FibreTracts element, which the DTD allows through
      // Tract*.
      printStream.println("<" + FibreTractIo.ROOT_ELEMENT + ">");
      // write out all the tracts

      if (tracts != null)
      {
        for (final Tract tract : tracts)
        {
          // Opening tag for one tract, carrying all six tract-level attributes. Float.toString
          // writes enough digits to tell each float from its neighbours, so a value such as
          // 2.805235E-9 keeps its full precision instead of being rounded as in the statistics
          // listing.
          printStream.println("<" + FibreTractIo.TRACT_ELEMENT + " " +
                  FibreTractIo.TRACT_LENGTH_ATTR + "=\"" +
                  Float.toString(tract.getLength()) + "\" " +
                  FibreTractIo.MEAN_TRACE_ATTR + "=\"" +
                  Float.toString(tract.getMeanTrace()) + "\" " +
                  FibreTractIo.MEAN_FA_ATTR + "=\"" +
                  Float.toString(tract.getMeanFA()) + "\" " +
                  FibreTractIo.MEAN_RA_ATTR + "=\"" +
                  Float.toString(tract.getMeanRA()) + "\" " +
                  FibreTractIo.MEAN_DAX_ATTR + "=\"" +
                  Float.toString(tract.getMeanDax()) + "\" " +
                  FibreTractIo.MEAN_DRAD_ATTR + "=\"" +
                  Float.toString(tract.getMeanDrad()) + "\">");
          // Points are written in the tract's iteration order, which is the only ordering
          // information the XML keeps for a tract.
          for (final Iterator it2 = tract.iterator(); it2.hasNext(); )
          {
            // Same TractPoint cast as in writeTractStatistics. An element of any other type throws
            // ClassCastException and leaves an unterminated document in the caller's stream.
            final TractPoint tp = (TractPoint) it2.next();
            // The position is fetched here but used only for the Position child element, which is
            // written after the TractPt start tag.
            Point3f position = tp.getPosition();
            // Per-point measures go on the TractPt start tag itself, matching its ATTLIST. The tag
            // is left open because Position and DT are written as its children.
            printStream.println("<" + FibreTractIo.TRACT_PT_ELEMENT + " " +
                    FibreTractIo.TR_ATTR + "=\"" +
                    Float.toString(tp.getTrace()) + "\" " +
                    FibreTractIo.FA_ATTR + "=\"" + Float.toString(tp.getFractionalAnisotropy()) + "\" " +
                    FibreTractIo.RA_ATTR + "=\"" + Float.toString(tp.getRelativeDeviation()) + "\" " +
                    FibreTractIo.DAX_ATTR + "=\"" + Float.toString(tp.getLargestEigenvalue()) + "\" " +
                    FibreTractIo.DRAD_ATTR + "=\"" + Float.toString(tp.getMeanMinorEigenvalue()) + "\"" +
                    ">");
            // Position must come before DT, because the DTD content model for TractPt is
            // (Position, DT?). Swapping these two writes would produce a document that breaks its
            // own declared grammar.
            printStream.println("<" + FibreTractIo.POSITION_ELEMENT + " " +
                    FibreTractIo.X_ATTR + "=\"" + Float.toString(position.x) + "\" " +
                    FibreTractIo.Y_ATTR + "=\"" + Float.toString(position.y) + "\" " +
                    FibreTractIo.Z_ATTR + "=\"" + Float.toString(position.z) + "\"/>");
            // DT is always written here, although the DTD allows it to be omitted. Its six
            // attributes hold the upper triangle of the symmetric tensor, which is enough to give
            // all nine components.
            printStream.println("<" + FibreTractIo.DT_ELEMENT + " " +
                    FibreTractIo.DXX_ATTR + "=\"" + Float.toString(tp.getXX()) + "\" " +
                    FibreTractIo.DXY_ATTR + "=\"" + Float.toString(tp.getXY()) + "\" " +
                    FibreTractIo.DXZ_ATTR + "=\"" + Float.toString(tp.getXZ()) + "\" " +
                    FibreTractIo.DYY_ATTR + "=\"" + Float.toString(tp.getYY()) + "\" " +
                    FibreTractIo.DYZ_ATTR + "=\"" + Float.toString(tp.getYZ()) + "\" " +
                    FibreTractIo.DZZ_ATTR + "=\"" + Float.toString(tp.getZZ()) + "\"" +
                    "/>");
            // Closes the point. Each start tag printed in this loop has a matching end tag, so the
            // nesting stays Tract, then TractPt, then Position and DT.
            printStream.println("</" + FibreTractIo.TRACT_PT_ELEMENT + ">");
          }
          // Closes the tract after its points, including a tract with none, which the DTD allows
          // through TractPt*.
          printStream.println("</" + FibreTractIo.TRACT_ELEMENT + ">");
        }
      }
      // Last line of the document. It is still inside the try, so it is flushed before the stream
      // is closed.
      printStream.println("</" + FibreTractIo.ROOT_ELEMENT + ">");
    } // try

  } // writeTracts()


  /**
   * Reads in tracts from a stream.
   *
   * @param stream  the input stream.
   * @param tracker the fibre tracker object.
   * @throws IOException if an I/O exception occurs.
   */
  static List<Tract> readTracts(final InputStream stream,
                                final FibreTracker tracker)
          throws IOException
  {
    // There are two failure paths out of this block. Parser configuration problems become
    // InternalError, and any SAX failure, including malformed input, becomes IOException. Callers
    // therefore only need to handle IOException for bad data.
    try
    {
      // A new handler for each call keeps tracts from separate reads apart. The tracker is handed
      // straight to it; runSelfTest passes null here.
      final TractsXmlHandler tractsHandler = new TractsXmlHandler(tracker);
      // A fresh factory for each read means the feature settings below apply only to this parser.
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Refuse external entities; the internal DTD is still read.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // Either setFeature call throws a SAXException subtype if the factory does not recognise or
      // support the feature. That exception ends up as the IOException below, so reading stops
      // rather than going ahead without the setting.
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // Parsing is synchronous: the handler receives every callback before parse returns, so the
      // tract list is complete when it is fetched on the next line.
      factory.newSAXParser().parse(stream, tractsHandler);
      // Returns the list the handler built. For SAMPLE_XML, which holds one Tract element,
      // runSelfTest prints the size of this list.
      return tractsHandler.getTracts();
    }
    catch (ParserConfigurationException e)
    {
      // this should never happen
      throw new InternalError(e.getMessage());
    }
    catch (SAXException e)
    {
      // Only the message is carried over. The SAX exception is not attached as the cause, so its
      // stack trace does not reach the caller.
      throw new IOException(e.getMessage());
    }

  } // readTracts()


  /**
   * Run some simple unit tests.
   *
   * @param args command line arguments; the first may name a tract file to read.
   */
  public static void runSelfTest(final String args[])
  {
    // Each stage writes to standard output. Any IOException or CancelledException ends the test
    // and exits with the unit-test failure status, so the PASSED line is reached only when every
    // stage completes.
    try
    {
      System.out.println("Testing " + FibreTractIo.class.getSimpleName());

      System.out.println(FibreTractIo.class.getSimpleName() + ": DTD is:");
      // Printing the generated DTD lets the grammar be checked by eye against the name constants
      // it is built from.
      System.out.println(FibreTractIo.DTD);

      System.out.println(FibreTractIo.class.getSimpleName() + ": testing reading tracts from XML");
      // Reads the in-memory sample with a null tracker, so this stage needs neither a file nor a
      // tracker object.
      List<Tract> tracts = readTracts(new ByteArrayInputStream(SAMPLE_XML.getBytes()),
              null);
      // The count is printed, not compared with an expected value. This stage passes whatever
      // number is read, as long as no exception is thrown.
      System.out.println(FibreTractIo.class.getSimpleName() + ": number of tracts read=" + tracts.size());

      System.out.println(FibreTractIo.class.getSimpleName() + ": testing writing tracts");
      // Output goes to memory first. writeTracts closes the stream it is given, and closing a
      // ByteArrayOutputStream has no effect, so its contents can still be copied out afterwards.
      final ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
      writeTracts(tracts, xmlOut);
      // writeTo copies the buffered ISO-8859-1 bytes to standard output exactly as they were
      // written.
      xmlOut.writeTo(System.out);
      // Pushes the copied XML out before the statistics stage starts printing.
      System.out.flush();

      System.out.println(FibreTractIo.class.getSimpleName() + ": testing writing tract statistics");
      // Statistics go straight to System.out. writeTractStatistics does not close its stream, so
      // standard output stays open for the remaining messages.
      writeTractStatistics(tracts, System.out);

      // The file stage is optional. It runs only when a first argument is present, is non-null and
      // names an existing path; otherwise the self-test ends after the sample round trip.
      if (args.length > 0 && args[0] != null && new File(args[0]).exists())
      {
        System.out.println(FibreTractIo.class.getSimpleName() + ": reading tracts from " + args[0]);
        List<Tract> tracts2;
        // try-with-resources closes the file even when readTracts throws, before the IOException
        // reaches the outer handler.
        try (FileInputStream fileStream = new FileInputStream(args[0]))
        {
          tracts2 = readTracts(fileStream, null);
        }
        System.out.println(FibreTractIo.class.getSimpleName() + ": read " + tracts2.size() + " tracts.");
        System.out.println(FibreTractIo.class.getSimpleName() + ": writing tacts.");
        // The rewritten XML stays in memory and is then discarded. This step therefore checks only
        // that writing the file's tracts raises no exception; nothing from it is printed.
        try (final ByteArrayOutputStream stream = new ByteArrayOutputStream())
        {
          writeTracts(tracts2, stream);
        }
        System.out.println(FibreTractIo.class.getSimpleName() + ": done.");
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      System.err.println(FibreTractIo.class.getSimpleName() + ": *** FAILED ***");
      // Exits with the failure status at once, so control never falls through to the PASSED
      // message below.
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }
    catch (CancelledException e)
    {
      e.printStackTrace();
      System.err.println(FibreTractIo.class.getSimpleName() + ": *** FAILED ***");
      // Cancellation is reported as a failure in the same way as an I/O error.
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }

    // Reached only when no exception was caught, since both handlers exit the process. Like the
    // failure messages, it is printed to standard error.
    System.err.println(FibreTractIo.class.getSimpleName() + ": *** PASSED ***");

  } // runSelfTest()


} // class FibreTractIo
