package com.velsavia.apps.cest;

import com.velsavia.util.InvalidArgumentException;

/**
 * Class to hold frequency offsets for the command line options for CEST analysers.
 */
class FreqOffsets {

    private static final String GET_FREQ_OFFSETS_FROM_IMAGE = "getFreqOffsetsFromImage";
    private static final String GET_FROM_LIST = "getFromList";
    private static final String FREQ_LIST = "freqList";
    private static final String FIRST_FREQ = "firstFreq";
    private static final String LAST_FREQ = "lastFreq";
    private static final String N_FREQ_OFFSETS = "nFreqOffsets";

    private static final boolean ENABLED = true;
    private static final boolean DISABLED = false;

    private static final float MIN_FREQ = -3.0f;  // minimum value of CEST irr. frequency, range -3 to 3 ppm.
    private static final float MAX_FREQ = 3.0f;   // maximum value of CEST irr. frequency, range -3 to 3 ppm.

    private static final int DEFAULT_N_OFFSETS = 49;  // default number of frequency offsets unless set otherwise
    /**
     * linspace enforces the same lower bound by rejecting nOffsets <= 2.
     */
    private static final int MIN_N_OFFSETS = 3;       // minimum allowed number of frequency offsets
    private static final int MAX_N_OFFSETS = 1024;    // maximum allowed number of frequency offsets

    /**
     * Returns an array of floats holding the parsed frequency offsets.
     * The syntax of the arguments follows MATLAB style. To enumerate all frequency offsets, they can be separated by a
     * comma, e.g. "-2.5,1.0,0.4". To define only the first frequency offset, last frequency offset,
     * and number of frequency offsets in between, the syntax is firstFreqOffset:lastFreqOffset:nFreq,
     * e.g. -2.5:1.0:8
     *
     * @param freqOffsetSpecifier    the <code>String</code> that defines the frequency offsets to be processed.
     * @return the parsed frequency offsets.
     * @throws InvalidArgumentException if the frequencies were incorrectly specified
     */
    public static float[] parseOffsets(final String freqOffsetSpecifier)
            throws InvalidArgumentException {

        // The colon must come after the first character. A leading colon, as in ":1:5", falls
        // through to the list branch, where it fails to parse.
        if (freqOffsetSpecifier.indexOf(":") > 0) {
            // in MATLAB style as first:last:N
            String[] bits = freqOffsetSpecifier.split(":");
            // Exactly three parts are required. split drops trailing empty strings, so "1:2:"
            // yields two parts and is rejected.
            if (bits.length != 3)
                throw new InvalidArgumentException(freqOffsetSpecifier +
                                                           " is not a valid frequency offset specifier");

            float firstFreqOffset;
            try {
                firstFreqOffset = Float.parseFloat(bits[0]);
            } catch (NumberFormatException e) {
                throw new InvalidArgumentException(bits[0] + " is not a valid frequency offset");
            }

            float lastFreqOffset;
            try {
                lastFreqOffset = Float.parseFloat(bits[1]);
            } catch (NumberFormatException e) {
                throw new InvalidArgumentException(bits[1] + " is not a valid frequency offset");
            }

            int nFreqOffsets;
            try {
                nFreqOffsets = Integer.parseInt(bits[2]);
            } catch (NumberFormatException e) {
                throw new InvalidArgumentException(bits[2] +
                                                           " is not a valid integer number of offsets");
            }

            return linspace(firstFreqOffset, lastFreqOffset, nFreqOffsets);

        } else {
            // it's a comma separated list
            String[] freqOffsetsStr = freqOffsetSpecifier.split(",");
            float[] freqOffsets = new float[freqOffsetsStr.length];
            for (int i = 0; i < freqOffsetsStr.length; i++) {
                try {
                    freqOffsets[i] = Float.parseFloat(freqOffsetsStr[i]);
                } catch (NumberFormatException e) {
                    throw new InvalidArgumentException(freqOffsetsStr[i] +
                                                               " is not a valid frequency offset");
                }
            }
            return freqOffsets;
        }
    }

    /**
     * Return N floats from first to last offset, like the linspace() function in MATLAB.
     *
     * @param firstFreq the first offset to return.
     * @param lastFreq  the last offset to return.
     * @param nOffsets  the number of offsets to return.
     * @return a <code>float[]</code> array, length <code>n</code>, of floats.
     * @throws InvalidArgumentException if there are insufficient offsets specified.
     */
    static float[] linspace(float firstFreq, float lastFreq, int nOffsets)
            throws InvalidArgumentException {
        // Rejects zero and negative counts before allocating the array, which would otherwise
        // throw NegativeArraySizeException.
        if (nOffsets <= 2)
            throw new InvalidArgumentException(nOffsets + " is not a valid number of frequency offsets");

        float[] result = new float[nOffsets];

        // The division is done in float, then widened to double. For example, -2.5:1.0:8 gives
        // step 3.5 / 7 = 0.5 and values -2.5, -2.0, ..., 1.0.
        double step = (lastFreq - firstFreq) / (nOffsets - 1);
        double f = firstFreq;
        // Values are built by repeated addition, so the last one may differ from lastFreq by
        // rounding. lastFreq below firstFreq gives a descending list.
        for (int i = 0; i < nOffsets; i++) { // populate result array
            result[i] = (float) f;
            f += step;
        }

        return result;
    }
}
