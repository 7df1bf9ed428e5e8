package com.velsavia.dicom;

import com.velsavia.util.InvalidArgumentException;

/**
 * The part of the body examined, as held in the DICOM Body Part Examined attribute (0018,0015).
 * The DICOM defined term of each constant is what is written to DICOM objects.
 *
 */
public enum BodyPart
{
    ABDOMEN("ABDOMEN", "Abdomen"),
    ABDOMENPELVIS("ABDOMENPELVIS", "Abdomen and pelvis"),
    ANKLE("ANKLE", "Ankle"),
    ARM("ARM", "Arm"),
    BRAIN("BRAIN", "Brain"),
    BREAST("BREAST", "Breast"),
    CHEST("CHEST", "Chest"),
    CHESTABDOMEN("CHESTABDOMEN", "Chest and abdomen"),
    CLAVICLE("CLAVICLE", "Clavicle"),
    COCCYX("COCCYX", "Coccyx"),
    CSPINE("CSPINE", "Cervical spine"),
    ELBOW("ELBOW", "Elbow"),
    EXTREMITY("EXTREMITY", "Extremity"),
    FOOT("FOOT", "Foot"),
    HAND("HAND", "Hand"),
    HEAD("HEAD", "Head"),
    HEADNECK("HEADNECK", "Head and neck"),
    HEART("HEART", "Heart"),
    HIP("HIP", "Hip"),
    JAW("JAW", "Jaw"),
    KIDNEY("KIDNEY", "Kidney"),
    KNEE("KNEE", "Knee"),
    LEG("LEG", "Leg"),
    LIVER("LIVER", "Liver"),
    LSPINE("LSPINE", "Lumbar spine"),
    NECK("NECK", "Neck"),
    PELVIS("PELVIS", "Pelvis"),
    PROSTATE("PROSTATE", "Prostate"),
    SHOULDER("SHOULDER", "Shoulder"),
    SKULL("SKULL", "Skull"),
    SPINE("SPINE", "Spine"),
    SSPINE("SSPINE", "Sacral spine"),
    THIGH("THIGH", "Thigh"),
    TSPINE("TSPINE", "Thoracic spine"),
    WHOLEBODY("WHOLEBODY", "Whole body"),
    WRIST("WRIST", "Wrist");

    /**
     * The DICOM defined term.
     */
    private final String code;

    /**
     * The human-readable label.
     */
    private final String label;

    private BodyPart(final String code, final String label)
    {
        this.code = code;
        this.label = label;
    }

    /**
     * Gets the BodyPart from its DICOM defined term or its label, ignoring case and surrounding
     * white space.
     *
     * @param s the String to parse.
     * @return the BodyPart.
     * @throws InvalidArgumentException if the String is not a body part.
     */
    public static BodyPart parse(final String s)
            throws InvalidArgumentException
    {
        if (s != null)
        {
            final String trimmed = s.trim();
            for (BodyPart bodyPart : values())
                if (bodyPart.code.equalsIgnoreCase(trimmed) || bodyPart.label.equalsIgnoreCase(trimmed))
                    return bodyPart;
        }
        throw new InvalidArgumentException("unknown body part \"" + s + "\"");
    }

    /**
     * Get the label.
     *
     * @return the human-readable label.
     */
    public String getLabel()
    {
        return this.label;
    }

    /**
     * Gets the DICOM defined term for this body part.
     *
     * @return the DICOM defined term.
     */
    @Override
    public String toString()
    {
        return this.code;
    }
} // end of BodyPart enum
