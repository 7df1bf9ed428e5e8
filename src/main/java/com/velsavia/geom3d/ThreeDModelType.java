package com.velsavia.geom3d;

/**
 * The type of a 3-D model.
 * Not all types of 3-D model may be read.
 *
 */
public enum ThreeDModelType {
    /**
     * Virtual reality modelling language model.
     */
    VRML("Virtual Reality Modelling Language", "wrl"),
    /**
     * Wavefront OBJ model.
     */
    OBJ("Wavefront Technologies OBJ", "obj"),
    /**
     * Stereolithography model.
     */
    STL("Stereolithography", "stl");

    /**
     * A description of the model type.
     */
    public final String description;
    /**
     * The file extension that denotes the type.
     */
    public final String fileExtension;

    /**
     * Constructor for a 3-D model type.
     *
     * @param description   the model type description.
     * @param fileExtension the file extension (without the leading dot).
     */
    ThreeDModelType(final String description, final String fileExtension) {
        // fileExtension has no leading dot and is matched with endsWith against a lower-cased
        // path, so it must stay lower case.
        this.description = description;
        this.fileExtension = fileExtension;
    } // constructor

} // enum ThreeDModelType
