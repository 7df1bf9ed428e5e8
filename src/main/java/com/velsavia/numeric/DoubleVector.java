/*
 * A vector of doubles stored in a plain double[] that it exposes directly. Element access reads
 * and writes that array in place. rescale, normalize, copy, slice and concat each return a new
 * DoubleVector built on a fresh array. The binary and text readers replace the array with one
 * sized from the length they read first, and they match the layout the writers produce.
 */
package com.velsavia.numeric;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * A 1D value vector.
 * @see NumericVector
 */
public class DoubleVector extends AbstractNumericVector<double[]>
                          implements Cloneable
{
    /**
     * Returns a vector whose values array is null until one of the read methods or a direct
     * assignment sets it.
     */
    public DoubleVector emptyVector() { return new DoubleVector(); }

    private static final long serialVersionUID = 1L;

    public DoubleVector() {

    }

    public DoubleVector(int length) {
        this.values = new double[length];
    }

    /**
     * Wraps the given array without copying it, so later changes made through either reference are
     * seen by both.
     */
    public DoubleVector(double[] values) {
        this.values = values;
    }

    @Override
    public double getElement(int i) {
        return this.values[i];
    }

    public double valueAt(int i) {
        return this.values[i];
    }

    @Override
    public void setElement(int index, double value) {
        // Both setters write straight into the shared backing array.
        storeAt(value, index);
    }

    void storeAt(double value, int i) {
        this.values[i] = value;
    }


    /**
     * Maps each element to (v - min) / (max - min) and clamps the result to [0, 1]. For example, 7
     * with min 2 and max 12 gives 0.5, and 15 gives 1.3, which is clamped to 1.0. mins and maxs
     * must be at least as long as the vector.
     */
    @Override
    public DoubleVector rescale(double[] mins, double[] maxs) {
        double[] result = this.toArray();
        for (int i = 0; i < result.length; i++) {
            result[i] -= mins[i];
            result[i] /= (maxs[i] - mins[i]);
            if (result[i] < 0.0D) result[i] = 0.0D;
            if (result[i] > 1.0D) result[i] = 1.0D;
        }
        return new DoubleVector(result);
    }

    @Override
    public DoubleVector rescale(double min, double max) {
        double[] result = this.toArray();
        for (int i = 0; i < result.length; i++) {
            result[i] -= min;
            result[i] /= (max - min);
            if (result[i] < 0.0D) result[i] = 0.0D;
            if (result[i] > 1.0D) result[i] = 1.0D;
        }
        return new DoubleVector(result);
    }

    /**
     * Divides by the plain sum of the elements, not by their absolute values. [1, 3] has a sum of
     * 4 and gives [0.25, 0.75].
     */
    @Override
    public DoubleVector normalize() {
        double[] result = this.toArray();
        double norm = 0.0D;
        for (int i = 0; i < result.length; i++) norm += result[i];
        for (int j = 0; j < result.length; j++) {
            result[j] = result[j] / norm;
        }
        return new DoubleVector(result);
    }

    /**
     * Sums each element raised to the power p, then takes the p-th root. With p = 2, [3, 4] gives
     * 25, then 5, then [0.6, 0.8].
     */
    @Override
    public DoubleVector normalizeLp(double p) {
        double[] result = this.toArray();
        double norm = 0.0D;
        for (int i = 0; i < result.length; i++) norm += Math.pow(result[i], p);
        double p_root = 1.0D / p;
        double pnorm = Math.pow(norm, p_root);
        for (int j = 0; j < result.length; j++)
            result[j] = result[j] / pnorm;

        return new DoubleVector(result);
    }

    public DoubleVector deepCopy() {
        try
        {
            // super.clone() copies only the field reference, so values is cloned next to stop the
            // copy sharing its array. The catch cannot trigger, because this class implements
            // Cloneable.
            DoubleVector clone = (DoubleVector)super.clone();
            clone.values = this.values.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getName()+ Arrays.toString(this.values);
    }

    @Override
    public DoubleVector copy() {
        return new DoubleVector(toArray());
    }
    @Override
    public double[] toArray() {
        double[] output = new double[this.values.length];
        for (int i = 0; i < this.values.length; i++) output[i] = this.values[i]; return output;
    }

    @Override
    public int length() {
        return this.values.length;
    }

    /**
     * Writes the length first, so readBinary knows how many doubles to read back.
     */
    public void writeBinary(DataOutput out) throws IOException {
        out.writeInt(this.values.length);
        for (int i = 0; i < this.values.length; i++) out.writeDouble(this.values[i]);
    }

    /**
     * Writes the length on one line, then the values separated by spaces with a trailing space.
     * readText trims that space before splitting.
     */
    public void writeText(PrintWriter out) {
        out.println(this.values.length);
        for (int i = 0; i < this.values.length; i++) out.print(Double.toString(this.values[i]) + " ");
        out.println();
    }


    public void readBinary(DataInput in) throws IOException {
        int len = in.readInt();
        this.values = new double[len];
        for (int i = 0; i < len; i++) this.values[i] = in.readDouble();
    }

    public void readText(Scanner in) {
        int len = Integer.parseInt(in.nextLine());
        this.values = new double[len];
        // Extra tokens beyond len are ignored. Fewer than len tokens throws
        // ArrayIndexOutOfBoundsException.
        String[] data = in.nextLine().trim().split(" ");
        for (int i = 0; i < len; i++)
            this.values[i] = Double.parseDouble(data[i]);
    }

    public byte[] magicBytes() {
        // Takes the first two characters of the runtime class name, adds "FV", and encodes the
        // result with the platform default charset.
        return (getClass().getName().substring(0, 2) + "FV").getBytes();
    }

    public String typeTag() {
        return getClass().getName() + " ";
    }

    /**
     * Copies this vector first, then each argument in turn at the running offset k. Lengths 2, 3
     * and 1 give a length of 6, with copies at offsets 0, 2 and 5.
     */
    public DoubleVector concat(DoubleVector... vectors) {
        int length = this.values.length;
        for (int i = 0; i < vectors.length; i++)
            length += ((vectors[i]).values).length;
        double[] output = new double[length];
        System.arraycopy(this.values, 0, output, 0, this.values.length);

        //copy vectors
        int k = this.values.length;

        for (int j = 0; j < vectors.length; j++) {
            System.arraycopy((vectors[j]).values, 0, output, k, (vectors[j]).values.length);
            k += (vectors[j]).values.length;
        }

        return new DoubleVector(output);
    }

    public DoubleVector concat(List<DoubleVector> vectors) {
        int length = this.values.length;
        for (int i = 0; i < vectors.size(); i++)
            length += ((vectors.get(i)).values).length;
        double[] output = new double[length];
        System.arraycopy(this.values, 0, output, 0, this.values.length);

        //copy vectors
        int k = this.values.length;

        for (int j = 0; j < vectors.size(); j++) {
            System.arraycopy((vectors.get(j)).values, 0, output, k, (vectors.get(j)).values.length);
            k += (vectors.get(j)).values.length;
        }

        return new DoubleVector(output);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public boolean equals(Object obj) {
        // Any DoubleVector subclass with equal contents is equal, which matches hashCode being
        // based only on the array contents.
        if (!(obj instanceof DoubleVector)) return false;
        return Arrays.equals(this.values, ((DoubleVector)obj).values);
    }

    public DoubleVector tailVector(int k) {

        // Arrays.copyOfRange throws if k is greater than the length, and gives an empty vector
        // when k equals the length.
        return new DoubleVector(Arrays.copyOfRange(this.values, k, this.values.length));
    }

    public DoubleVector subVector(int k1, int k2) {
        // k2 is exclusive. A k2 past the end pads the result with zeros instead of throwing.
        return new DoubleVector(Arrays.copyOfRange(this.values, k1, k2));
    }

    @Override
    public DoubleVector slice(int k1, int k2) {
        return subVector(k1, k2);
    }

    @Override
    public DoubleVector tail(int k) {
        return tailVector(k);
    }

    @Override
    public NumericVector asNumericVector() {
        return this;
    }

    @Override
    public Object clone() {
        return deepCopy();
    }

}
