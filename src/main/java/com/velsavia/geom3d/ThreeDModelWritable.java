package com.velsavia.geom3d;

import java.io.PrintStream;

/**
 * Interface for objects that can be written to 3-D model files.
 *
 */
public interface ThreeDModelWritable {

    /**
     * Writes the 3-D model to the output stream.
     * No start and end lines must be written.
     *
     * @param modelType The output model type.
     * @param ps        The output stream.
     */
    public void writeModel(ThreeDModelType modelType, PrintStream ps);

} // interface ThreeDModelWritable
