package com.velsavia.dynamic;

/**
 * A DynamicResult structure to hold a calculated CBF value.
 */
class ASLResult extends DynamicResult {

    /**
     * Constructor.
     *
     * @param asl the ASL analysis that produced this result
     * @param cbf CBF value
     * @param cbfStats statistics for the CBF value
     * @param aslStdError Standard error on CBF value (in the same units as cbf).
     */
    ASLResult(final ASL asl,
              final float cbf,
              final float[] cbfStats,
              final float aslStdError) {
        // The single CBF value is wrapped as a one-element array. The superclass takes the
        // standard error before the statistics, which is the reverse of this constructor's order.
        super(asl, new float[]{cbf}, aslStdError, cbfStats);
    }

    /**
     * Get a title for display.
     *
     * @return the title string
     */
    @Override
    public String getResultTitle() {
        return "ASL";
    }

}
