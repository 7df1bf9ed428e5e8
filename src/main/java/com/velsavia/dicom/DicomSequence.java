package com.velsavia.dicom;

import com.velsavia.io.Output;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * A representation of a DICOM sequence.
 */
public class DicomSequence
{
    /**
     * The objects in the sequence.
     */
    private final List<DCMObject> objects = new ArrayList<DCMObject>(10);


    /**
     * The total length of the sequence.
     */
    private final long totalLength;

    /**
     * A cached string representation of this sequence.
     */
    private String cachedString = null;

    /**
     * Constructs an empty DICOM sequence.
     */
    DicomSequence()
    {
        // An empty sequence has zero length, and later addObject or appendItem calls never change
        // totalLength.
        totalLength = 0L;
    }

    /**
     * Constructs a DicomSequence object from a List of DCMObjects.
     *
     * @param objects a List of DCMObjects, that make up this sequence.
     */
    DicomSequence(final List<DCMObject> objects)
    {
        this(objects, 0);
    }

    /**
     * Constructs a DicomSequence object from a List of DCMObjects.
     *
     * @param objects     a List of DCMObjects, that make up this sequence.
     * @param undefLength the initial length, to which the lengths of the objects are added.
     */
    DicomSequence(final List<DCMObject> objects,
                  final int undefLength)
    {
        // The length starts at undefLength and adds the bytes each object reported reading; e.g.
        // undefLength 8 with objects of 100 and 40 bytes gives 148.
        long len = undefLength;
        for (DCMObject obj : objects)
        {
            // Objects go into this sequence's own list, so later adds or removals on the caller's
            // list do not reach this sequence. The objects themselves are shared.
            this.objects.add(obj);
            len += obj.getBytesRead();
        }
        // totalLength is fixed here and no later edit updates it, so getLength gives the length as
        // read, not the length of the current contents.
        this.totalLength = len;
    }

    /**
     * Returns the number of objects in this DICOM sequence.
     *
     * @return the number of objects in this DICOM sequence.
     */
    public int size()
    {
        return this.objects.size();
    }

    /**
     * Returns the indicated DCMObject in the sequence, indexed from zero.
     * If <code>index</code> is out of range, <code>null</code> is returned.
     *
     * @param index the index.
     * @return the DCMObject.
     */
    public DCMObject getObject(final int index)
    {
        // Only the upper bound is checked; an index at or past the end gives null rather than an
        // exception.
        if (index < objects.size())
            return objects.get(index);
        else
            return (DCMObject)null;
    }

    /**
     * Adds a DCMObject to the end of this DICOM sequence.
     *
     * @param object the DCMObject to append.
     */
    public void addObject(final DCMObject object)
    {
        this.objects.add(object);
        // Every change to the items clears the cached text so that the next toString rebuilds it.
        this.cachedString = null;
    }

    /**
     * Appends a new, empty item in this DICOM sequence.
     * That item can then be filled with elements.
     */
    void appendItem()
    {
        this.objects.add(new DCMObject());
        this.cachedString = null;
    }

    /**
     * Looks for an element with the given tag in the given object in the sequence.
     *
     * @param tag   the DicomTag of the element.
     * @param index the index of the object within the sequence, with <code>index = 0</code> for the first object in the sequence.
     * @return the given DicomElement, or <code>null</code> if the index is out of range.
     */
    DicomElement findElement(final DicomTag tag,
                           final int index)
    {
        if (index < objects.size())
            return objects.get(index).lookupElement(tag);
        else
            return (DicomElement)null;
    }

    /**
     * Sets the given DicomElement in the given object in the sequence.
     * Empty items are appended until the object at the given index exists.
     *
     * @param element the DicomElement to change.
     * @param index   the index of the object within the sequence, with <code>index = 0</code> for the first object in the sequence.
     */
    void setElement(final DicomElement element,
                    final int index)
    {
        // Pads with empty items until the index exists; e.g. with size 1 and index 3, items 1, 2
        // and 3 are appended.
        while (this.objects.size() <= index)
            this.appendItem();

        this.objects.get(index).replaceElement(element);
        // The cache is cleared after the change so that toString shows the new element.
        this.cachedString = null;
    }

    /**
     * Sets the value of the given DICOM sequence in the given object in the sequence.
     *
     * @param tag      the DicomTag of the sequence.
     * @param sequence the new DICOM sequence.
     * @param index    the index of the object within the sequence, with <code>index = 0</code> for the first object in the sequence.
     * @throws DCMValueException if the object cannot hold the sequence.
     * @throws DCMDecodeException if the object cannot hold the sequence.
     */
    void setSequence(final DicomTag tag,
                     final DicomSequence sequence,
                     final int index)
            throws DCMValueException, DCMDecodeException
    {
        // Same padding as setElement, so an index past the end creates the missing items first.
        while (this.objects.size() <= index)
            this.appendItem();

        this.objects.get(index).setSequence(tag, sequence);
        this.cachedString = null;
    }

    /**
     * Removes the given DICOM element from the given object in the sequence.
     *
     * @param tag      the DicomTag of the element.
     * @param index    the index of the object within the sequence, with <code>index = 0</code> for the first object in the sequence.
     */
    void removeElement(final DicomTag tag,
                       final int index)
    {
        // An out-of-range index is ignored, and the cache is kept because nothing changed.
        if (this.objects.size() > index)
        {
            this.objects.get(index).removeElement(tag);
            this.cachedString = null;
        }
    }

    /**
     * Writes this DICOM sequence to the given OutputStream, encoded as 'implicit VR little-endian'.
     *
     * @param os the OutputStream to be written to.
     * @return the number of bytes written.
     * @throws java.io.IOException if an I/O error occurs writing to the OutputStream.
     */
    long write(final OutputStream os)
            throws IOException
    {
        // With no transfer syntax given, items are encoded as implicit VR little-endian.
        return this.write(os, Uid.implicitVrLittleEndian);
    }

    /**
     * Writes this DICOM sequence to the given OutputStream.
     *
     * @param os              the OutputStream to be written to.
     * @param transferSyntax  the Transfer Syntax UID that we should use.
     *
     * @return the number of bytes written.
     * @throws java.io.IOException if an I/O error occurs writing to the OutputStream.
     */
    long write(final OutputStream os,
               final Uid transferSyntax)
            throws IOException
    {
        // Only the item length follows this byte order; the item tag below does not.
        final ByteOrder byteOrder = transferSyntax.getByteOrder();

        // write each item in this sequence
        long len = 0L;
        for (DCMObject obj : objects)
        {
            // The item tag is always written little-endian, whatever the transfer syntax.
            len += DicomTag.TAG_FFFE_E000.write(os, ByteOrder.LITTLE_ENDIAN); // we are using little-endian byte ordering for item tag
            // This first call is used only for its returned length, which must be written before
            // the object bytes and must match what the second call writes.
            long objLen = obj.write((OutputStream)null, transferSyntax);
            // The bytes of the length field count towards the total too.
            len += Output.UInteger(objLen, os, byteOrder); // write the length of the object
            len += obj.write(os, transferSyntax); // write the object
        }

        // The total counts the tag, length and object bytes of every item; an empty sequence
        // writes nothing and returns 0.
        return len;
    }

    /**
     * Passes the given values to each object in this sequence, and collects the DicomTags
     * returned by each object.
     *
     * @return a List of the DicomTags returned by the objects in this sequence.
     */
    List<DicomTag> findElements(final String patientNameValue,
                                final String patientIdValue,
                                final Date startDate,
                                final boolean wildCardDate,
                                final String startTime,
                                final String endTime,
                                final String accessionNoValue,
                                final boolean wildCardTime,
                                final String referringPhysicianVal,
                                final String studyIdValue,
                                final String studyDescValue,
                                final String studyUidValue,
                                final String seriesModalityValue,
                                final String seriesNoValue,
                                final String seriesUidValue,
                                final boolean matchAll,
                                final DicomCharacterSet[] csList)
    {
        // look through all objects in this sequence
        final List<DicomTag> allFound = new LinkedList<DicomTag>();

        for (DCMObject obj : objects)
        {
            // Every object gets the same arguments, and the returned tags are joined in sequence
            // order.
            final List<DicomTag> objFound = obj.anonymise(patientNameValue,
                                                          patientIdValue,
                                                          startDate,
                                                          wildCardDate,
                                                          startTime,
                                                          endTime,
                                                          accessionNoValue,
                                                          wildCardTime,
                                                          referringPhysicianVal,
                                                          studyIdValue,
                                                          studyDescValue,
                                                          studyUidValue,
                                                          seriesModalityValue,
                                                          seriesNoValue,
                                                          seriesUidValue,
                                                          matchAll,
                                                          csList);
            allFound.addAll(objFound);
        }

        // The cache is cleared after the pass so that toString shows any changes the objects made.
        this.cachedString = null;

        return allFound;
    }

    /**
     * Creates information on this DICOM sequence in the form of an InfoList.
     *
     * @param fieldWidth  the width of the tag column to be used for alignment.
     * @param indentation the indentation string for this sequence.
     * @return an InfoList describing this sequence.
     */
    InfoList toInfoList(final int fieldWidth,
                        final String indentation)
    {
        InfoList infoList = new InfoList();

        // Every object gets the same fieldWidth and indentation, so the items line up.
        for (DCMObject obj : objects)
            infoList.append(obj.buildInfoList(fieldWidth, indentation));

        return infoList;
    }

    /**
     * Builds a list of information describing one object in this DICOM sequence.
     *
     * @param indent the index of the object, also passed on to the object.
     * @param objNo  the string passed on to the object.
     * @return a List of information describing the given object in this DICOM sequence.
     */
    InfoList getInfo(final int indent,
                     final String objNo)
    {
        // Here an out-of-range index throws from List.get, unlike getObject, which returns null.
        return objects.get(indent).buildInfoList(indent, objNo);
    }

    /**
     * Provides this DICOM sequence as a List of strings, one per object in the sequence.
     *
     * @return a List of Strings describing this sequence, one per object in the sequence.
     */
    public List<String> toStringList()
    {
        // Presized to the item count, since exactly one string is added per object.
        final List<String> stringList = new ArrayList<String>(this.size());

        for (DCMObject obj : objects)
            stringList.add(obj.toString());

        return stringList;
    }

    /**
     * Provides this DICOM sequence as a String formatted as the DICOM element that is found when
     * reading the DICOM file, but in text.
     * This method caches the resulting string, so that it is not rebuilt on later calls.
     *
     * @return a String describing this sequence.
     */
    public String toString()
    {
        // The cached text is reused until a mutating method sets it back to null.
        if (this.cachedString == null)
        {
            final StringBuilder sb = new StringBuilder();
            int nItems = size();

            // Singular wording for exactly one item; zero and more use "Items".
            if (nItems == 1)
                sb.append("<Sequence of 1 Item>" + Platform.LINE_SEPARATOR);
            else
                sb.append("<Sequence of " + nItems + " Items>" + Platform.LINE_SEPARATOR);

            sb.append("<*** Start of Sequence ***>" + Platform.LINE_SEPARATOR);
            for (DCMObject obj : this.objects)
                sb.append(obj.toString());

            // No line separator follows the end marker; callers add their own.
            sb.append("<*** End of Sequence ***>");

            this.cachedString = sb.toString();
        }

        return this.cachedString;
    }

    /**
     * Gets the total length of the sequence.
     *
     * @return the total length of the sequence.
     */
    long getLength()
    {
        return totalLength;
    }
}
