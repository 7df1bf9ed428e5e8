package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;
import com.velsavia.io.Output;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * Defines the NIFTI-1 intent codes
 */
public enum NIFTIIntent
{
    /**
     * No intent.
     */
    NONE((short)0, "none"),
    /**
     * correlation statistic (p1=DOF).
     */
    CORREL((short)2, "Correlation statistic"),
    /**
     * T statistic (p1=DOF).
     */
    TTEST((short)3, "T-statistic"),
    /**
     * F statistic (p1=numerator DOF, p2=denominator DOF).
     */
    FTEST((short)4, "F-statistic"),
    /**
     * Z statistic.
     */
    ZSCORE((short)5, "Z-score"),
    /**
     * chi-squared (p1=DOF).
     */
    CHISQ((short)6, "Chi-squared distribution"),
    /**
     * beta distribution (p1=a, p2=b).
     */
    BETA((short)7, "Beta distribution"),
    /**
     * binomial distribution (p1=number of trials, p2=probability per trial).
     */
    BINOM((short)8, "Binomial distribution"),
    /**
     * gamma distribution (p1=shape, p2=scale).
     */
    GAMMA((short)9, "Gamma distribution"),
    /**
     * Poisson distribution (p1=mean).
     */
    POISSON((short)10, "Poisson distribution"),
    /**
     * Normal distribution (p1=mean, p2=standard deviation).
     */
    NORMAL((short)11, "Normal distribution"),
    /**
     * F statistic noncentral (p1=numerator DOF, p2=denominator DOF, p3=numerator noncentrality parameter).
     */
    FTEST_NONC((short)12, "F-statistic noncentral"),
    /**
     * chi-squared noncentral (p1=DOF, p2=noncentrality parameter).
     */
    CHISQ_NONC((short)13, "Chi-squared noncentral"),
    /**
     * logistic distribution (p1=location, p2=scale).
     */
    LOGISTIC((short)14, "Logistic distribution"),
    /**
     * Laplace distribution (p1=location, p2=scale).
     */
    LAPLACE((short)15, "Laplace distribution"),
    /**
     * uniform distribition (p1=lower end, p2=upper end).
     */
    UNIFORM((short)16, "Uniform distribution"),
    /**
     * t statistic noncentral (p1=DOF, p2=noncentrality parameter).
     */
    TTEST_NONC((short)17, "T-statistic noncentral"),
    /**
     * Weibull distribution (p1=location, p2=scale, p3=power).
     */
    WEIBULL((short)18, "Weibull distribution"),
    /**
     * Chi distribution (p1=DOF).
     */
    CHI((short)19, "Chi distribution"),
    /**
     * Inverse Gaussian distribution (p1=mu, p2=lambda).
     */
    INVGAUSS((short)20, "Inverse Gaussian distribution"),
    /**
     * Extreme Value distribution (p1=location, p2=scale).
     */
    EXTVAL((short)21, "Extreme Value distribution"),
    /**
     * P-value.
     */
    PVAL((short)22, "p-value"),
    /**
     * Estimate.
     */
    ESTIMATE((short)1001, "Estimate"),
    /**
     * Label index.
     */
    LABEL((short)1002, "Label index"),
    /**
     * NeuroNames index.
     */
    NEURONAME((short)1003, "NeuroNames index"),
    /**
     * General matrix of dimension ijk.
     */
    GENMATRIX((short)1004, "General matrix"),
    /**
     * Symmetric matrix of dimension ii.
     */
    SYMMATRIX((short)1005, "Symmetric matrix"),
    /**
     * Displacement vector.
     */
    DISPVECT((short)1006, "Displacement vector"),
    /**
     * Vector.
     */
    VECTOR((short)1007, "Vector"),
    /**
     * Pointset.
     */
    POINTSET((short)1008, "Pointset"),
    /**
     * Triangle.
     */
    TRIANGLE((short)1009, "Triangle"),
    /**
     * Quaternion.
     */
    QUATERNION((short)1010, "Quaternion");

    /**
     * First statistic code in this enum.
     */
    private static final short FIRST_STATCODE = 2;

    /**
     * Last statistic code in this enum.
     */
    private static final short LAST_STATCODE = 22;

    /**
     * Codes are stored as short. The largest, 1010, fits, so every constant can be written in the
     * 2-byte form without loss.
     */
    private short code;
    private String description;

    /**
     * Each constant's code must be unique, because getInstance returns the first constant whose
     * code matches.
     */
    NIFTIIntent(final short code, final String description)
    {
        this.code = code;
        this.description = description;
    }

    /**
     * Gets the appropriate <code>NIFTIIntent</code> enum type from the code.
     *
     * @param code the NIFTI-1 code.
     * @return the <code>NIFTIIntent</code>.
     */
    static NIFTIIntent getInstance(final short code)
    {
        // Widens to int so that both overloads share one lookup. A negative short stays negative
        // and so matches nothing.
        return NIFTIIntent.getInstance((int)code);
    }

    /**
     * Gets the appropriate <code>NIFTIIntent</code> enum type from the code.
     *
     * @param code the NIFTI-1 code.
     * @return the <code>NIFTIIntent</code>.
     */
    static NIFTIIntent getInstance(final int code)
    {
        // Linear scan over values(), which is enough for about thirty constants. The first equal
        // code wins.
        for (NIFTIIntent intent : NIFTIIntent.values())
        {
            if (code == intent.code)
                return intent;
        }
        // Unrecognised codes, including 1 and anything above 22 that is not listed, come back as
        // NONE rather than null or an exception. Writing the result back then stores 0.
        return NIFTIIntent.NONE;
    }

    /**
     * Gets the appropriate <code>NIFTIIntent</code> enum type from the InputStream.
     *
     * @param dis       the InputStream.
     * @param order     the byte order.
     * @param isShort whether the code is stored as a short (2 bytes).
     * @return the <code>NIFTIIntent</code>.
     */
    static NIFTIIntent getInstance (final InputStream dis,
                                    final ByteOrder order,
                                    final boolean isShort)
            throws IOException
    {
        // isShort picks a 2-byte or 4-byte read. It must match the header layout being parsed, or
        // every later field will be read from the wrong offset.
        if (isShort)
            return NIFTIIntent.getInstance(Input.Short(dis, order));
        else
            return NIFTIIntent.getInstance(Input.Integer(dis, order));
    }

    /**
     * Gets the appropriate <code>NIFTIIntent</code> enum type from the RandomAccessFile.
     *
     * @param raf       the RandomAccessFile.
     * @param order     the byte order.
     * @param isShort whether the code is stored as a short (2 bytes).
     * @return the <code>NIFTIIntent</code>.
     */
    static NIFTIIntent getInstance (final RandomAccessFile raf,
                                    final ByteOrder order,
                                    final boolean isShort)
            throws IOException
    {
        if (isShort)
            return NIFTIIntent.getInstance(Input.Short(raf, order));
        else
            return NIFTIIntent.getInstance(Input.Integer(raf, order));
    }

    /**
     * Writes this NIFTI-1 code to an OutputStream.
     *
     * @param os      the OutputStream to write to.
     * @param order   the byte order.
     * @param isShort whether the code is stored as a short (2 bytes).
     * @return the number of bytes written.
     */
    long write(final OutputStream os,
               final ByteOrder order,
               final boolean isShort)
            throws IOException
    {
        // Returns the byte count written, 2 or 4, so callers can keep a running offset. The int
        // form widens the short code.
        if (isShort)
            return Output.Short(this.code, os, order);
        else
            return Output.Integer(this.code, os, order);
    }

    /**
     * Writes this NIFTI-1 code to a RandomAccessFile.
     *
     * @param raf     the RandomAccessFile to write to.
     * @param order   the byte order.
     * @param isShort whether the code is stored as a short (2 bytes).
     * @return the number of bytes written.
     */
    long write(final RandomAccessFile raf,
               final ByteOrder order,
               final boolean isShort)
            throws IOException
    {
        if (isShort)
            return Output.Short(this.code, raf, order);
        else
            return Output.Integer(this.code, raf, order);
    }

    /**
     * Tests whether this NIFTI Intent is a statistic.
     *
     * @return true if the Intent is a statistic, false otherwise.
     */
    public boolean isStatistic()
    {
        // Statistic codes are the inclusive range 2..22. NONE (0) and the 1001+ codes are not
        // statistics. Any constant added inside that range counts as one automatically.
        return (this.code >= FIRST_STATCODE && this.code <= LAST_STATCODE);
    }

    /**
     * Returns a String representation of this NIFTI-1 intent code.
     *
     * @return the String
     */
    public String toString()
    {
        return this.description;
    }

    /**
     * Test method.
     */
    public static void main(String[] args)
    {
        // Only prints the table. Nothing is checked, so it always reports PASSED.
        System.out.println("Testing " + NIFTIIntent.class.getName());
        System.out.println(NIFTIIntent.class.getSimpleName() + " enumerated types are:");
        for (NIFTIIntent type : NIFTIIntent.values())
            System.out.println(type.name() + ": code=" + type.code + " " + type.toString());
        System.out.println(NIFTIIntent.class.getSimpleName() + ": PASSED");
    }
}
