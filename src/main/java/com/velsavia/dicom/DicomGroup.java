package com.velsavia.dicom;

import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * A DICOM Group.
 */
class DicomGroup
    implements Cloneable
{
    /**
     * The elements that belong to this Group.
     */
    private List<DicomElement> elements = new ArrayList<DicomElement>(10);

    /**
     * The group number.
     */
    private final int group;

    /*
     * The standard DICOM groups.
     */
    /**
     * Group 0000.
     */
    public static final short GROUP_0000 = (short) 0x0000;
    /**
     * Group 0002.
     */
    public static final short GROUP_0002 = (short) 0x0002;
    /**
     * Group 0004.
     */
    public static final short GROUP_0004 = (short) 0x0004;
    /**
     * Group 0008.
     */
    public static final short GROUP_0008 = (short) 0x0008;
    /**
     * Group 0010.
     */
    public static final short GROUP_0010 = (short) 0x0010;
    /**
     * Group 0012.
     */
    public static final short GROUP_0012 = (short) 0x0012;
    /**
     * Group 0018.
     */
    public static final short GROUP_0018 = (short) 0x0018;
    /**
     * Group 0020.
     */
    public static final short GROUP_0020 = (short) 0x0020;
    /**
     * Group 0022.
     */
    public static final short GROUP_0022 = (short) 0x0022;
    /**
     * Group 0028.
     */
    public static final short GROUP_0028 = (short) 0x0028;
    /**
     * Group 0032.
     */
    public static final short GROUP_0032 = (short) 0x0032;
    /**
     * Group 0038.
     */
    public static final short GROUP_0038 = (short) 0x0038;
    /**
     * Group 003A.
     */
    public static final short GROUP_003A = (short) 0x003a;
    /**
     * Group 0040.
     */
    public static final short GROUP_0040 = (short) 0x0040;

    /**
     * Group 0042.
     */
    public static final short GROUP_0042 = (short) 0x0042;

    /**
     * Group 0050.
     */
    public static final short GROUP_0050 = (short) 0x0050;
    /**
     * Group 0054.
     */
    public static final short GROUP_0054 = (short) 0x0054;

    /**
     * Group 0060.
     */
    public static final short GROUP_0060 = (short) 0x0060;

    /**
     * Group 0062.
     */
    public static final short GROUP_0062 = (short) 0x0062;

    /**
     * Group 0064.
     */
    public static final short GROUP_0064 = (short) 0x0064;

    /**
     * Group 0070.
     */
    public static final short GROUP_0070 = (short) 0x0070;

    /**
     * Group 0072.
     */
    public static final short GROUP_0072 = (short) 0x0072;

    /**
     * Group 0088.
     */
    public static final short GROUP_0088 = (short) 0x0088;

    /**
     * Group 0100.
     */
    public static final short GROUP_0100 = (short) 0x0100;

    /**
     * Group 0400.
     */
    public static final short GROUP_0400 = 0x0400;

    /**
     * Group 2000.
     */
    public static final short GROUP_2000 = (short) 0x2000;

    /**
     * Group 2010.
     */
    public static final short GROUP_2010 = (short) 0x2010;

    /**
     * Group 2020.
     */
    public static final short GROUP_2020 = (short) 0x2020;

    /**
     * Group 2030.
     */
    public static final short GROUP_2030 = (short) 0x2030;

    /**
     * Group 2040.
     */
    public static final short GROUP_2040 = (short) 0x2040;

    /**
     * Group 2050.
     */
    public static final short GROUP_2050 = (short) 0x2050;

    /**
     * Group 2100.
     */
    public static final short GROUP_2100 = (short) 0x2100;

    /**
     * Group 2110.
     */
    public static final short GROUP_2110 = (short) 0x2110;

    /**
     * Group 2120.
     */
    public static final short GROUP_2120 = (short) 0x2120;

    /**
     * Group 2130.
     */
    public static final short GROUP_2130 = (short) 0x2130;

    /**
     * Group 2200.
     */
    public static final short GROUP_2200 = (short) 0x2200;

    /**
     * Group 3002.
     */
    public static final short GROUP_3002 = (short) 0x3002;

    /**
     * Group 3004.
     */
    public static final short GROUP_3004 = (short) 0x3004;

    /**
     * Group 3006.
     */
    public static final short GROUP_3006 = (short) 0x3006;

    /**
     * Group 3008.
     */
    public static final short GROUP_3008 = (short) 0x3008;

    /**
     * Group 300a.
     */
    public static final short GROUP_300A = (short) 0x300a;

    /**
     * Group 300c.
     */
    public static final short GROUP_300C = (short) 0x300c;

    /**
     * Group 300e.
     */
    public static final short GROUP_300E = (short) 0x300e;

    /**
     * Group 4000.
     */
    public static final short GROUP_4000 = (short) 0x4000;

    /**
     * Group 4008.
     */
    public static final short GROUP_4008 = (short) 0x4008;

    /**
     * Group 4ffe.
     */
    public static final short GROUP_4FFE = (short) 0x4ffe;

    /**
     * Group 5000.
     */
    public static final short GROUP_5000 = (short) 0x5000;

    /**
     * Group 5200.
     */
    public static final short GROUP_5200 = (short) 0x5200;

    /**
     * Group 5400.
     */
    public static final short GROUP_5400 = (short) 0x5400;

    /**
     * Group 5600.
     */
    public static final short GROUP_5600 = (short) 0x5600;

    /**
     * Group 6000.
     */
    public static final short GROUP_6000 = (short) 0x6000;

    /**
     * Group 7fe0.
     */
    public static final short GROUP_7FE0 = (short) 0x7fe0;

    /**
     * Group 0xfffa.
     */
    public static final short GROUP_FFFA = (short) 0xfffa;

    /**
     * Group 0xfffc.
     */
    public static final short GROUP_FFFC = (short) 0xfffc;

    /**
     * Group 0xfffe.
     */
    public static final short GROUP_FFFE = (short) 0xfffe;

    // Groups to which individual manufacturers have privately assigned tags.

    /**
     * The standard DICOM groups,
     * in ascending order.
     */
    private static final short[] DICOM_GROUPS = {GROUP_0000,
                                                 GROUP_0002,
                                                 GROUP_0004,
                                                 GROUP_0008,
                                                 GROUP_0010,
                                                 GROUP_0012,
                                                 GROUP_0018,
                                                 GROUP_0020,
                                                 GROUP_0022,
                                                 GROUP_0028,
                                                 GROUP_0032,
                                                 GROUP_0038,
                                                 GROUP_003A,
                                                 GROUP_0040,
                                                 GROUP_0042,
                                                 GROUP_0050,
                                                 GROUP_0054,
                                                 GROUP_0060,
                                                 GROUP_0062,
                                                 GROUP_0064,
                                                 GROUP_0070,
                                                 GROUP_0072,
                                                 GROUP_0088,
                                                 GROUP_0100,
                                                 GROUP_0400,
                                                 GROUP_2000,
                                                 GROUP_2010,
                                                 GROUP_2020,
                                                 GROUP_2030,
                                                 GROUP_2040,
                                                 GROUP_2050,
                                                 GROUP_2100,
                                                 GROUP_2110,
                                                 GROUP_2120,
                                                 GROUP_2130,
                                                 GROUP_2200,
                                                 GROUP_3002,
                                                 GROUP_3004,
                                                 GROUP_3006,
                                                 GROUP_3008,
                                                 GROUP_300A,
                                                 GROUP_300C,
                                                 GROUP_300E,
                                                 GROUP_4000,
                                                 GROUP_4008,
                                                 GROUP_4FFE,
                                                 GROUP_5000,
                                                 GROUP_5200,
                                                 GROUP_5400,
                                                 GROUP_5600,
                                                 GROUP_6000,
                                                 GROUP_7FE0,
                                                 GROUP_FFFA,
                                                 GROUP_FFFC,
                                                 GROUP_FFFE};

    /**
     * GEMS private groups.
     */
    static final short GEMS_GROUP_0009 = (short) 0x0009;
    /**
     * Several of these numbers also appear in the Siemens and Philips lists, for example 0x0019,
     * 0x0029 and 0x2001. Whether a group counts as private therefore depends on which
     * manufacturer's list is searched.
     */
    static final short GEMS_GROUP_0011 = (short) 0x0011;
    static final short GEMS_GROUP_0019 = (short) 0x0019;
    static final short GEMS_GROUP_0021 = (short) 0x0021;
    static final short GEMS_GROUP_0023 = (short) 0x0023;
    static final short GEMS_GROUP_0025 = (short) 0x0025;
    static final short GEMS_GROUP_0027 = (short) 0x0027;
    static final short GEMS_GROUP_0029 = (short) 0x0029;
    static final short GEMS_GROUP_0043 = (short) 0x0043;
    static final short GEMS_GROUP_0051 = (short) 0x0051;
    static final short GEMS_GROUP_2001 = (short) 0x2001;
    static final short GEMS_GROUP_7001 = (short) 0x7001;
    /**
     * GEMS groups that we are currently likely to need by default when reading or writing images.
     */
    private static final short[] GEMS_GROUPS = {GEMS_GROUP_0009,
                                                GEMS_GROUP_0011,
                                                GEMS_GROUP_0019,
                                                GEMS_GROUP_0021,
                                                GEMS_GROUP_0023,
                                                GEMS_GROUP_0025,
                                                GEMS_GROUP_0027,
                                                GEMS_GROUP_0029,
                                                GEMS_GROUP_0043,
                                                GEMS_GROUP_0051,
                                                GEMS_GROUP_2001,
                                                GEMS_GROUP_7001};

    /**
     * Siemens SPI groups.
     */
    static final short SIEMENS_GROUP_0019 = (short) 0x0019;
    /**
     * These constants share values with GEMS groups, but only 0x0029 and 0x7fe1 are put in the
     * Siemens list.
     */
    static final short SIEMENS_GROUP_0021 = (short) 0x0021;
    static final short SIEMENS_GROUP_0029 = (short) 0x0029;
    static final short SIEMENS_GROUP_7FE1 = (short) 0x7fe1;
    /**
     * Siemens groups that we are currently likely to need by default when reading or writing images.
     */
    static final short[] SIEMENS_GROUPS = {SIEMENS_GROUP_0029,
                                           SIEMENS_GROUP_7FE1};

    /**
     * Philips SPI groups.
     */
    static final short PHILIPS_GROUP_0029 = 0x29;
    /**
     * No cast is needed here, because these values fit in a positive short. Values above 0x7fff,
     * such as 0xfffe, need the (short) cast and become negative.
     */
    static final short PHILIPS_GROUP_2001 = 0x2001;
    static final short PHILIPS_GROUP_2005 = 0x2005;
    /**
     * Philips groups that we are currently likely to need by default when reading or writing images.
     */
    private static final short[] PHILIPS_GROUPS = {PHILIPS_GROUP_0029,
                                                   PHILIPS_GROUP_2001,
                                                   PHILIPS_GROUP_2005};

    /**
     * Velsavia SPI groups.
     */
    static final short VELSAVIA_GROUP_0CAF = (short) 0x0caf; // SPI group

    /**
     * Velsavia groups that we are currently likely to need by default when reading or writing images.
     */
    private static final short[] VELSAVIA_GROUPS = {VELSAVIA_GROUP_0CAF}; // currently only one SPI group

    /**
     * Instance creator. This creates a new DicomGroup for the given tag and puts the tag in.
     *
     * @param element the element that starts the group.
     */
    DicomGroup(DicomElement element)
    {
        // The group number is taken from the element's own tag, so the putElement below cannot
        // raise a tag mismatch.
        this(element.tag);
        try
        {
            this.putElement(element);
        }
        catch (TagMismatchException e)
        {
            // should never occur
            DicomDebug.printDebug("DCM", "error in Group<init>: " + e.getMessage());
        }
    } // end of Group(Element) constructor

    /**
     * Constructor for subclasses which want to construct an empty Group.
     */
    DicomGroup(DicomTag tag)
    {
        // Creates a group with no elements. Only the group number is taken from the tag.
        this(tag.group());
    } // end of Group(Tag) constructor

    /**
     * Constructor for a new group.
     *
     * @param group the group number -- note that unsigned shorts are passed in as ints.
     */
    private DicomGroup(int group)
    {
        // The group number is kept as an int so that values above 0x7fff compare as unsigned, for
        // example 0xfffe stays 65534.
        this.group = group;
    } // end of DicomGroup(int) constructor

    /**
     * Get the group number, as an unsigned short stored in an int.
     */
    public int getGroup()
    {
        // This is never negative, because the number is held as an unsigned value in an int.
        return this.group;
    } // end of getGroup()

    /**
     * Put an element in. If an element with the same tag
     * as this one is already present, it is replaced.
     * @param element the element to put.
     * @exception TagMismatchException if the element's tag belongs to a different group.
     */
    void putElement(DicomElement element)
            throws TagMismatchException
    {
        // The elements are kept in ascending element-number order with at most one element per
        // number. Every insertion path has to preserve this.
        DicomTag tag = element.tag;
        // An element from another group is refused and the list is left unchanged.
        if (tag.group() != this.group)
            throw new TagMismatchException("the tag's group (" + tag.group() +
                ") doesn't match this group (" + this.group + ")");

        // The entries MUST be in ascending element order.
        int size = this.elements.size();
        // The scan runs from the end, so an element arriving in ascending order is appended after
        // a single comparison.
        int elementNumber = tag.element();
        // search the elements already in the group, starting from the top of the list
        // of elements, since the file MUST be in ascending element order.
        for (int i = size - 1; i >= 0; i--)
        {
            // Example: for numbers 0x10, 0x20, 0x30, putting 0x20 replaces index 1 and putting
            // 0x25 inserts at index 2. Putting 0x05 runs off the front and is added at index 0.
            DicomElement currentElement = this.elements.get(i);
            int currentElementNumber = currentElement.tag.element();
            // Replacing with set is not a structural change to the ArrayList. This lets
            // findElements swap an element in place while it is iterating.
            if (currentElementNumber == elementNumber)
            {
                // already exists -- replace it
                this.elements.set(i, element); // OK
                return;
            }
            // Because the list is sorted, the first smaller number found from the end marks the
            // insertion point.
            if (currentElementNumber < elementNumber)
            {
                // insert it here, so that it's in the right order
                this.elements.add(i + 1, element);
                return;
            }
        }
        // we get this far => we need to insert at the TOP of the list
        this.elements.add(0, element);

    } // end of putElement()

    /**
     * Find an element in this according to its tag.
     *
     * @param tag the tag of the required element.
     * @return if the element is present, the element, otherwise null
     */
    DicomElement findElement(DicomTag tag)
    {
        // A tag from another group never matches, even when its element number is present here.
        if (this.group != tag.group()) //the group MUST be unique.
            return null;

        // This is a linear scan, and it relies on element numbers being unique within the group.
        int elementNumber = tag.element();
        // search the elements already in our list
        for (DicomElement element : this.elements)
            if (element.tag.element() == elementNumber)
                return element;
        return null;

    } // end of findElement() method

    /**
     * Get a new list containing our elements.
     */
    List<DicomElement> copyElements()
    {
        // The list is new, but it holds the same element objects. Changing the list does not
        // affect the group, while changing an element does.
        List<DicomElement> elementsCopy = new LinkedList<DicomElement>();

        elementsCopy.addAll(this.elements);

        return elementsCopy;

    } // end of copyElements() method

    /**
     * Remove the element which defines a particular tag.
     *
     * @param tag the tag of the required element.
     * @return true if an element was removed, otherwise false
     */
    boolean removeElement(DicomTag tag)
    {
        // Tags from another group are ignored and false is returned.
        if (this.group != tag.group()) //the group MUST be unique.
            return false;

        // The method returns as soon as the element is removed, so the for-each loop never
        // continues over the modified list.
        int elementNumber = tag.element();
        // search the elements already in our list
        for (DicomElement element : this.elements)
            if (element.tag.element() == elementNumber)
                return this.elements.remove(element);

        return false; // we didn't remove anything.
    } // end of removeElement(Tag) method

    /**
     * Determine if the given group can be found in the group list for a specified manufacturer.
     *
     * @param group        the group to search for, or any other 16-bit integer.
     * @param manufacturer the manufacturer whose tags we are searching for.
     * @return true if the group can be found, otherwise false
     */
    static boolean containsGroup(short group, Manufacturer manufacturer)
            throws UnknownManufacturerException
    {
        // An unknown manufacturer makes this throw before any comparison is done.
        short[] groupList = getGroupsFor(manufacturer);

        // Both sides are shorts, so groups above 0x7fff are matched on their negative short values
        // consistently.
        for (short groupInList : groupList)
            if (group == groupInList)
                return true;

        return false;

    } // end of containsGroup() method

    /**
     * Get the DICOM defined groups to use when reading files.
     */
    public static short[] getDicomGroups()
    {
        // DICOM always has a case in getGroupsFor, so the empty-array fallback is not reached by
        // the shown switch.
        try
        {
            return getGroupsFor(Manufacturer.DICOM);
        }
        catch (UnknownManufacturerException e)
        {
            return new short[0]; // should never get this
        }
    } // end of getDicomGroups() method

    /**
     * Get the groups to use when reading files.
     *
     * @param manufacturer the manufacturer of the system that made the file.
     * @return an array of group numbers.
     * @exception UnknownManufacturerException if it doesn't know which groups to use for the given manufacturer.
     */
    public static short[] getGroupsFor(Manufacturer manufacturer)
            throws UnknownManufacturerException
    {
        // The returned arrays are the shared static arrays, not copies. Writing into them changes
        // the groups for every later caller.
        switch (manufacturer)
        {
            case DICOM:
                return DICOM_GROUPS;
            case GEMS:
                return GEMS_GROUPS;
            case SIEMENS:
                return SIEMENS_GROUPS;
            case PHILIPS:
                return PHILIPS_GROUPS;
            case VELSAVIA:
                return VELSAVIA_GROUPS;
            default:
                // Any manufacturer without a case here, including one added to the enum later,
                // ends up in this branch.
                throw new UnknownManufacturerException("groups for manufacturer " +
                    manufacturer + " are not known");
        }
    } // end of getGroupsFor() method

    /**
     * Get the list of elements defined by the Group.
     */
    List<DicomElement> getElements()
    {
        // This returns the live list. Changes made through it bypass putElement's ordering and
        // group checks.
        return this.elements;
    } // end of getElements() method

    /**
     * Get an InfoList which describes this DicomGroup.
     *
     * @param frame      the frame number to display if a PerFrameFunctionalGroups tag is encountered.
     * @param prefix     some text to prefix the first level tags with (for the recursive calls to Sequences).
     * @param charSet    an array of character sets to use when figuring out elements with non-ASCII data.
     * @return an InfoList
     */
    InfoList toInfoList(int frame,
                        String prefix,
                        DicomCharacterSet[] charSet)
    {
        // Nested sequence items are appended after their sequence element, with the sequence tag
        // added to the prefix at each level.
        InfoList infoList = new InfoList();

        for (DicomElement element : this.elements)
        {
            infoList.putInfo(prefix + element.describe(),
                             element.formatValue(charSet));
            if (element.vr == VR.SEQUENCE)
            {
                // recurse into the sequence
                String sequencePrefix = prefix + "<Sequence " + element.tag.toString() + " Item>";
                // Only the first value of a sequence element is treated as its DicomSequence.
                Object[] values = element.getValues();
                if (values != null && values.length > 0)
                {
                    DicomSequence DicomSequence = (DicomSequence) values[0];
                    if (DicomSequence != null)
                    {
                        // For this sequence only the requested frame's item is shown. When there
                        // are no more than frame items, nothing is shown for it.
                        if (element.tag == DicomTag.TAG_5200_9230) // PerFrameFunctionalGroups
                        {
                            // special case -- display only the selected frame info
                            if (DicomSequence.size() <= frame)
                                continue;
                            infoList.append(DicomSequence.getInfo(frame, sequencePrefix));
                        }
                        else
                            infoList.append(DicomSequence.toInfoList(frame, sequencePrefix));
                    }
                }
            }
        }

        return infoList;

    } // end of toInfoList()

    /**
     * Find elements by their tags.
     * The value of the element(s) is set to the value passed in.
     *
     * @param patientName     if not null, all tags referring to patients names are altered
     * @param patientID       if not null, all tags referring to patient IDs are altered
     * @param birthDate       if not null, the date and time tags are altered, and the age is set from it
     * @param clearPatientSex if true, all tags referring to patient sex are cleared
     * @param patientAddress  if not null, all tags referring to patient address are altered
     * @param reserved        not used in this group; passed on when searching sequences
     * @param accessionNumber the accession number for the study.
     * @param anonymise       if true, all tags that are normally anonymised are changed
     * @param personName      the value to anonymise person names.
     * @param physicianName   the value to anonymise physician name fields with.
     * @param institutionName the value to anonymise the institutionName field with.
     * @param institutionAddress the value to anonymise the institutionAddress field with.
     * @param department       the value to anonymise the department field with.
     * @param stationName     the value to anonymise the stationName field with.
     * @param phoneNumber     the value to anonymise the phoneNumber field with.
     * @param withSequences   passed on when searching sequences
     * @param charSet         an array of character sets to use when figuring out elements with non-ASCII data.
     * @return A List containing the tags that were altered in the DICOM object.
     */
    List<DicomTag> findElements(final String patientName,
                                final String patientID,
                                final Date birthDate,
                                final boolean clearPatientSex,
                                final String patientAddress,
                                final String reserved,
                                final String accessionNumber,
                                final boolean anonymise,
                                final String personName,
                                final String physicianName,
                                final String institutionName,
                                final String institutionAddress,
                                final String department,
                                final String stationName,
                                final String phoneNumber,
                                final boolean withSequences,
                                final DicomCharacterSet[] charSet)
    {
        // Each non-null or true argument enables one set of tags. Tags not covered by an enabled
        // argument are left untouched.
        List<DicomTag> foundTags = new LinkedList<DicomTag>();

        try
        {
            for (DicomElement element : this.elements)
            {
                // Several name tags receive the same patientName value.
                if (patientName != null)
                {
                    // set names
                    if (element.tag == DicomTag.TAG_0010_0010 ||
                            element.tag == DicomTag.TAG_0010_1001 ||
                            element.tag == DicomTag.TAG_0010_1005 ||
                            element.tag == DicomTag.TAG_0010_1060 ||
                            element.tag == DicomTag.TAG_0010_2297)
                    {
                        element.setValue(patientName, charSet);
                        foundTags.add(element.tag);
                    }
                }

                if (patientID != null)
                {
                    // set IDs
                    if (element.tag == DicomTag.TAG_0010_0020 ||
                            element.tag == DicomTag.TAG_0010_1000)
                    {
                        element.setValue(patientID, charSet);
                        foundTags.add(element.tag);
                    }
                }

                // The birth date drives three tags: the date, the time and the age.
                if (birthDate != null)
                {
                    // set date
                    if (element.tag == DicomTag.TAG_0010_0030)
                    {
                        element.setValue(DicomDateTime.formatDate(birthDate),
                                         charSet);
                        foundTags.add(element.tag);
                    }

                    // set time
                    if (element.tag == DicomTag.TAG_0010_0032)
                    {
                        // The element is updated in place only when it already has TIME VR.
                        // Otherwise a new TIME element with the same tag replaces it.
                        if (element.vr == VR.TIME)
                        {
                            element.setValue(DicomDateTime.formatTime(birthDate),
                                             charSet);
                            foundTags.add(element.tag);
                        }
                        else // add a new tag to the list
                        {
                            // The new element has the same tag as the current one, so putElement
                            // replaces it with set. Because that is not a structural change, the
                            // running for-each loop is not disturbed.
                            DicomElement newElement = new DicomElement(DicomTag.TAG_0010_0032,
                                                                       DicomDateTime.formatTime(birthDate),
                                                                       charSet);
                            try
                            {
                                this.putElement(newElement);
                                foundTags.add(newElement.tag);
                            }
                            catch (TagMismatchException e)
                            {
                                ; // will never get this
                            }
                        }
                    }

                    // set age numerically
                    if (element.tag == DicomTag.TAG_0010_1010)
                    {
                        // calculate the patient's age in years
                        int ageInYears = (int) (((new Date().getTime() / 1000) -
                                (birthDate.getTime() / 1000)) / SECONDS_PER_YEAR);
                        // force it to be non-negative
                        if (ageInYears < 0)
                            ageInYears = 0;
                        // Age is whole 365-day years truncated toward zero, with leap days
                        // ignored. Example: 3652 days is 315,532,800 s, and dividing by 31,536,000
                        // gives 10. A birth date in the future is clamped to 0.
                        element.setValue(ageInYears);
                        foundTags.add(element.tag);
                    }
                }

                // Sex is set to "U" rather than removed, so the element stays present.
                if (clearPatientSex)
                {
                    // clear patient's sex
                    if (element.tag == DicomTag.TAG_0010_0040)
                    {
                        element.setValue("U", charSet);
                        foundTags.add(element.tag);
                    }
                }

                if (patientAddress != null)
                {
                    // set address
                    if (element.tag == DicomTag.TAG_0010_1040)
                    {
                        element.setValue(patientAddress,
                                         charSet);
                        foundTags.add(element.tag);
                    }
                }

                // Every tag in this list gets the same literal text, "Anonymised".
                if (anonymise)
                {
                    if (element.tag == DicomTag.TAG_0010_1080 ||
                            element.tag == DicomTag.TAG_0010_1081 ||
                            element.tag == DicomTag.TAG_0010_1090 ||
                            element.tag == DicomTag.TAG_0010_2000 ||
                            element.tag == DicomTag.TAG_0010_2110 ||
                            element.tag == DicomTag.TAG_0010_2160 ||
                            element.tag == DicomTag.TAG_0010_2180 ||
                            element.tag == DicomTag.TAG_0010_2154 ||
                            element.tag == DicomTag.TAG_0010_21B0 ||
                            element.tag == DicomTag.TAG_0010_1050 ||
                            element.tag == DicomTag.TAG_0010_21F0 ||
                            element.tag == DicomTag.TAG_0010_2299 ||
                            element.tag == DicomTag.TAG_0010_21B0 ||
                            element.tag == DicomTag.TAG_0010_4000
                    )
                    {
                        element.setValue("Anonymised", charSet);
                        foundTags.add(element.tag);
                    }
                    // This tag receives the number 4 rather than text.
                    if (element.tag == DicomTag.TAG_0010_21C0)
                    {
                        element.setValue(4L);
                        foundTags.add(element.tag);
                    }
                    // The date comes from PatientRecord.anonymousDate, so all anonymised files
                    // share it.
                    if (element.tag == DicomTag.TAG_0010_21D0)
                    {
                        element.setValue(DicomDateTime.formatDate(PatientRecord.anonymousDate), charSet);
                        foundTags.add(element.tag);
                    }
                }

                if (accessionNumber != null)
                {
                    // set accession number
                    if (element.tag == DicomTag.TAG_0008_0050)
                    {
                        element.setValue(accessionNumber,
                                         charSet);
                        foundTags.add(element.tag);
                    }
                }

                if (personName != null)
                {
                    // set person names
                    if (element.tag == DicomTag.TAG_0008_0090 ||
                            element.tag == DicomTag.TAG_0008_1048 ||
                            element.tag == DicomTag.TAG_0008_1050 ||
                            element.tag == DicomTag.TAG_0008_1060 ||
                            element.tag == DicomTag.TAG_0008_1070 ||
                            element.tag == DicomTag.TAG_0032_1032 ||
                            element.tag == DicomTag.TAG_0040_0006 ||
                            element.tag == DicomTag.TAG_0040_1010 ||
                            element.tag == DicomTag.TAG_0040_2008 ||
                            element.tag == DicomTag.TAG_0040_4037 ||
                            element.tag == DicomTag.TAG_0040_A075 ||
                            element.tag == DicomTag.TAG_0040_A123 ||
                            element.tag == DicomTag.TAG_0070_0084 ||
                            element.tag == DicomTag.TAG_0072_006A ||
                            element.tag == DicomTag.TAG_3006_00A6 ||
                            element.tag == DicomTag.TAG_300E_0008 ||
                            element.tag == DicomTag.TAG_4008_0102 ||
                            element.tag == DicomTag.TAG_4008_010A ||
                            element.tag == DicomTag.TAG_4008_010C ||
                            element.tag == DicomTag.TAG_4008_0114 ||
                            element.tag == DicomTag.TAG_4008_0119
                    )
                    {
                        element.setValue(personName, charSet);
                        foundTags.add(element.tag);
                    }
                }

                if (physicianName != null)
                {
                    // set physician name
                    if (element.tag == DicomTag.TAG_0008_0092)
                    {
                        element.setValue(physicianName,
                                         charSet);
                        foundTags.add(element.tag);
                    }
                }

                if (institutionName != null)
                {
                    // set institution name
                    if (element.tag == DicomTag.TAG_0008_0080)
                    {
                        element.setValue(institutionName,
                                         charSet);
                        foundTags.add(element.tag);
                    }
                }

                if (institutionAddress != null)
                {
                    // set institution address
                    if (element.tag == DicomTag.TAG_0008_0081)
                    {
                        element.setValue(institutionAddress,
                                         charSet);
                        foundTags.add(element.tag);
                    }
                }

                if (department != null)
                {
                    // set department
                    if (element.tag == DicomTag.TAG_0008_1040)
                    {
                        element.setValue(department,
                                         charSet);
                        foundTags.add(element.tag);
                    }
                }

                if (stationName != null)
                {
                    // set station name
                    if (element.tag == DicomTag.TAG_0008_1010)
                    {
                        element.setValue(stationName,
                                         charSet);
                        foundTags.add(element.tag);
                    }
                }

                if (phoneNumber != null)
                {
                    // set telephone numbers
                    if (element.tag == DicomTag.TAG_0010_2154 ||
                            element.tag == DicomTag.TAG_0040_1103)
                    {
                        element.setValue(phoneNumber,
                                         charSet);
                        foundTags.add(element.tag);
                    }
                }

                // The same arguments are passed into the first value of the sequence. Tags changed
                // inside it are appended to this group's result.
                if (element.vr == VR.SEQUENCE)
                {
                    // recurse into the Sequence
                    Object[] values = element.getValues();
                    if (values != null && values.length > 0)
                    {
                        DicomSequence DicomSequence = (DicomSequence) values[0];
                        foundTags.addAll(DicomSequence.findElements(patientName,
                                                                    patientID,
                                                                    birthDate,
                                                                    clearPatientSex,
                                                                    patientAddress,
                                                                    reserved,
                                                                    accessionNumber,
                                                                    anonymise,
                                                                    personName,
                                                                    physicianName,
                                                                    institutionName,
                                                                    institutionAddress,
                                                                    department,
                                                                    stationName,
                                                                    phoneNumber,
                                                                    withSequences,
                                                                    charSet));
                    }
                }
            }
        }
        catch (DCMException e)
        {
            // Value errors while setting become InternalError, so a failure part-way leaves
            // earlier elements already changed.
            throw new InternalError(e.getMessage());
        }
        catch (DCMValueException e)
        {
            throw new InternalError(e.getMessage());
        }

        // Tags are listed in the order they were changed. Nested sequence tags follow their
        // sequence element.
        return foundTags;

    } // end of findElements() method

    /**
     * This is 31,536,000 seconds, a 365-day year.
     */
    private static final int SECONDS_PER_YEAR = 365 * 24 * 60 * 60; // for converting age in seconds into age in years

    /**
     * Write this dicomGroup to the output stream. If a group length element is present,
     * its value is recalculated first.
     *
     * @param out  An OutputStream.
     * @param syntax The transfer syntax of the data to be written out.
     * @return the number of bytes that were written to the output stream.
     * @throws IOException if there's an error writing to the stream.
     */
    long writeGroup(OutputStream out,
                    Uid syntax)
            throws DCMValueException, IOException
    {
        // When the lookup finds a group length element, its value is recalculated and stored
        // before writing, so the written length matches the elements that follow.
        if (this.findElement(DicomTag.of((short) this.group, (short) 0)) != null)
            this.encodedLength(syntax, true);

        // write the bytes for the elements that make up the group
        long count = 0;
        // Elements are written in list order, which is ascending element number.
        for (DicomElement element : this.elements)
        {
            count += element.write(out, syntax);
        }

        return count;
    } // end of writeGroup() method

    /**
     * Get the combined encoded length of all the elements, including the group length element.
     *
     * @param syntax The Transfer Syntax describing how the encoded length is to be calculated.
     * @exception DCMValueException if there is any other error.
     * @return the encoded length of this
     */
    int getEncodedLength(Uid syntax)
            throws DCMValueException
    {
        // As a side effect, this inserts or replaces the group length element.
        return this.encodedLength(syntax, true);

    } // end of getEncodedLength() method


    /**
     * Get the combined encoded length of all the elements.
     * Optionally, a group length element holding the length of the other elements is added.
     *
     * @param syntax               The Transfer Syntax describing how the encoded length is to be calculated.
     * @param startWithGroupLength if true, the group length element is set and counted.
     * @exception DCMValueException if there is any other error.
     * @return the encoded length of this
     */
    private int encodedLength(Uid syntax,
                              boolean startWithGroupLength)
            throws DCMValueException
    {
        // A group length element is put into the group even if there was none before. The returned
        // total includes that element's own encoded size.
        if (startWithGroupLength)
        {
            // find out our length not including the group length, then
            // store it in the group length pseudo Element so we're
            // able to write it out to the stream correctly.

            int length = this.encodedLength(syntax, false);

            // add the length to the pseudo Element -- make sure it gets added in the right place.
            try
            {
                // The value stored covers every element except element 0. For example, elements of
                // 20 and 30 bytes give a stored length of 50.
                DicomTag groupLengthTag = DicomTag.of((short) this.group, (short) 0);
                this.putElement(new DicomElement(groupLengthTag, length));
            }
            catch (TagMismatchException e)
            {
                // A failure is only logged, and the total below is still returned.
                DicomDebug.printDebug("DCM", "error in Group.getEncodedLength(): " + e.getMessage());
            }
            catch (DCMException e)
            {
                DicomDebug.printDebug("DCM", "error in Group.getEncodedLength(): " + e.getMessage());
            }
        }

        int encodedLength = 0;
        // get the combined length of the elements
        for (DicomElement element : this.elements)
        {
            // Skipping element 0 keeps the stored length from including itself.
            if (!startWithGroupLength && element.tag.element() == 0)
                continue; // skip the group length pseudo element.
            encodedLength += element.encodedLength(syntax);
        }

        return encodedLength;

    } // end of encodedLength() method

    /**
     * Get a string representation of this.
     */
    @Override
    public String toString()
    {
        StringBuilder returnString = new StringBuilder("Group " +
                DicomTag.toHex(this.group) + ":" +
                com.velsavia.platform.Platform.LINE_SEPARATOR);
        for (DicomElement element : this.elements)
            returnString.append(element.toString() + com.velsavia.platform.Platform.LINE_SEPARATOR);

        return returnString.toString();

    } // end of toString() method

    public DicomGroup copy()
    {
        DicomGroup copy;
        try
        {
            // Object.clone copies the group number and the reference to the same element list.
            DicomGroup pristine = (DicomGroup) super.clone();

            // the clone shares the list of elements with this group
            copy = pristine;

            // a new list of elements, BUT  ....
            copy.elements  = new ArrayList<DicomElement>(this.elements.size());
            // we need to add COPIES of the elements
            for (DicomElement element : this.elements)
                copy.elements.add(element.copy());

            // The copy has its own list of copied elements, so changing the copy's elements leaves
            // this group unchanged.
            return copy;
        }
        catch (CloneNotSupportedException e)
         {
             // won't happen
            throw new InternalError(e.getMessage());
        }

    } // end of copy() method

    @Override
    public Object clone()
    {
        // clone delegates to copy, so it is deep in the same way as copy.
        return this.copy();

    } // end of clone() method

} // end of Group class
