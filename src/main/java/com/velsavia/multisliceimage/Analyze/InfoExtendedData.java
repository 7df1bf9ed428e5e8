package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoItem;
import com.velsavia.util.InfoList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * Extended data holding general metadata, and metadata for the elements of each image dimension,
 * stored as XML.
 *
 * <p>
 * A "Dimension" attribute of a DimInfoList element can take the following values:<br>
 * Col Row Slice Time 5 6 7 8 9 10
 */
public class InfoExtendedData extends ExtendedData
{
  private static final int MAX_DIM = 10;
  private static final String ENCODING = "ISO-8859-1";
  private static final String COMMENT = "Acme Multi-Dimensional Image Extended Data";

  private static final String ROOT_ELEMENT_NAME = "InfoExtendedData";
  private static final String GENERAL_INFO_LIST_ELEMENT_NAME = "GeneraInfoList";
  private static final String DIM_INFO_LIST_ELEMENT_NAME = "DimInfoList";
  private static final String DIMENSION_ATTR_NAME = "Dimension";
  private static final String ELEMENT_ATTR_NAME = "Element";
  static final String DIM_COL_NAME = "Col";
  static final String DIM_ROW_NAME = "Row";
  static final String DIM_SLICE_NAME = "Slice";
  static final String DIM_TIME_NAME = "Time";
  static final String DIM_5_NAME = "5";
  static final String DIM_6_NAME = "6";
  static final String DIM_7_NAME = "7";
  static final String DIM_8_NAME = "8";
  static final String DIM_9_NAME = "9";
  static final String DIM_10_NAME = "10";
  private static final String INFO_ITEM_ELEMENT_NAME = "InfoItem";
  private static final String NAME_NAME = "Name";
  private static final String VALUE_NAME = "Value";

  private static final String XML_DECLARATION = "<?xml version=\"" +
                                                "1.0" +
                                                "\" encoding=\"" +
                                                ENCODING + "\" standalone=\"yes\"?>" + Platform.LINE_SEPARATOR +
                                                "<!DOCTYPE " + ROOT_ELEMENT_NAME + " [" + Platform.LINE_SEPARATOR +
                                                "  <!ELEMENT " + ROOT_ELEMENT_NAME + " (" + GENERAL_INFO_LIST_ELEMENT_NAME + "?, " + DIM_INFO_LIST_ELEMENT_NAME + "*)>" + Platform.LINE_SEPARATOR +
                                                "  <!ELEMENT " + GENERAL_INFO_LIST_ELEMENT_NAME + " (" + INFO_ITEM_ELEMENT_NAME + "*)>" + Platform.LINE_SEPARATOR +
                                                "  <!ELEMENT " + DIM_INFO_LIST_ELEMENT_NAME + " (" + INFO_ITEM_ELEMENT_NAME + "*)>" + Platform.LINE_SEPARATOR +
                                                "  <!ATTLIST " + DIM_INFO_LIST_ELEMENT_NAME + " " + DIMENSION_ATTR_NAME + " (" + DIM_COL_NAME + " | " + DIM_ROW_NAME + " | " + DIM_SLICE_NAME + " | " + DIM_TIME_NAME + " | " + DIM_5_NAME + " | " + DIM_6_NAME + " | " + DIM_7_NAME + " | " + DIM_8_NAME + " | " + DIM_9_NAME + " | " + DIM_10_NAME + ") #REQUIRED " + ELEMENT_ATTR_NAME + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR +
                                                "  <!ELEMENT " + INFO_ITEM_ELEMENT_NAME + " (" + NAME_NAME + "," + VALUE_NAME + ")>" + Platform.LINE_SEPARATOR +
                                                "  <!ELEMENT " + NAME_NAME + " (#PCDATA)>" + Platform.LINE_SEPARATOR +
                                                "  <!ELEMENT " + VALUE_NAME + " (#PCDATA)>" + Platform.LINE_SEPARATOR +
                                                "]>" + Platform.LINE_SEPARATOR;
  public static final int CODE = 0x0A;

  private InfoList generalInfoList = new InfoList();
  private InfoList[][] dimInfoLists = new InfoList[MAX_DIM][];

  /*
   * The XML Transformer for writing Documents to streams.
   */
  private static final Transformer transformer;
  static
  {
    try
    {
      transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.setOutputProperty(OutputKeys.ENCODING, ENCODING);
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    }
    catch (TransformerConfigurationException e)
    {
      throw new InternalError(e.getMessage()); // should never happen
    }
  }

  /*
   * The XML document builder factory for building our Document.
   */
  private static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
  static
  {
    factory.setValidating(true); // check against DTD
    factory.setNamespaceAware(false); // ignore namespaces
    try
    {
      // refuse external entities, so that reading a file cannot pull in other resources
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (ParserConfigurationException e)
    {
      // the parser does not support these features; its defaults are kept
    }
  }

  /**
   * Constructor for an empty info extended data block.
   */
  InfoExtendedData()
  {
    super(CODE);
  }

  /**
   * Constructor from a RandomAccessFile.
   *
   * @param f    the RandomAccessFile.
   * @param size the total size of the extended data item, in bytes, including the 8 byte header.
   * @param imageDim the dimensions of the image, as in the header (imageDim[0] is their number).
   * @throws IOException if there was a file read error or if there were errors building the extended data from the file.
   */
  InfoExtendedData(RandomAccessFile f,
                   int size,
                   long[] imageDim) throws IOException
  {
    this(size, Input.ByteArray(f, size - 8), imageDim);
  }

  /**
   * Constructor from an InputStream.
   *
   * @param is   the InputStream.
   * @param size the total size of the extended data item, in bytes, including the 8 byte header.
   * @param imageDim the dimensions of the image, as in the header (imageDim[0] is their number).
   * @throws IOException if there was a file read error or if there were errors building the extended data from the file.
   */
  InfoExtendedData(InputStream is,
                   int size,
                   long[] imageDim) throws IOException
  {
    this(size, Input.ByteArray(is, size - 8), imageDim);
  }

  /**
   * Constructor from an array of bytes ready for XML processing.
   *
   * @param size the total size of the extended data item, in bytes, including the 8 byte header.
   * @param b    the XML bytes, possibly followed by trailing null characters.
   * @param imageDim the dimensions of the image, as in the header (imageDim[0] is their number).
   * @throws IOException if there was a file read error or if there were errors building the extended data from the file.
   */
  private InfoExtendedData(int size,
                           byte[] b,
                           long[] imageDim) throws IOException
  {
    super(size, CODE);

    // no element of any dimension (slices counted over all frames) reaches the number of pixels
    long nPixels = 1;
    for (int i = 1; i <= imageDim[0] && i < imageDim.length; i++)
      nPixels *= imageDim[i];

    try
    {
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(ErrorConsole.INSTANCE);

      // remove any trailing null characters
      int length = b.length;
      while (length > 0 && (b[length - 1]) == (byte) 0x00)
        length--;
      if (length < b.length)
        b = Arrays.copyOf(b, length);

      // read the document
      try (ByteArrayInputStream bais = new ByteArrayInputStream(b))
      {
        Document document = builder.parse(bais);

        // read the general info list, if any
        NodeList nodeList = document.getElementsByTagName(GENERAL_INFO_LIST_ELEMENT_NAME);
        if (nodeList != null && nodeList.getLength() > 0) // there should only be one general info list
        {
          Element infoListElement = (Element) nodeList.item(0);
          this.generalInfoList = this.toInfoList(infoListElement);
        }

        // read the dim info lists, if any
        NodeList dimInfoListElements = document.getElementsByTagName(DIM_INFO_LIST_ELEMENT_NAME);
        int nDimElements = dimInfoListElements.getLength();

        // check each allowed dimension for a DimInfoList
        for (int dim = 0; dim < MAX_DIM; dim++)
        {
          String dimName = dimToDimName(dim);
          // check for a dimInfoElement for this dimension
          for (int j = 0; j < nDimElements; j++)
          {
            Element dimInfoListElement = (Element) dimInfoListElements.item(j);
            Node dimensionAttrNode = dimInfoListElement.getAttributes().getNamedItem(DIMENSION_ATTR_NAME);
            if (dimensionAttrNode != null)
            {
              if (dimensionAttrNode.getNodeValue().equalsIgnoreCase(dimName))
              {
                Node dimElementAttrNode = dimInfoListElement.getAttributes().getNamedItem(ELEMENT_ATTR_NAME);
                if (dimElementAttrNode != null)
                {
                  int dimElement = Integer.parseInt(dimElementAttrNode.getNodeValue());
                  if (dimElement < 0 || dimElement > Integer.MAX_VALUE - 10 || dimElement >= nPixels)
                    throw new IOException("invalid " + ELEMENT_ATTR_NAME + " attribute for dimension " + dimName + ": " + dimElement);
                  this.setInfoList(this.toInfoList(dimInfoListElement), dim, dimElement, false);
                }
              }
            }
          }
        }
      }
    }
    catch (ParserConfigurationException e)
    {
      if (ANZDebug.isOn())
        System.err.println("ANZDebug: error building document parser: " + e.getMessage());
      throw new InternalError(e.getMessage()); // this should not happen
    }
    catch (SAXException e)
    {
      if (ANZDebug.isOn())
        System.err.println("ANZDebug: error parsing document: " + e.getMessage());
      throw new IOException(e);
    }
  }

  /**
   * Overrides the write method in the superclass.
   * <p>
   * Writes the data to a RandomAccessFile.
   *
   * @param f         the RandomAccessFile to write to.
   * @param byteOrder the byte order of the file.
   * @throws IOException if there is an error writing to the file.
   */
  @Override
  void write(RandomAccessFile f, java.nio.ByteOrder byteOrder) throws IOException
  {
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
    {
      this.write(baos, byteOrder); // be careful of overloading!
      f.write(baos.toByteArray()); // write with one call to file
    }
  }

  /**
   * Overrides the write method in the superclass.
   * <p>
   * Used for writing the data to a stream.
   *
   * @param os        the OutputStream to write to.
   * @param byteOrder the byte order of the file.
   * @throws IOException if there is an error writing to the out stream.
   */
  @Override
  void write(OutputStream os, java.nio.ByteOrder byteOrder) throws IOException
  {
    Document document = this.createDocument();

    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) // write to a byte array to prevent one huge disk write
    {
      // write the XML declaration statement directly into the stream, so that there is no
      // confusion about the encoding used
      baos.write(XML_DECLARATION.getBytes(ENCODING));

      try
      {
        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(baos);
        transformer.transform(source, result);

        baos.flush();
        byte[] b = baos.toByteArray();

        // work out how many pad characters to write to the end to bring our records up to a multiple of 16 bytes
        int nPadChars = (8 + b.length) % 16;
        if (nPadChars != 0)
          nPadChars = 16 - nPadChars;

        super.setSize(b.length + nPadChars);
        super.write(os, byteOrder, false); // write the header
        os.write(b); // write with one call to file

        // now write out the pad characters
        for (int i = 0; i < nPadChars; i++)
          os.write((byte) 0x20);

        if (ANZDebug.isOn())
          System.err.println("ANZDebug: wrote " + b.length + " bytes of InfoExtendedData and " + nPadChars + " pad bytes.");
      }
      catch (TransformerException e)
      {
        throw new IOException(e);
      }
    }
  }

  /**
   * Creates and returns a Document from the InfoLists.
   *
   * @return the org.w3c Document.
   */
  private Document createDocument()
  {
    try
    {
      DocumentBuilder builder = InfoExtendedData.factory.newDocumentBuilder();

      Document document = builder.newDocument();

      // the start of the document is taken to be a comment
      document.appendChild(document.createComment(COMMENT));

      Element infoExtendedDataElement = document.createElement(ROOT_ELEMENT_NAME);
      document.appendChild(infoExtendedDataElement);

      // write out the general info list
      Element generalInfoListElement = document.createElement(GENERAL_INFO_LIST_ELEMENT_NAME);

      for (InfoItem ii : this.generalInfoList)
        this.putInfoToNode(document, ii.getName(), ii.getValue(), generalInfoListElement);

      document.getDocumentElement().appendChild(generalInfoListElement);

      // write out all the DimInfo elements
      for (int dim = 0; dim < MAX_DIM; dim++)
        if (this.dimInfoLists[dim] != null)
        {
          String dimName = dimToDimName(dim);

          // try and write out Info Lists for each element of this dim
          for (int i = 0; i < this.dimInfoLists[dim].length; i++)
            if (this.dimInfoLists[dim][i] != null)
            {
              Element dimInfoListElement = document.createElement(DIM_INFO_LIST_ELEMENT_NAME);
              dimInfoListElement.setAttribute(DIMENSION_ATTR_NAME, dimName);
              dimInfoListElement.setAttribute(ELEMENT_ATTR_NAME, Integer.toString(i));

              document.getDocumentElement().appendChild(dimInfoListElement);

              for (InfoItem ii : this.dimInfoLists[dim][i])
                if (ii != null)
                  this.putInfoToNode(document, ii.getName(), ii.getValue(), dimInfoListElement);
            } // end of loop over Info Lists for this dimension
        } // end of loop over dimensions

      return document;
    }
    catch (ParserConfigurationException e)
    {
      throw new InternalError(e.getMessage()); // should never happen
    }
  }

  /**
   * Puts a key-value pair into the general Metadata object.
   *
   * @param key   the key.
   * @param value the value.
   */
  void putInfo(String key, String value)
  {
    this.generalInfoList.putInfo(key, value);
  }

  /**
   * Puts a collection of key-value pairs an ith element of a dimension.
   *
   * @param infoList the InfoList of key-value pairs.
   * @param dimName  the name of the dimension of the element to use.
   * @param ith      the element index (counting from zero) to use in the dimension object.
   */
  void putInfo(InfoList infoList,
               String dimName,
               int ith)
  {
    this.setInfoList(infoList, dimNameToDim(dimName), ith, true);
  }

  /**
   * Puts a key-value pair into an ith element of a dimension.
   *
   * @param key     the key.
   * @param value   the value.
   * @param dimName the name of the dimension of the element to use.
   * @param ith     the element index (counting from zero) to use in the dimension object.
   */
  void putInfo(String key, String value,
               String dimName,
               int ith)
  {
    int dim = dimNameToDim(dimName);
    if (this.dimInfoLists[dim] == null)                             // need an InfoList[] array
      this.dimInfoLists[dim] = new InfoList[ith + 10]; // make the array a bit bigger in case we add to it later - saves some re-allocation
    else if (this.dimInfoLists[dim].length <= ith)                    // array isn't big enough to hold ith element
      this.dimInfoLists[dim] = Arrays.copyOf(this.dimInfoLists[dim], ith + 10); // make the array a bit bigger in case we add to it later - saves some re-allocation
    if (this.dimInfoLists[dim][ith] == null)                        // one isn't there
      this.dimInfoLists[dim][ith] = new InfoList();    // so make one
    this.dimInfoLists[dim][ith].putInfo(key, value);                // put k-v in
  }

  /**
   * Gets a piece of information from the general metadata store.
   *
   * @param key the key.
   * @return the value for the key.
   * @throws InfoNotFoundException if there is no information corresponding to that key.
   */
  String getInfo(String key) throws InfoNotFoundException
  {
    return this.generalInfoList.getInfo(key);
  }

  /**
   * Gets a piece of information from an ith element of a dimension.
   *
   * @param key     the key.
   * @param dimName the name of the dimension of the element to use.
   * @param ith     the element index (counting from zero) to use in the dimension object.
   * @return the value for the key.
   * @throws InfoNotFoundException if there is no information corresponding to that key.
   */
  String getInfo(String key,
                 String dimName,
                 int ith)
          throws InfoNotFoundException
  {
    int dim = dimNameToDim(dimName);
    if (this.dimInfoLists[dim] != null && this.dimInfoLists[dim].length > ith && this.dimInfoLists[dim][ith] != null)
      return this.dimInfoLists[dim][ith].getInfo(key);
    else
      throw new InfoNotFoundException("information \"" + key + "\" not found");
  }

  /**
   * Removes key-value pairs from the general metadata managed by this class.
   *
   * @param regex the key selection passed to the general InfoList.
   */
  void removeInfo(String regex)
  {
    this.generalInfoList.removeInfo(regex);
  }

  /**
   * Removes key-value pairs from an ith element of a dimension object.
   *
   * @param regex   the key selection passed to the element's InfoList.
   * @param dimName the name of the dimension of the element to use.
   * @param ith     the element index (counting from zero) to use in the dimension object.
   */
  void removeInfo(String regex,
                  String dimName,
                  int ith)
  {
    int dim = dimNameToDim(dimName);
    if (this.dimInfoLists[dim] != null && this.dimInfoLists[dim].length > ith && this.dimInfoLists[dim][ith] != null)
      this.dimInfoLists[dim][ith].removeInfo(regex);
  }

  /**
   * Gets an InfoList from the general metadata.
   *
   * @return the general metadata as a InfoList.
   */
  InfoList getInfoList()
  {
    return this.generalInfoList.clone();
  }

  /**
   * Gets an InfoList from a dimension ith object.
   *
   * @param dimName the name of the dimension of the element to use.
   * @param ith     the element index (counting from zero) to use in the dimension object.
   * @return the InfoList, if found, or an empty InfoList.
   */
  InfoList getInfoList(String dimName,
                       int ith)
  {
    int dim = dimNameToDim(dimName);
    if (this.dimInfoLists[dim] != null && this.dimInfoLists[dim].length > ith && this.dimInfoLists[dim][ith] != null)
      return this.dimInfoLists[dim][ith].clone();
    else
      return new InfoList();
  }

  /**
   * Replace the general metadata with an InfoList.
   *
   * @param infoList the InfoList.
   * @param append   if true, the supplied info list is added to any existing info; if false, it replaces any existing
   *                 info.
   */
  void setInfoList(InfoList infoList, boolean append)
  {
    setInfoList(this.generalInfoList, infoList, append);
  }

  /**
   * Sets the general metadata of an indexed element of a dimension using an InfoList.
   *
   * @param dimInfoList the InfoList to use.
   * @param dimName     the name of the dimension of the element to use.
   * @param ith         the element index (counting from zero) to use in the dimension object.
   * @param append      if true, the supplied info list is added to any existing info; if false, it replaces any existing
   *                    info.
   */
  void setInfoList(InfoList dimInfoList,
                   String dimName,
                   int ith,
                   boolean append)
  {
    this.setInfoList(dimInfoList, dimNameToDim(dimName), ith, append);
  }

  /**
   * Sets the general metadata of an indexed element of a dimension using an InfoList.
   *
   * @param dim      the dimension of the element to use.
   * @param ith      the element index (counting from zero) to use in the dimension object.
   * @param infoList the InfoList to use.
   * @param append   if true, the supplied info list is added to any existing info; if false, it replaces any existing
   *                 info.
   */
  void setInfoList(InfoList infoList,
                   int dim,
                   int ith,
                   boolean append)
  {
    if (this.dimInfoLists[dim] == null)                // need an InfoList[] array
      this.dimInfoLists[dim] = new InfoList[ith + 10]; // make the array a bit bigger in case we add to it later - saves some re-allocation
    else if (this.dimInfoLists[dim].length <= ith)       // array isn't big enough to hold ith element
      this.dimInfoLists[dim] = Arrays.copyOf(this.dimInfoLists[dim], ith + 10); // make the array a bit bigger in case we add to it later - saves some re-allocation
    if (this.dimInfoLists[dim][ith] == null)           // one isn't there
      this.dimInfoLists[dim][ith] = new InfoList();    // so make one
    if (!append)                                       // clear the existing list
      this.dimInfoLists[dim][ith].clear();
    this.dimInfoLists[dim][ith].append(infoList);      // append the new list
  }

  /**
   * Set an InfoList with key-value pairs from another InfoList.
   *
   * @param resultInfoList the InfoList to set.
   * @param infoList       the InfoList to set.
   * @param append         whether to append to the existing list.
   */
  private static void setInfoList(InfoList resultInfoList,
                                  InfoList infoList,
                                  boolean append)
  {
    if (!append)                    // clear the existing list
      resultInfoList.clear();
    resultInfoList.append(infoList); // append the new info
  }

  /**
   * Puts a key-value pair as an InfoItem element into a parent element of an org.w3c DOM Document.
   *
   * @param document      the org.w3c Document.
   * @param key           the key.
   * @param value         the value.
   * @param parentElement the parent element in which to create the children.
   */
  private void putInfoToNode(Document document,
                             String key,
                             String value,
                             Element parentElement)
  {
    Element infoItemElement = document.createElement(INFO_ITEM_ELEMENT_NAME);
    Element nameElement = document.createElement(NAME_NAME);
    nameElement.setTextContent(key); // add the key content
    Element valueElement = document.createElement(VALUE_NAME); // add the value content
    valueElement.setTextContent(value);

    // assemble the element
    infoItemElement.appendChild(nameElement);
    infoItemElement.appendChild(valueElement);

    parentElement.appendChild(infoItemElement);
  }

  /**
   * Clones the extended data.
   *
   * @return the ExtendedData item as a new object.
   */
  @Override
  public InfoExtendedData clone()
  {
    InfoExtendedData result = (InfoExtendedData) super.clone();
    result.generalInfoList = new InfoList();
    result.setInfoList(this.generalInfoList, false);
    result.dimInfoLists = new InfoList[MAX_DIM][];
    if (this.dimInfoLists != null)
      for (int dim = 0; dim < this.dimInfoLists.length; dim++)
        if (this.dimInfoLists[dim] != null)
          for (int i = 0; i < this.dimInfoLists[dim].length; i++)
            if (this.dimInfoLists[dim][i] != null)
              result.setInfoList(this.dimInfoLists[dim][i], dim, i, false);

    return result;
  }

  /**
   * Creates a synopsis of the common extended data as a String.
   *
   * @return a summary of the info extended data.
   */
  @Override
  public String toString()
  {
    return this.toString(false);
  }

  /**
   * Creates a synopsis of the common extended data as a String.
   *
   * @param html if true return the result as an HTML string.
   * @return a summary of the info extended data.
   */
  @Override
  String toString(boolean html)
  {
    if (html)
    {
      return this.generalInfoList.toHTML();
    }
    else
    {
      return this.generalInfoList.toString();
    }
  }

  /**
   * Creates a synopsis of the extended data as a String for an ith slice.
   *
   * @param ith a slice index, counting from zero.
   * @return a summary of the info extended data.
   */
  String toString(int ith)
  {
    return this.toString(ith, false);
  }

  /**
   * Creates a synopsis of the extended data as a String for an ith slice.
   *
   * @param ith  a slice index, counting from zero.
   * @param html if true return the result as an HTML string.
   * @return a summary of the info extended data.
   */
  String toString(int ith, boolean html)
  {
    InfoList ii = this.getInfoList(DIM_SLICE_NAME, ith);
    if (html)
    {
      return ii.toHTML();
    }
    else
    {
      return ii.toString();
    }
  }

  /**
   * Gets an InfoList from an XML information list element.
   *
   * @param infoListElement an XML information list element (e.g. GeneraInfoList, DimInfoList element).
   * @return the element, wrapped in an InfoList.
   */
  private InfoList toInfoList(Element infoListElement)
  {
    InfoList result = new InfoList();
    NodeList infoNodes = infoListElement.getElementsByTagName(INFO_ITEM_ELEMENT_NAME);

    // go through all the node and their subnodes, adding information to the InfoList
    Element infoNode, k, v;
    int nInfoNodes = infoNodes.getLength();
    for (int i = 0; i < nInfoNodes; i++)
    {
      infoNode = (Element) (infoNodes.item(i));
      k = (Element) (infoNode.getElementsByTagName(NAME_NAME).item(0));
      v = (Element) (infoNode.getElementsByTagName(VALUE_NAME).item(0));
      result.putInfo(k.getTextContent(), v.getTextContent());
    }

    return result;
  }

  /**
   * Gets the name of a dimension (such as "Col") for a dimension counted in reverse order.
   *
   * @param nDim the number of dimensions.
   * @param dim  the dimension index, counting from zero in reverse order, so that the dimension
   *             number used is <code>nDim - dim - 1</code>.
   * @return the dimension name as a String, such as "Col".
   */
  static String dimToDimName(int nDim,
                             int dim)
  {
    return dimToDimName(nDim - dim - 1);
  }

  /**
   * Gets the name of a dimension (such as "3") from a dimension number (such as 0 for "Col").
   *
   * @param dim the dimension number, zero-offset, where 0 represents the columns dimension,
   *            1 the rows dimension, 2 the slices dimension, 3 the time dimension, 4 the "5" dimension, and so on.
   * @return the dimension name as a String, such as "Col".
   */
  private static String dimToDimName(int dim)
  {
    switch (dim)
    {
      case 0:
        return DIM_COL_NAME;
      case 1:
        return DIM_ROW_NAME;
      case 2:
        return DIM_SLICE_NAME;
      case 3:
        return DIM_TIME_NAME;
      case 4:
        return DIM_5_NAME;
      case 5:
        return DIM_6_NAME;
      case 6:
        return DIM_7_NAME;
      case 7:
        return DIM_8_NAME;
      case 8:
        return DIM_9_NAME;
      case 9:
        return DIM_10_NAME;
      default:
        throw new IllegalArgumentException("invalid dimension: " + dim);
    }
  }

  /**
   * Converts a dimension name to dimension number.
   *
   * @param dimName the dimension name. This must be one of the accepted XML dimension name strings, such as "Slice".
   * @return the dimension number.
   */
  private static int dimNameToDim(String dimName)
  {
    if (dimName.equalsIgnoreCase(DIM_COL_NAME))
      return 0;
    else if (dimName.equalsIgnoreCase(DIM_ROW_NAME))
      return 1;
    else if (dimName.equalsIgnoreCase(DIM_SLICE_NAME))
      return 2;
    else if (dimName.equalsIgnoreCase(DIM_TIME_NAME))
      return 3;
    else if (dimName.equalsIgnoreCase(DIM_5_NAME))
      return 4;
    else if (dimName.equalsIgnoreCase(DIM_6_NAME))
      return 5;
    else if (dimName.equalsIgnoreCase(DIM_7_NAME))
      return 6;
    else if (dimName.equalsIgnoreCase(DIM_8_NAME))
      return 7;
    else if (dimName.equalsIgnoreCase(DIM_9_NAME))
      return 8;
    else if (dimName.equalsIgnoreCase(DIM_10_NAME))
      return 9;
    else
      throw new IllegalArgumentException("invalid dimension name: " + dimName);
  }

  /**
   * Tests the class.
   */
  public static void main(String[] args)
  {
    try
    {
      System.out.println("Testing InfoExtendedData");
      InfoExtendedData iit = new InfoExtendedData();
      iit.putInfo("PatientName", "Smith, AB");
      iit.putInfo("<0x00100, 0x200A>", "Tag <0x001B, 0x134z> A DICOM Element");
      iit.putInfo("<0x00100, 0x200A>", "Tag <0x001B, 0x134z> A DICOM Element (2)");
      iit.putInfo("<0x00100, 0x200A>", "Tag <0x001B, 0x134z> A DICOM Element (3)");
      iit.putInfo("<0x00101, 0x200A>", "Tag <0x001B, 0x134z> A DICOM Element");
      iit.putInfo("<0x00101, 0x200A>", "Tag <0x001B, 0x134z> A DICOM Element A", "Slice", 0);
      iit.putInfo("<0x00101, 0x200A>", "Tag <0x001B, 0x134z> A DICOM Element B", "Slice", 1);
      iit.putInfo("<0x00101, 0x200A>", "Tag <0x001B, 0x134z> A DICOM Element \"C\"", "Row", 1);
      iit.write(System.out, ByteOrder.LITTLE_ENDIAN);

      try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
      {
        iit.write(baos, ByteOrder.LITTLE_ENDIAN);
        byte[] b = baos.toByteArray();

        try (ByteArrayInputStream bais = new ByteArrayInputStream(b))
        {
          List<ExtendedData> xda = ExtendedData.getExtendedData(bais, ByteOrder.LITTLE_ENDIAN, b.length, new long[]{2, 2, 2});
          if (xda.size() != 1)
            throw new InternalError("failed to read InfoExtendedData"
                                      + " (read " + xda.size() + " extended data items)");
          InfoExtendedData itNew = (InfoExtendedData) xda.get(0);

          System.out.println();
          System.out.println("Writing InfoExtendedData as plain text");
          System.out.println(itNew.toString());
          System.out.println("Slice 0 info:");
          System.out.println(itNew.toString(0));
          System.out.println("Slice 1 info:");
          System.out.println(itNew.toString(1));
          System.out.println("Slice 2 info (should be none):");
          System.out.println(itNew.toString(2));

          System.out.println("Writing InfoExtendedData as HTML");
          System.out.println(itNew.toString(true));
          System.out.println("Slice 0 info:");
          System.out.println(itNew.toString(0, true));
          System.out.println("Slice 1 info:");
          System.out.println(itNew.toString(1, true));
          System.out.println("Slice 2 info (should be none):");
          System.out.println(itNew.toString(2, true));
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.err.println("InfoExtendedData FAILED");
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }

    System.err.println("InfoExtendedData: PASSED");
  } // main(...) method

} // class InfoExtendedData
