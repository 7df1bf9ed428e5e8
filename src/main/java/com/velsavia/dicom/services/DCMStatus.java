package com.velsavia.dicom.services;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.TreeSet;

/**
 * DICOM response status, as carried by a {@link ResponseMessage}.
 */
public class DCMStatus
        implements Comparable
{
    /**
     * The set of known statuses, filled on demand.
     *
     * @see #fromCode(int code)
     */
    private static final TreeSet<DCMStatus> knownStatuses = new TreeSet<DCMStatus>();

    /**
     * Returns the status associated with a status code.
     * <p>
     * If the status has already been put in the {@link #knownStatuses} set, the already-created status is returned.
     *
     * @param code the status code.
     * @return The status indicated by a status code.
     */
    public static DCMStatus fromCode(int code)
    {
        // default description:
        String description = "failed to respond";
        // The mask tests check that every bit of the mask is set, not a range: 0xfe00 & 0xc000 ==
        // 0xc000, so 0xfe00 also takes the first branch. Only an unlisted code keeps this
        // description; a listed code returns its constant instead.
        if ((code & 0xc000) == 0xc000)
            description = "failed to respond";
        else if ((code & 0xb000) == 0xb000)
            description = "warning";

        // This provisional status is the lookup key for knownStatuses, which compares by code
        // only. It is also the result when no constant matches.
        DCMStatus newStatus = new DCMStatus(code, description);

        // TreeSet is not thread-safe, so every access holds its monitor. The reflective scan below
        // runs outside the lock.
        synchronized (knownStatuses)
        {
            // Only matched constants are ever cached. An unlisted code is never added, so each
            // call for it repeats the field scan.
            if (knownStatuses.contains(newStatus))
            {
                // ceiling returns the stored element that compares equal to the key. The caller
                // gets the cached constant with its own description, not newStatus.
                return knownStatuses.ceiling(newStatus);
            }
        }

        // otherwise iterate through the static DCMStatus objects defined in this class to check if we can find
        // an exact match. If there is one, we'll put it in the knownStatuses tree set.
        for (Field field : DCMStatus.class.getDeclaredFields())
        {
            // This test skips code, description and knownStatuses, leaving the public constants.
            // Codes must stay unique among them: the first match wins, and getDeclaredFields gives
            // no order.
            if (field.getType().equals(DCMStatus.class)
                    && Modifier.isStatic(field.getModifiers()))
            {
                try
                {
                    // A null receiver is valid for a static field.
                    DCMStatus status = (DCMStatus)field.get(null);
                    if (code == status.code)
                    {
                        synchronized (knownStatuses)
                        {
                            // Two threads may both reach this line for the same code; the set
                            // keeps only one, since the entries compare equal.
                            knownStatuses.add(status);
                        }
                        // A listed code always yields its shared constant, so identity comparison
                        // against the constants holds for it.
                        return status;
                    }
                }
                catch (IllegalAccessException ex)
                {
                    // Ignore
                }
            }
        }
        // if we got to here, there is no match, so return the newStatus we created.
        return newStatus;
    } // fromCode

    /**
     * Status 0000 (successful completion).
     */
    public static final DCMStatus SUCCESS = new DCMStatus(0x0000, "successful completion");

    /**
     * Status ff00 (continuing).
     */
    public static final DCMStatus CONTINUING = new DCMStatus(0xff00, "continuing");

    /**
     * Status ff01 (continuing but with warnings).
     */
    public static final DCMStatus CONTINUING_WITH_WARNINGS = new DCMStatus(0xff01, "continuing but with warnings");

    /**
     * Status fe00 (cancelled).
     */
    public static final DCMStatus CANCELLED = new DCMStatus(0xfe00, "cancelled");

    /**
     * Status 0107 (attribute list error).
     */
    public static final DCMStatus ATTRIBUTE_LIST_ERROR = new DCMStatus(0x0107, "attribute list error");

    /**
     * Status 0116 (attribute value out of range).
     */
    public static final DCMStatus ATTRIBUTE_VALUE_OUT_OF_RANGE = new DCMStatus(0x0116, "attribute value out of range");

    /**
     * Status 0122 (SOP class not supported).
     */
    public static final DCMStatus SOP_CLASS_NOT_SUPPORTED = new DCMStatus(0x0122, "SOP class not supported");

    /**
     * Status 0119 (class-instance conflict).
     */
    public static final DCMStatus CLASS_INSTANCE_CONFLICT = new DCMStatus(0x0119, "class instance conflict");

    /**
     * Status 0111 (duplicate SOP instance).
     */
    public static final DCMStatus DUPLICATE_SOP_INSTANCE = new DCMStatus(0x0111, "duplicate SOP instance");

    /**
     * Status 0210 (duplicate invocation).
     */
    public static final DCMStatus DUPLICATE_INVOCATION = new DCMStatus(0x0210, "duplicate invocation");

    /**
     * Status 0115 (invalid argument value).
     */
    public static final DCMStatus INVALID_ARGUMENT_VALUE = new DCMStatus(0x0115, "invalid argument value");

    /**
     * Status 0106 (invalid attribute value).
     */
    public static final DCMStatus INVALID_ATTRIBUTE_VALUE = new DCMStatus(0x0106, "invalid attribute value");

    /**
     * Status 0117 (invalid object instance).
     */
    public static final DCMStatus INVALID_OBJECT_INSTANCE = new DCMStatus(0x0117, "invalid object instance");

    /**
     * Status 0120 (missing attribute).
     */
    public static final DCMStatus MISSING_ATTRIBUTE = new DCMStatus(0x0120, "missing attribute");

    /**
     * Status 0121 (missing attribute value).
     */
    public static final DCMStatus MISSING_ATTRIBUTE_VALUE = new DCMStatus(0x0121, "missing attribute value");

    /**
     * Status 0212 (mis-typed argument).
     */
    public static final DCMStatus MIS_TYPED_ARGUMENT = new DCMStatus(0x0212, "mis-typed argument");

    /**
     * Status 0114 (no such argument).
     */
    public static final DCMStatus NO_SUCH_ARGUMENT = new DCMStatus(0x0114, "no such argument");

    /**
     * Status 0105 (no such attribute).
     */
    public static final DCMStatus NO_SUCH_ATTRIBUTE = new DCMStatus(0x0105, "no such attribute");

    /**
     * Status 0113 (no such event type).
     */
    public static final DCMStatus NO_SUCH_EVENT_TYPE = new DCMStatus(0x0113, "no such event type");

    /**
     * Status 0112 (no such object instance).
     */
    public static final DCMStatus NO_SUCH_OBJECT_INSTANCE = new DCMStatus(0x0112, "no such object instance");

    /**
     * Status 0118 (no such SOP class).
     */
    public static final DCMStatus NO_SUCH_SOP_CLASS = new DCMStatus(0x0118, "no such SOP class");

    /**
     * Status 0110 (processing failure).
     */
    public static final DCMStatus PROCESSING_FAILURE = new DCMStatus(0x0110, "processing failure");

    /**
     * Status 0213 (resource limitation).
     */
    public static final DCMStatus RESOURCE_LIMITATION = new DCMStatus(0x0213, "resource limitation");

    /**
     * Status 0211 (unrecognised operation).
     */
    public static final DCMStatus UNRECOGNISED_OPERATION = new DCMStatus(0x0211, "unrecognised operation");

    /**
     * Status 0123 (no such action type).
     */
    public static final DCMStatus NO_SUCH_ACTION_TYPE = new DCMStatus(0x0123, "no such action type");

    /**
     * Status 0124 (not authorised to perform this action).
     */
    public static final DCMStatus NOT_AUTHORISED = new DCMStatus(0x0124, "not authorised to perform this action");

    /**
     * Status a700 (out of resources).
     */
    public static final DCMStatus OUT_OF_RESOURCES = new DCMStatus(0xa700, "out of resources");

    /**
     * Status a900 (dataset does not match SOP class).
     */
    public static final DCMStatus DATASET_DOES_NOT_MATCH_SOP_CLASS = new DCMStatus(0xa900,
            "dataset does not match SOP class");

    /**
     * Status c000 (unable to process/cannot understand).
     */
    public static final DCMStatus UNABLE_TO_PROCESS = new DCMStatus(0xc000, "unable to process/cannot understand");

    /**
     * Status a701 (unable to calculate match count).
     */
    public static final DCMStatus UNABLE_TO_CALCULATE_MATCH_COUNT = new DCMStatus(0xa701,
            "unable to calculate match count");

    /**
     * Status a702 (unable to perform sub-operations).
     */
    public static final DCMStatus UNABLE_TO_PERFORM_SUB_OPERATIONS = new DCMStatus(0xa702,
            "unable to perform sub-operations");

    /**
     * Status c100 (more than one match found).
     */
    public static final DCMStatus MORE_THAN_ONE_MATCH = new DCMStatus(0xc100, "more than one match found");

    /**
     * Status c200 (unable to support requested template).
     */
    public static final DCMStatus UNABLE_TO_SUPPORT_TEMPLATE = new DCMStatus(0xc200,
            "unable to support requested template");

    /**
     * Status a801 (move destination unknown).
     */
    public static final DCMStatus MOVE_DESTINATION_UNKNOWN = new DCMStatus(0xa801, "move destination unknown");

    /**
     * Status aa00 (none of the frames requested were found in the SOP instance).
     */
    public static final DCMStatus NO_REQUESTED_FRAMES_FOUND = new DCMStatus(0xaa00,
            "none of the frames requested were found in the SOP instance");

    /**
     * Status aa01 (unable to create new object for this SOP class).
     */
    public static final DCMStatus UNABLE_TO_CREATE_OBJECT = new DCMStatus(0xaa01,
            "unable to create new object for this SOP class");

    /**
     * Status aa02 (unable to extract frames).
     */
    public static final DCMStatus UNABLE_TO_EXTRACT_FRAMES = new DCMStatus(0xaa02, "unable to extract frames");

    /**
     * Status aa03 (time-based request received for a non-time-based original SOP instance).
     */
    public static final DCMStatus TIME_BASED_REQUEST_NON_TIME_BASED_ORIGINAL = new DCMStatus(0xaa03,
            "time-based request received for a non-time-based original SOP instance");

    /**
     * Status aa04 (invalid request).
     */
    public static final DCMStatus INVALID_REQUEST = new DCMStatus(0xaa04, "invalid request");

    /**
     * Status b000 (complete but with failures or warnings).
     */
    public static final DCMStatus COMPLETE_WITH_FAILURES_OR_WARNINGS = new DCMStatus(0xb000,
            "complete but with failures or warnings");

    /**
     * Status b007 (dataset does not match SOP class).
     */
    public static final DCMStatus DATASET_MISMATCH_SOP_CLASS = new DCMStatus(0xb007, "datset does not match SOP class");

    /**
     * Status b006 (elements discarded during store).
     */
    public static final DCMStatus ELEMENTS_DISCARDED_DURING_STORE = new DCMStatus(0xb006, "elements discarded during store");

    /**
     * Status b600 (memory allocation unsupported).
     */
    public static final DCMStatus MEMORY_ALLOCATION_UNSUPPORTED = new DCMStatus(0xb600,
            "memory allocation unsupported");

    /**
     * Status b601 (film session printing (collation) unsupported).
     */
    public static final DCMStatus FILM_SESSION_COLLATION_UNSUPPORTED = new DCMStatus(0xb601,
            "film session printing (collation) unsupported");

    /**
     * Status b602 (film session SOP instance hierarchy does not contain image box SOP instances (empty page)).
     */
    public static final DCMStatus FILM_SESSION_EMPTY_PAGE = new DCMStatus(0xb602,
            "film session SOP instance hierarchy does not containimage box SOP instances (empty page)");

    /**
     * Status b604 (image size is bigger than image box size; the image has been demagnified).
     */
    public static final DCMStatus IMAGE_DEMAGNIFIED = new DCMStatus(0xb604,
            "image size is bigger than image box size; the image has been demagnified");

    /**
     * Status b609 (image size is bigger than image box size; the image has been cropped to fit).
     */
    public static final DCMStatus IMAGE_CROPPED = new DCMStatus(0xb609,
            "image size is bigger than image box size; the image has been cropped to fit");

    /**
     * Status b60a (image size or combined print image size is larger than the image box size;
     * image or combined print image has been decimated to fit).
     */
    public static final DCMStatus IMAGE_DECIMATED = new DCMStatus(0xb60a,
            "image size or combined print image size is larger than the image box size; " +
                    "image or combined print image has been decimated to fit");

    /**
     * Status c600 (no film box SOP instances).
     */
    public static final DCMStatus NO_FILM_BOX_SOP_INSTANCES = new DCMStatus(0xc600,
            "no film box SOP instances");

    /**
     * Status c601 (unable to create print job SOP instance).
     */
    public static final DCMStatus UNABLE_TO_CREATE_PRINT_JOB = new DCMStatus(0xc601,
            "unable to create print job SOP instance");

    /**
     * Status c603 (image size larger than image box size).
     */
    public static final DCMStatus IMAGE_LARGER_THAN_IMAGE_BOX = new DCMStatus(0xc603,
            "image size larger than image box size");

    /**
     * Status c613 (combined print image size is larger than the image box size).
     */
    public static final DCMStatus COMBINED_PRINT_IMAGE_LARGER_THAN_IMAGE_BOX = new DCMStatus(0xc613,
            "combined print image size is larger than the image box size");

    /**
     * Status b603 (film box SOP Instance hierarchy does not contain image box SOP instances (empty page)).
     */
    public static final DCMStatus FILM_BOX_EMPTY_PAGE = new DCMStatus(0xb603,
            "film box SOP Instance hierarchy does not contain image box SOP instances (empty page)");

    /**
     * Status c602 (unable to create print job SOP instance; print queue is full).
     */
    public static final DCMStatus PRINT_QUEUE_FULL = new DCMStatus(0xc602,
            "unable to create print job SOP instance; print queue is full");

    /**
     * Status b605 (Requested Min Density or Max Density outside of printer’s operating range.
     * The printer will use its respective minimum or maximum density value instead).
     */
    public static final DCMStatus DENSITY_OUT_OF_RANGE = new DCMStatus(0xb605,
            "Requested Min Density or Max Density outside of printer’s operating range. " +
                    "The printer will use its respective minimum or maximum density value instead");

    /**
     * Status c605 (insufficient memory in printer to store the image).
     */
    public static final DCMStatus INSUFFICIENT_PRINTER_MEMORY = new DCMStatus(0xc605,
            "insufficient memory in printer to store the image");

    /**
     * the result of operation.
     */
    public final int code;

    /**
     * human-readable description.
     */
    public final String description;

    /**
     * Constructor.
     *
     * @param code        the status code.
     * @param description the human-readable description of the status.
     */
    private DCMStatus(int code, String description)
    {
        // The constructor is private, so every instance is either a constant or built inside
        // fromCode.
        this.code = code;
        this.description = description;
    }

    /**
     * Extracts the status from a message.
     *
     * @param message the message to extract the status from.
     * @return the status, or <code>null</code> if the message has no status.
     * @throws DCMDecodeException if there is an error decoding the status.
     */
    public static DCMStatus fromDataset(RequestMessage message)
            throws DCMDecodeException
    {
        // An absent status element gives null, not an exception. The long value is narrowed to int
        // before lookup.
        DicomElement el = message.lookupElement(DicomTag.TAG_0000_0900);
        if (el != null)
            return DCMStatus.fromCode(el.getLong().intValue());
        // Callers must handle null separately from SUCCESS.
        return (DCMStatus)null;
    }

    /**
     * Extracts and returns the error comment from a message.
     *
     * @param message the message to extract the comment from.
     * @return the error comment.
     */
    public static String getErrorComment(RequestMessage message)
    {
        // The comment stays null when the element is absent.
        DicomElement el = message.lookupElement(DicomTag.TAG_0000_0902);
        String comment = null;
        if (el != null)
            comment = el.formatValue((DicomCharacterSet[])null);

        return comment;
    }

    /**
     * Returns true if this status indicates success.
     *
     * @return true if this status indicates success.
     */
    public boolean isSuccess()
    {
        // Only code 0 counts as success.
        return this.code == 0;
    }

    /**
     * Returns true if this object represents a DICOM warning status.
     *
     * @return true if this object represents a DICOM warning status.
     */
    public boolean isWarning()
    {
        // A code is a warning if it is 1, is 0x0107 or 0x0116, or has 0xb as its top nibble. For
        // example, 0xb604 & 0xf000 == 0xb000. These tests are independent of isFailure.
        return (this.code == 1)
                || this.code == ATTRIBUTE_LIST_ERROR.code
                || this.code == ATTRIBUTE_VALUE_OUT_OF_RANGE.code
                || (this.code & 0xf000) == 0xb000;
    }

    /**
     * Returns true if this object represents a DICOM failure status.
     *
     * @return true if this object represents a DICOM failure status.
     */
    public boolean isFailure()
    {
        // Example: 0xa700 & 0xf000 == 0xa000, so it is a failure. Any code in the 0x02xx range is
        // also a failure, e.g. 0x0212, and so is any 0x01xx code that is not a warning, e.g. 0x0122.
        return ((this.code & 0xff00) == 0x0100 && !this.isWarning())
                || (this.code & 0xff00) == 0x0200
                || (this.code & 0xf000) == 0xa000
                || (this.code & 0xf000) == 0xc000;
    }

    /**
     * Returns true if this object represents a DICOM cancelled status.
     *
     * @return true if this object represents a DICOM cancelled status.
     */
    public boolean isCancelled()
    {
        // This is an exact match against the CANCELLED code only.
        return this.code == 0xfe00;
    }

    /**
     * Returns true if this object represents a DICOM pending status.
     *
     * @return true if this object represents a DICOM pending status.
     */
    public boolean isPending()
    {
        // Only the two pending codes match, CONTINUING and CONTINUING_WITH_WARNINGS.
        return this.code == 0xff00 || this.code == 0xff01;
    }

    /**
     * @param o The comparison object.
     * @return True if the codes are equal.
     */
    @Override
    public boolean equals(Object o)
    {
        // Equality follows compareTo, so it agrees with the TreeSet ordering. Two statuses with
        // the same code are equal whatever their descriptions. Against a non-DCMStatus, compareTo
        // gives 1, so equals is false.
        return this.compareTo(o) == 0;
    }

    /**
     * @return the hashcode of the <code>code</code> value.
     */
    @Override
    public int hashCode()
    {
        // This is consistent with equals, because equal statuses share a code.
        return this.code;
    }

    /**
     * Compares this object with another.
     * Just compares the status codes.
     *
     * @param o The comparison object.
     * @return <0 if this object's code &lt; the compare object's code, 0 if this object's code == the compare object's code
     * or >0 if this object's code &gt; the compare object's code.
     */
    @Override
    public int compareTo(Object o)
    {
        if (o instanceof DCMStatus)
        {
            DCMStatus status = (DCMStatus)o;
            // The sign of the difference gives the order by code.
            return this.code - status.code;
        }
        else
            return 1;
    }

    /**
     * @return a String containing the status code and its description.
     */
    @Override
    public String toString()
    {
        // The code is printed in hex via DicomTag.toHex, with the description quoted.
        return "Status=" + DicomTag.toHex(this.code) + " (\"" + this.description + "\")";
    }

}
