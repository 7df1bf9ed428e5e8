package com.velsavia.image;

import com.velsavia.util.BitSet;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * A container for the pixels of an image with {@code nDim} dimensions.
 * <p>
 * This abstract class has separate subclasses for the various data types:
 * <ul>
 * <li>{@link BinaryPixArray}, for BINARY data,</li>
 * <li>{@link BytePixArray}, for BYTE data,</li>
 * <li>{@link UBytePixArray}, for UBYTE data,</li>
 * <li>{@link ShortPixArray}, for SHORT data,</li>
 * <li>{@link UShortPixArray}, for USHORT data,</li>
 * <li>{@link IntPixArray}, for INT data,</li>
 * <li>{@link UIntPixArray}, for UINT data,</li>
 * <li>{@link LongPixArray}, for LONG data,</li>
 * <li>{@link FloatPixArray}, for FLOAT data,</li>
 * <li>{@link ComplexPixArray}, for COMPLEX data,</li>
 * <li>{@link DoublePixArray}, for DOUBLE data,</li>
 * <li>{@link DoubleComplexPixArray}, for DOUBLECOMPLEX data,</li>
 * <li>{@link RGBInterlacedPixArray}, for RGB_INTERLACED data,</li>
 * <li>{@link RGBByPlanePixArray}, for RGB_BY_PLANE data,</li>
 * <li>{@link ColourPackedPixArray}, for COLOURPACKED data,</li>
 * </ul>
 * <p>
 * To obtain a <code>PixArray</code> object, call the factory method:
 * <blockquote><pre>
 * PixArray pixArray = PixArray.getInstance(type, nDim, dims);
 * </pre></blockquote>
 * <p>
 * The <code>type</code> of data is defined by the <code>PixelDataType</code> enum.
 * <p>
 * The pixel array may be recovered using a call to the {@link #getPix() getPix} method.
 * Pixels may be copied to or from the pixel array with the methods {@link #getPutPix(Object, int[], int[], PixelOp) getPutPix} and
 * {@link #getPutSlice(Object, int, PixelOp) getPutSlice}.
 * <p>
 * @see Histogram
 * @see PixelOp
 */
public abstract class PixArray implements Cloneable
   {
   /**
    * The total number of pixels.
    */
   int npixels;

   /**
    * The number of dimensions associated with the image.
    */
   int nDim = 0;

   /**
    * The number of pixels in each dimension.
    */
   final int[] dims = new int[10]; // max 10 dimensions

   /**
    * Pixel data type.
    */
   public final PixelDataType dataType;

   /**
    * The buffer size.
    */
   static final int BUFFER_SIZE = 5120;

   /**
    * The number of one-dimensional array elements required to hold the pixel array.
    * <p>
    * This value is the number of pixels times the number of array elements per pixel.
    */
   int nArrayElts;


   /**
    * The pixel data. The Java class of this object depends on the pixel data type.
    */
   Object pixels = null;

   /**
    * Constructor for subclasses to create a PixArray from a given {@code Object}.
    * <p>
    * If {@code pixels} is not {@code null}, its number of pixels, as given by {@link PixelDataType#getNPixels},
    * must equal {@link ImageUtils#getNPixels}{@code (nDim, dims)}.
    * @param pixels   the pixels, which may be null.
    * @param nDim     the number of dimensions.
    * @param dims     {@code nDim} element array of integers holding the size of each dimension.
    * @param dataType data type
    */
   protected PixArray(Object pixels,
                      int nDim,
                      int[] dims,
                      PixelDataType dataType)
      {
      // Only the first nDim entries of dims are copied into a 10-element field. An nDim above 10
      // therefore fails with ArrayIndexOutOfBoundsException, and a dims argument shorter than nDim
      // fails the same way. The unused entries stay 0.
      this.nDim = nDim;
      for (int n = 0; n < nDim; n++)
         this.dims[n] = dims[n];
      this.dataType = dataType;
      this.npixels = ImageUtils.getNPixels(nDim, dims);
      // The element count is formed in long so that a large image cannot wrap to a small or
      // negative int. For example, 1,500,000,000 pixels at 2 array elements per pixel gives
      // 3,000,000,000, which exceeds Integer.MAX_VALUE (2,147,483,647), so the image is rejected.
      long longpix = (long)this.npixels * (long)dataType.getArrayElementsPerPixel();
      if (longpix > (long)Integer.MAX_VALUE)
         throw new IllegalArgumentException("image with " + this.npixels +
                                            " pixels is too large to handle");
      // The cast cannot overflow here, because values above Integer.MAX_VALUE were rejected just
      // above.
      this.nArrayElts = (int)longpix; // ensured for Integer.MAX_VALUE
      if (pixels != null)
      {
         // A supplied array must hold exactly npixels pixels, as counted by the data type and not
         // by its raw array length. A mismatch is rejected before anything is stored.
         if (dataType.getNPixels(pixels) != this.npixels)
            throw new IllegalArgumentException("incorrect size of array (" + dataType.getNPixels(pixels) +
                                               " pixels) supplied for " + this.npixels + " pixels");
      }
      // Both a supplied array and null go through dataType.getPixels together with the pixel
      // count. The stored object is whatever that call returns.
      this.pixels = dataType.getPixels(pixels, this.npixels);
   }


   /**
    * Creates a {@code PixArray} of the given type and dimensions.
    * <p>
    * @param dataType  pixel type.
    * @param nDim       the number of dimensions associated with the image.
    * @param dims      {@code nDim} element array of integers holding the size of each dimension.
    * @return a {@code PixArray} subclass instance for the data type.
    */
   public static final PixArray getInstance(PixelDataType dataType,
                                            int nDim,
                                            int[] dims)
      {
      // This is the factory for an empty array of the given type. Every PixelDataType constant
      // needs a case here, or the default throws InternalError.
      PixArray retPixArray = null;
      switch (dataType)
      {
         case BINARY:
            retPixArray = new BinaryPixArray(nDim, dims);
            break;
         case BYTE:
            retPixArray = new BytePixArray(nDim, dims);
            break;
         case UBYTE:
            retPixArray = new UBytePixArray(nDim, dims);
            break;
         case RGB_INTERLACED:
            retPixArray = new RGBInterlacedPixArray(nDim, dims);
            break;
         case RGB_BY_PLANE:
            retPixArray = new RGBByPlanePixArray(nDim, dims);
            break;
         case COLOURPACKED:
            retPixArray = new ColourPackedPixArray(nDim, dims);
            break;
         case SHORT:
            retPixArray = new ShortPixArray(nDim, dims);
            break;
         case USHORT:
            retPixArray = new UShortPixArray(nDim, dims);
            break;
         case INT:
            retPixArray = new IntPixArray(nDim, dims);
            break;
         case UINT:
            retPixArray = new UIntPixArray(nDim, dims);
            break;
         case LONG:
            retPixArray = new LongPixArray(nDim, dims);
            break;
         case FLOAT:
            retPixArray = new FloatPixArray(nDim, dims);
            break;
         case COMPLEX:
            retPixArray = new ComplexPixArray(nDim, dims);
            break;
         case DOUBLE:
            retPixArray = new DoublePixArray(nDim, dims);
            break;
          case DOUBLECOMPLEX:
            retPixArray = new DoubleComplexPixArray(nDim, dims);
            break;
         // This is reached only for a PixelDataType constant that has no case above. A new pixel
         // type therefore has to be added to each switch in this class.
         default:
            throw new InternalError("pixel type " + dataType.toString() +
                                    " is not implemented in " +
                                    PixArray.class.getSimpleName());
      }

      // now fill in the nDim, dims, npixels etc. fields
      retPixArray.nDim = nDim;
      // These fields are set again from the arguments, so the returned object holds them no matter
      // what the subclass constructor stored. As in the constructor, nDim must not exceed 10.
      for (int n = 0; n < nDim; n++)
         retPixArray.dims[n] = dims[n];
      retPixArray.npixels = ImageUtils.getNPixels(nDim, dims);
      // This repeats the long overflow check of the constructor, with the same limit of
      // Integer.MAX_VALUE array elements.
      long longpix = (long)retPixArray.npixels *
                     (long)dataType.getArrayElementsPerPixel();
      if (longpix > (long)Integer.MAX_VALUE)
         throw new IllegalArgumentException("image loo large");
      retPixArray.nArrayElts = (int)longpix; // ensured for Integer.MAX_VALUE
      // The upper bound above does not reject a negative product. A negative count can arise only
      // when npixels itself is negative, and the message lists every dimension to show where it
      // came from.
      if (retPixArray.nArrayElts < 0)
      {
         StringBuilder msg = new StringBuilder();
         for (int n = 0; n < nDim; n++)
            msg.append("dims[" + n + "]=" + dims[n] + "; ");
         throw new InternalError("programming error detected in PixArray."
                                 + "getInstance: npixels="
                                 + retPixArray.npixels
                                 + ", number of array elements per pixel="
                                 + dataType.getArrayElementsPerPixel()
                                 + msg.toString());
      }

      return retPixArray;
   }

   /**
    * Creates a {@code PixArray} subclass, and initialises it with pixels from a supplied {@code RandomAccessFile}.
    * <p>
    * @param dataType    pixel type.
    * @param data        the file to read pixels from.
    * @param byteOrder   the byte order.
    * @param dataStart   the byte number within the file, where the pixel data starts.
    * @param nDim        the number of dimensions expected for the array.
    * @param dims        {@code nDim} element array of integers, holding the size of each dimension.
    * @return a {@code PixArray} subclass instance for the data type.
    * @exception java.io.IOException  if a problem occurred with reading the data
    */
   public static final PixArray getInstance(PixelDataType dataType,
                                            RandomAccessFile data,
                                            ByteOrder byteOrder,
                                            int dataStart,
                                            int nDim,
                                            int[] dims)
     throws java.io.IOException
   {
      // Only the multi-byte types from SHORT onward receive byteOrder. The BINARY, BYTE, UBYTE,
      // RGB and COLOURPACKED constructors take no byte order. Unlike the first factory, this one
      // does not set nDim, dims or npixels afterwards, so they are whatever the subclass
      // constructor set.
      PixArray retPixArray = null;
      switch (dataType)
      {
         case BINARY:
            retPixArray = new BinaryPixArray(data, dataStart, nDim, dims);
            break;
         case BYTE:
            retPixArray = new BytePixArray(data, dataStart, nDim, dims);
            break;
         case UBYTE:
            retPixArray = new UBytePixArray(data, dataStart, nDim, dims);
            break;
         case RGB_INTERLACED:
            retPixArray = new RGBInterlacedPixArray(data, dataStart, nDim, dims);
            break;
         case RGB_BY_PLANE:
            retPixArray = new RGBByPlanePixArray(data, dataStart, nDim, dims);
            break;
         case COLOURPACKED:
            retPixArray = new ColourPackedPixArray(data, dataStart, nDim, dims);
            break;
         case SHORT:
            retPixArray = new ShortPixArray(data, byteOrder, dataStart, nDim, dims);
            break;
         case USHORT:
            retPixArray = new UShortPixArray(data, byteOrder, dataStart, nDim, dims);
            break;
         case INT:
            retPixArray = new IntPixArray(data, byteOrder, dataStart, nDim, dims);
            break;
         case UINT:
            retPixArray = new UIntPixArray(data, byteOrder, dataStart, nDim, dims);
            break;
         case LONG:
            retPixArray = new LongPixArray(data, byteOrder, dataStart, nDim, dims);
            break;
         case FLOAT:
            retPixArray = new FloatPixArray(data, byteOrder, dataStart, nDim, dims);
            break;
         case COMPLEX:
            retPixArray = new ComplexPixArray(data, byteOrder, dataStart, nDim, dims);
            break;
         case DOUBLE:
            retPixArray = new DoublePixArray(data, byteOrder, dataStart, nDim, dims);
            break;
         case DOUBLECOMPLEX:
            retPixArray = new DoubleComplexPixArray(data, byteOrder, dataStart, nDim, dims);
            break;
         default:
            throw new InternalError("pixel type " + dataType.toString() +
                                    " is not implemented");
      }
      return retPixArray;
   }

   /**
    * Creates a {@code PixArray} subclass, and initialises it with pixels from a supplied {@code DataInputStream}.
    * <p>
    * @param dataType    pixel type.
    * @param data        the stream to read pixels from.
    * @param byteOrder   the byte order.
    * @param dataStart   passed on to the subclass constructor.
    * @param dims        array of integers, holding the size of each dimension.
    * @return a {@code PixArray} subclass instance for the data type.
    * @exception java.io.IOException  if a problem occurred with reading the data
    */
   public static final PixArray getInstance(PixelDataType dataType,
                                            DataInputStream data,
                                            ByteOrder byteOrder,
                                            int dataStart,
                                            int[] dims)
     throws java.io.IOException
   {
      // Unlike the file factory, no nDim is passed; each constructor receives the dims array as
      // given. byteOrder again reaches only the types from SHORT onward.
      PixArray retPixArray = null;
      switch (dataType)
      {
         case BINARY:
            retPixArray = new BinaryPixArray(data, dataStart, dims);
            break;
         case BYTE:
            retPixArray = new BytePixArray(data, dataStart, dims);
            break;
         case UBYTE:
            retPixArray = new UBytePixArray(data, dataStart, dims);
            break;
         case RGB_INTERLACED:
            retPixArray = new RGBInterlacedPixArray(data, dataStart, dims);
            break;
         case RGB_BY_PLANE:
            retPixArray = new RGBByPlanePixArray(data, dataStart, dims);
            break;
         case COLOURPACKED:
            retPixArray = new ColourPackedPixArray(data, dataStart, dims);
            break;
         case SHORT:
            retPixArray = new ShortPixArray(data, byteOrder, dataStart, dims);
            break;
         case USHORT:
            retPixArray = new UShortPixArray(data, byteOrder, dataStart, dims);
            break;
         case INT:
            retPixArray = new IntPixArray(data, byteOrder, dataStart, dims);
            break;
         case UINT:
            retPixArray = new UIntPixArray(data, byteOrder, dataStart, dims);
            break;
         case LONG:
            retPixArray = new LongPixArray(data, byteOrder, dataStart, dims);
            break;
         case FLOAT:
            retPixArray = new FloatPixArray(data, byteOrder, dataStart, dims);
            break;
         case COMPLEX:
            retPixArray = new ComplexPixArray(data, byteOrder, dataStart, dims);
            break;
         case DOUBLE:
            retPixArray = new DoublePixArray(data, byteOrder, dataStart, dims);
            break;
         case DOUBLECOMPLEX:
            retPixArray = new DoubleComplexPixArray(data, byteOrder, dataStart, dims);
            break;
         default:
            throw new InternalError("pixel type " + dataType.toString() +
                                    " is not implemented");
      }
      return retPixArray;
   }

   /**
    * Gets the pixel image.
    *
    * @return the pixel data.
    */
   public Object getPix()
   {
      // Each start index is 0 and each end is dims[i]-1, inclusive, so the range covers the whole
      // image. With nDim of 0 both arrays are empty.
      int[] start = new int[this.nDim];
      int[] end = new int[this.nDim];
      for (int i = 0; i < this.nDim; i++)
      {
         start[i] = 0;
         end[i] = dims[i]-1;
      }
      // A null destination with GET asks the subclass to supply the array that it returns.
      return getPutPix(null, start, end, PixelOp.GET);
   } // getPix()


   /**
    * Copies a subset of pixels to or from a pixel array.
    * @param dstPixels           the destination pixel array.
    * @param start               the start (first) indices of pixels to be copied.
    * @param end                 the end (last) indices of pixels to be copied.
    * @param pixelOp             what to do with the pixels.
    * @return the resulting pixel array as an {@code Object}.
    */
   public abstract Object getPutPix(Object dstPixels,
                                    int[] start,
                                    int[] end,
                                    PixelOp pixelOp);

   /**
    * Applies the given operation to the pixels in the supplied object and this {@code PixArray}.
    *
    * @param pixels             the pixels.
    * @param indices            the pixel indices.
    * @param pixelOp            how the pixels should be handled.
    *
    * @return                   the result, as an {@code Object}.
    */
   public abstract Object getPutPix(Object pixels,
                                    int[] indices,
                                    PixelOp pixelOp);

   /**
    * Static method to copy a range of pixels to/from a pixel array stored in a {@code RandomAccessFile}.
    * <p>
    * @param pixArray            the pixel array to copy to/from.
    * @param raFile              the file holding the pixel array.
    * @param byteOrder           the byte order of the pixels.
    * @param dataStart           the start of the data in the {@code RandomAccessFile}, in bytes.
    * @param pixelDataType       the pixel data type.
    * @param nDim                number of dimensions in array.
    * @param dims                the dimensions of the array.
    * @param start               the start (first) indices of pixels to be copied.
    * @param end                 the end (last) indices of pixels to be copied.
    * @param pixelOp             what to do with the pixels.
    *
    * @return   the resulting pixels.
    * @exception IOException if there was a problem reading or writing disk files.
    */
   @SuppressWarnings("RedundantThrows")
   public static Object getPutPix(Object pixArray,
                                  RandomAccessFile raFile,
                                  ByteOrder byteOrder,
                                  int dataStart,
                                  PixelDataType pixelDataType,
                                  int nDim,
                                  int[] dims,
                                  int[] start,
                                  int[] end,
                                  PixelOp pixelOp)
      throws IOException
      {
      // Several pixel types share one implementation class here, and pixelDataType is passed on so
      // that the shared routine can tell them apart. For example, BYTE, UBYTE and RGB_INTERLACED
      // all use the RGBInterlacedPixArray routine. byteOrder is passed only to the multi-byte
      // groups.
      Object retPixArray = null; // returned pixel array
      try
      {
         switch (pixelDataType)
         {
            case BINARY:
               retPixArray = BinaryPixArray.getPutPix(pixArray,
                                                      raFile,
                                                      dataStart,
                                                      nDim,
                                                      dims,
                                                      start,
                                                      end,
                                                      pixelOp
                                                     );
               break;
            case BYTE:
            case UBYTE:
            case RGB_INTERLACED:
               retPixArray = RGBInterlacedPixArray.getPutPix(pixArray,
                                                            pixelDataType,
                                                            raFile,
                                                            dataStart,
                                                            nDim,
                                                            dims,
                                                            start,
                                                            end,
                                                            pixelOp);
               break;
            case RGB_BY_PLANE:
               retPixArray = RGBByPlanePixArray.getPutPix(pixArray,
                                                         pixelDataType,
                                                         raFile,
                                                         dataStart,
                                                         nDim,
                                                         dims,
                                                         start,
                                                         end,
                                                         pixelOp);
               break;
            // COLOURPACKED is handled by the BytePixArray routine, with pixelDataType identifying
            // it.
            case COLOURPACKED:
               retPixArray = BytePixArray.getPutPix(pixArray,
                                                    pixelDataType,
                                                    raFile,
                                                    dataStart,
                                                    nDim,
                                                    dims,
                                                    start,
                                                    end,
                                                    pixelOp);
               break;
            case SHORT:
            case USHORT:
               retPixArray = ShortPixArray.getPutPix(pixArray,
                                                     pixelDataType,
                                                     raFile,
                                                     byteOrder,
                                                     dataStart,
                                                     nDim,
                                                     dims,
                                                     start,
                                                     end,
                                                     pixelOp);
               break;
            case INT:
            case UINT:
               retPixArray = IntPixArray.getPutPix(pixArray,
                                                   pixelDataType,
                                                   raFile,
                                                   byteOrder,
                                                   dataStart,
                                                   nDim,
                                                   dims,
                                                   start,
                                                   end,
                                                   pixelOp);
               break;
            case LONG:
               retPixArray = LongPixArray.getPutPix(pixArray,
                                                    pixelDataType,
                                                    raFile,
                                                    byteOrder,
                                                    dataStart,
                                                    nDim,
                                                    dims,
                                                    start,
                                                    end,
                                                    pixelOp);
               break;
            case FLOAT:
            case COMPLEX:
               retPixArray = FloatPixArray.getPutPix(pixArray,
                                                    pixelDataType,
                                                    raFile,
                                                    byteOrder,
                                                    dataStart,
                                                    nDim,
                                                    dims,
                                                    start,
                                                    end,
                                                    pixelOp);
               break;
            case DOUBLE:
            case DOUBLECOMPLEX:
               retPixArray = DoublePixArray.getPutPix(pixArray,
                                                      pixelDataType,
                                                      raFile,
                                                      byteOrder,
                                                      dataStart,
                                                      nDim,
                                                      dims,
                                                      start,
                                                      end,
                                                      pixelOp);
               break;
            default:
               throw new InternalError("pixel data type " + pixelDataType.toString() +
                                       " not supported");
         }
      }
      catch (ClassCastException cce)
      {
         // A pixel array of the wrong Java class surfaces from this method as InternalError. The
         // index-based getPutPix and getPutSlice report the same case as IllegalArgumentException.
         throw new InternalError("cannot copy pixels to a " + pixelDataType + " image");
      }
      return retPixArray;
   } // getPutPix

   /**
    * Copies pixels between a supplied pixel array and a pixel array stored in a {@code RandomAccessFile}.
    * <p>
    * @param srcPixels           the pixel array to copy to/from. May be {@code null}.
    * @param start               the pixel indices.
    * @param raFile              the file holding the pixel array.
    * @param byteOrder           the byte order of the pixels.
    * @param dataStart           the start of the data in the {@code RandomAccessFile}, in bytes.
    * @param pixelDataType       the pixel data type.
    * @param nDim                the number of dimensions.
    * @param dims                the image dimensions, as an {@code nDim} element array of integers.
    * @param pixelOp             what to do with the pixels.
    * @return   the resulting pixels.
    * @exception IOException if there were problems reading or writing the {@code RandomAccessFile}.
    * @exception IllegalArgumentException if the supplied pixel arrays are of the wrong data type.
    */
   public static Object getPutPix(Object srcPixels,
                                  int[] start,
                                  RandomAccessFile raFile,
                                  ByteOrder byteOrder,
                                  int dataStart,
                                  PixelDataType pixelDataType,
                                  int nDim,
                                  int[] dims,
                                  PixelOp pixelOp)
      throws IOException
   {
      // In this index-based variant each pixel type has its own implementation class. No
      // pixelDataType is passed on, and byteOrder is again given only from SHORT onward.
      Object retPixArray = null; // returned pixel array
      try
      {
         switch (pixelDataType)
         {
            case BINARY:
               retPixArray = BinaryPixArray.getPutPix(srcPixels,
                                                      start,
                                                      raFile,
                                                      dataStart,
                                                      nDim,
                                                      dims,
                                                      pixelOp);
               break;
            case BYTE:
               retPixArray = BytePixArray.getPutPix(srcPixels,
                                                    start,
                                                    raFile,
                                                    dataStart,
                                                    nDim,
                                                    dims,
                                                    pixelOp);
                break;
            case UBYTE:
               retPixArray = UBytePixArray.getPutPix(srcPixels,
                                                    start,
                                                    raFile,
                                                    dataStart,
                                                    nDim,
                                                    dims,
                                                    pixelOp);
               break;
            case RGB_INTERLACED:
               retPixArray = RGBInterlacedPixArray.getPutPix(srcPixels,
                                                             start,
                                                             raFile,
                                                             dataStart,
                                                             nDim,
                                                             dims,
                                                             pixelOp);
               break;
            case RGB_BY_PLANE:
               retPixArray = RGBByPlanePixArray.getPutPix(srcPixels,
                                                          start,
                                                          raFile,
                                                          dataStart,
                                                          nDim,
                                                          dims,
                                                          pixelOp);
               break;
            case COLOURPACKED:
               retPixArray = ColourPackedPixArray.getPutPix(srcPixels,
                                                          start,
                                                          raFile,
                                                          dataStart,
                                                          nDim,
                                                          dims,
                                                          pixelOp);
               break;
            case SHORT:
               retPixArray = ShortPixArray.getPutPix(srcPixels,
                                                     start,
                                                     raFile,
                                                     byteOrder,
                                                     dataStart,
                                                     nDim,
                                                     dims,
                                                     pixelOp);
               break;
            case USHORT:
               retPixArray = UShortPixArray.getPutPix(srcPixels,
                                                     start,
                                                     raFile,
                                                     byteOrder,
                                                     dataStart,
                                                     nDim,
                                                     dims,
                                                     pixelOp);
               break;
            case INT:
               retPixArray = IntPixArray.getPutPix(srcPixels,
                                                   start,
                                                   raFile,
                                                   byteOrder,
                                                   dataStart,
                                                   nDim,
                                                   dims,
                                                   pixelOp);
               break;
            case UINT:
               retPixArray = UIntPixArray.getPutPix(srcPixels,
                                                   start,
                                                   raFile,
                                                   byteOrder,
                                                   dataStart,
                                                   nDim,
                                                   dims,
                                                   pixelOp);
               break;
            case LONG:
               retPixArray = LongPixArray.getPutPix(srcPixels,
                                                    start,
                                                    raFile,
                                                    byteOrder,
                                                    dataStart,
                                                    nDim,
                                                    dims,
                                                    pixelOp);
               break;
            case FLOAT:
               retPixArray = FloatPixArray.getPutPix(srcPixels,
                                                     start,
                                                     raFile,
                                                     byteOrder,
                                                     dataStart,
                                                     nDim,
                                                     dims,
                                                     pixelOp);
               break;
            case COMPLEX:
               retPixArray = ComplexPixArray.getPutPix(srcPixels,
                                                       start,
                                                       raFile,
                                                       byteOrder,
                                                       dataStart,
                                                       nDim,
                                                       dims,
                                                       pixelOp);
               break;
            case DOUBLE:
               retPixArray = DoublePixArray.getPutPix(srcPixels,
                                                      start,
                                                      raFile,
                                                      byteOrder,
                                                      dataStart,
                                                      nDim,
                                                      dims,
                                                      pixelOp);
               break;
            case DOUBLECOMPLEX:
               retPixArray = DoubleComplexPixArray.getPutPix(srcPixels,
                                                             start,
                                                             raFile,
                                                             byteOrder,
                                                             dataStart,
                                                             nDim,
                                                             dims,
                                                             pixelOp);
               break;
            default:
               throw new InternalError("pixel data type " + pixelDataType.toString() +
                                       " is not supported in " +
                                       PixArray.class.getSimpleName() + ".getPutPix()");
         }
      }
      catch (ClassCastException cce)
      {
         // A ClassCastException from the subclass means srcPixels is not the primitive array class
         // that pixelDataType requires.
         throw new IllegalArgumentException(  "cannot copy these pixels to a " + pixelDataType +
                                              " image" + ": wrong primitive data type");
      }
      return retPixArray;
   }

   /**
    * Gets, or puts a slice of pixels.
    *
    * @param pixels             the pixel array to copy.
    * @param slice             the slice number to copy.
    * @param op                the operation to perform on the pixels.
    * @return                  the result, as an {@code Object}.
    */
   public abstract Object getPutSlice(Object pixels,
                                      int slice,
                                      PixelOp op);

   /**
    * Gets, or puts a slice of pixels to/from a {@code RandomAccessFile}.
    *
    * @param pixelArray         the pixel array to copy.
    * @param slice             the slice number to copy.
    * @param raFile             the file holding the pixel array.
    * @param byteOrder          the byte order to expect in the pixels.
    * @param dataStart          the start of the data in the {@code RandomAccessFile}, in bytes.
    * @param pixelDataType      the pixel data type.
    * @param nDim               the number of dimensions.
    * @param dims               the image dimensions, as an {@code nDim} element array of integers.
    * @param op                 what to do with the slice.
    *
    * @return                   the result of the operation.
    * @exception IOException    if there was a problem reading or writing disk files.
    * @exception IllegalArgumentException if the supplied pixel arrays are of the wrong data type.
    */
   public static Object getPutSlice(Object pixelArray,
                                    int slice,
                                    RandomAccessFile raFile,
                                    ByteOrder byteOrder,
                                    int dataStart,
                                    PixelDataType pixelDataType,
                                    int nDim,
                                    int[] dims,
                                    PixelOp op)
     throws IOException
   {
      // Dispatch here follows the same grouping as the range-based getPutPix. BYTE, UBYTE and
      // RGB_INTERLACED share one routine, COLOURPACKED uses the BytePixArray routine, and the
      // signed and unsigned pairs share theirs.
      Object retPixArray = null; // returned pixel array
      try
      {
         switch(pixelDataType)
         {
            case BINARY:
               // The cast to BitSet happens here, before any file access. A BINARY call with any
               // other non-null array class therefore ends in the catch below as
               // IllegalArgumentException, while a null array passes the cast.
               retPixArray = BinaryPixArray.getPutSlice((BitSet)pixelArray,
                                                        slice,
                                                        raFile,
                                                        dataStart,
                                                        nDim,
                                                        dims,
                                                        op);
               break;
            case BYTE:
            case UBYTE:
            case RGB_INTERLACED:
               retPixArray = RGBInterlacedPixArray.getPutSlice(pixelArray,
                                                               pixelDataType,
                                                               slice,
                                                   raFile,
                                                   dataStart,
                                                   nDim,
                                                   dims,
                                                   op);
               break;
            case RGB_BY_PLANE:
               retPixArray = RGBByPlanePixArray.getPutSlice(pixelArray,
                                                          pixelDataType,
                                                          slice,
                                                          raFile,
                                                          dataStart,
                                                          nDim,
                                                          dims,
                                                          op);
               break;
            case COLOURPACKED:
               retPixArray = BytePixArray.getPutSlice(pixelArray,
                                                      pixelDataType,
                                                          slice,
                                                          raFile,
                                                          dataStart,
                                                          nDim,
                                                          dims,
                                                          op);
               break;
            case SHORT:
            case USHORT:
               retPixArray = ShortPixArray.getPutSlice(pixelArray,
                                                       pixelDataType,
                                                       slice,
                                                   raFile,
                                                   byteOrder,
                                                   dataStart,
                                                   nDim,
                                                   dims,
                                                   op);
               break;
            case INT:
            case UINT:
               retPixArray = IntPixArray.getPutSlice(pixelArray,
                                                     pixelDataType,
                                                     slice,
                                                   raFile,
                                                   byteOrder,
                                                   dataStart,
                                                   nDim,
                                                   dims,
                                                   op);
               break;
            case LONG:
               retPixArray = LongPixArray.getPutSlice(pixelArray,
                                                      pixelDataType,
                                                      slice,
                                                   raFile,
                                                   byteOrder,
                                                   dataStart,
                                                   nDim,
                                                   dims,
                                                   op);
               break;
            case FLOAT:
            case COMPLEX:
               retPixArray = FloatPixArray.getPutSlice(pixelArray,
                                                       pixelDataType,
                                                       slice,
                                                   raFile,
                                                   byteOrder,
                                                   dataStart,
                                                   nDim,
                                                   dims,
                                                   op);
               break;
            case DOUBLE:
            case DOUBLECOMPLEX:
               retPixArray = DoublePixArray.getPutSlice(pixelArray,
                                                        pixelDataType,
                                                        slice,
                                                   raFile,
                                                   byteOrder,
                                                   dataStart,
                                                   nDim,
                                                   dims,
                                                   op);
               break;
            default:
               throw new InternalError("pixel data format " + pixelDataType.toString() +
                                       " is not supported in " +
                                       PixArray.class.getSimpleName() + ".getPutSlice()");
         }
      }
      catch (ClassCastException cce)
      {
         // The message names the class of the array that was supplied, to show which type was
         // expected and which arrived.
         throw new IllegalArgumentException("cannot copy these pixels to a " + pixelDataType + " image" +
                                           ": wrong data type (" + pixelArray.getClass() + ")");

      }
      return retPixArray;
   }


   /**
    * Writes pixels to a buffered output stream.
    *
    * @param out                 the BufferedOutputStream to write the pixel data to.
    * @param byteOrder           the byte ordering to use - relevant for multi-byte pixel types.
    * @return a count reported by the implementation.
    * @exception java.io.IOException if an I/O error occurred.
    */
   public abstract long write(BufferedOutputStream out,
                              ByteOrder byteOrder)
      throws java.io.IOException;

   /**
    * Finds the minimum and maximum pixel values.
    *
    * @return an int array of length 2, containing the minimum, and maximum pixel values.
    * If these are outside the int range, an exception will be thrown.
    * @exception InvalidImageException if the min / max is outside the int range.
    * @see #getHisto(int)
    */
   public int[] getMinMax()
      throws InvalidImageException
   {
      // Complex pixels are reduced to their magnitude before the minimum and maximum are taken.
      double[] minMax = Histogram.getMinMax(this.pixels,
                                            this.dataType,
                                            ComplexMode.MAGNITUDE);

      // These checks compare the unrounded double values. The rounding happens only at the return.
      if (minMax[0] < Integer.MIN_VALUE)
         throw new InvalidImageException("min value (" +
                                         minMax[0] +
                                         ") outside int range");
      if (minMax[1] > Integer.MAX_VALUE)
         throw new InvalidImageException("max value (" +
                                         minMax[1] +
                                         ") outside int range");
      // Rounding outward makes the returned range enclose the true one. For example, a minimum of
      // -2.5 and a maximum of 7.2 give {-3, 8}. A value that passes the checks above but rounds
      // just past the int range is saturated by the (int) cast to Integer.MIN_VALUE or
      // Integer.MAX_VALUE.
      return new int[]{(int)Math.floor(minMax[0]), (int)Math.ceil(minMax[1])};
   }

   /**
    * Gets a histogram of the pixel values.
    *
    * @param nBins              the desired number of bins.
    * @return     the histogram.
    * @exception InvalidImageException if the histogram cannot be computed.
    */
   public abstract int[] getHisto(int nBins)
      throws InvalidImageException;

   /**
    * Seeks to the start of a pixel in a pixel data file using a {@code RandomAccessFile}.
    * <p>
    * @param index           the pixel index, as a list of coordinate components.
    * @param raFile          the disk pixel array to seek in. It is assumed to be already open.
    * @param dataStart       the byte number within the file, where the pixel data starts.
    * @param pixelDataType   the pixel data type.
    * @param nDim            the number of dimensions.
    * @param dims            the image dimensions, as an {@code nDim} element array of integers.
    * @return the offset, in bits, from the start of the byte
    * @exception IOException if the seek failed.
    */
   static int seekToPix(int[] index,
                        RandomAccessFile raFile,
                        int dataStart,
                        PixelDataType pixelDataType,
                        int nDim,
                        int[] dims)
      throws IOException
   {
      // The int offset from pixOffset is widened to long, so the byte offset below can go beyond
      // 2^31 even though dataStart is an int.
      long pixOffset = PixArray.pixOffset(index, nDim, dims); // pixel offset from start
      long byteOffset = 0L; // start of byte to read
      int bitOffset = 0;    // bit offset in byte
      try
      {
         // For RGB_BY_PLANE the byte offset equals the pixel offset. No bit offset is computed, so
         // the method returns 0 for this type.
         if (pixelDataType.equals(PixelDataType.RGB_BY_PLANE))
         {
            // no bit juggling required for RGB data
            byteOffset = (long)dataStart + pixOffset;
         }
         else
         {
            // The pixel's first bit is found in long arithmetic, so pixOffset times bits per pixel
            // cannot overflow an int. For example, with 12 bits per pixel, pixel 3 starts at bit
            // 36, which is byte 4, bit 4. The remainder is always below 8, so the cast to int
            // cannot lose anything.
            bitOffset = (int)(pixOffset * (long)pixelDataType.getBitsPerPixel() % 8L); // offset in bits from start of byte
            byteOffset = (long)dataStart + (pixOffset * (long)pixelDataType.getBitsPerPixel() / 8L);   // start byte

         }
         // Debug output goes to standard error, and only when ImageDebug is on. It does not change
         // the seek.
         if (ImageDebug.isOn())
         {
            System.err.println("ImageDebug: pixel data starts at byte " + dataStart + ".");
            System.err.println("ImageDebug: seeking to start of pixel " + pixOffset +
                               " in " + PixArray.class.getSimpleName() + ".seekToPix: " +
                               "byte " + byteOffset + ", bit offset " + bitOffset + ".");
         }
         // The seek is absolute, from the start of the file. The read or write that follows starts
         // at this byte, and when bitOffset is not 0 the bits ahead of it in that byte belong to
         // earlier pixels.
         raFile.seek(byteOffset);
      }
      catch (IOException e)
      {
         // The failure is rethrown as a new IOException carrying only the original message text.
         throw new IOException("cannot seek to start of pixel data in file: " +
                               e.getMessage());
      }
      // Callers must skip this many bits of the first byte before the pixel's own bits begin. The
      // value always lies in 0 to 7.
      return bitOffset;

   } // seekToPix()

   /**
    * Returns the offset, in pixels, of a pixel from the start of the pixel data.
    * <p>
    * @param index           the pixel index, as a list of coordinate components.
    * @param nDim            the number of dimensions.
    * @param dims            the image dimensions, as an {@code nDim} element array of integers.
    * @return the offset, in pixels
    */
   static int pixOffset(int[] index, int nDim, int[] dims)
   {
      // Pixels are laid out with the last dimension varying fastest. The stride of dimension n is
      // the product of all later dimensions. For example, with dims {3, 4, 5} and index {1, 2, 3},
      // the strides are 20, 5 and 1, so the offset is 1*20 + 2*5 + 3 = 33. Only the first nDim
      // entries of index and dims are read.
      int pixOffset = 0;
      for (int n = 0; n < nDim; n++)
      {
         int multiplier = 1;   // no of pixels to move forward in this dimension
         // Each component must lie in 0 to dims[n]-1. A negative or too-large component throws
         // InternalError rather than IllegalArgumentException, so callers are expected to have
         // checked the range already.
         if ((index[n] < 0) || (index[n] >= dims[n]))
            throw new InternalError("bad pixel index " + index[n] +
                                    " for dimension " + n);
         // The stride is rebuilt for every dimension. That costs nDim squared multiplications,
         // which stays small because dims holds at most 10 entries.
         for (int skipn = n+1; skipn < nDim; skipn++)
            multiplier *= dims[skipn];
         pixOffset += multiplier * index[n];
      }
      return pixOffset;
   } // pixOffset()

   /**
    * Gets the underlying pixel data.
    * <p>
    * Do not modify the contents of this array!
    * @return the pixel data array, or {@code null}.
    */
   public Object __getPix()
   {
      // This returns the stored pixels field itself, not a copy. Any change made through the
      // result changes this PixArray.
      return this.pixels;
   }

   /**
    * Make a copy of this {@code PixArray}.
    *
    * @return the copy.
    */
   @Override
   public PixArray clone()
   {
      try
      {
         // Object.clone copies every field as it stands. Only pixels is replaced, with the result
         // of dataType.copyPixels.
         PixArray clone = (PixArray)super.clone();
         // copy pixels
         clone.pixels = this.dataType.copyPixels(this.pixels);
         return clone;
      }
      catch (CloneNotSupportedException e)
      {
         // The class implements Cloneable, so super.clone does not throw here. Reaching this line
         // is treated as an assertion failure.
         throw new AssertionError(e.getMessage());
      }
   }
}
