package com.velsavia.multisliceimage.roi;

import com.velsavia.io.Input;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A class to read ROIs from the ImageJ binary ROI format.
 */
class ImageJROI
{
	// ROI types
	/**
	 * Polygon type ImageJ ROI
	 */
	private static final int POLYGON = 0;
	/**
	 * Rectangular type ImageJ ROI
	 */
	private static final int RECT = 1;
	/**
	 * Oval type ImageJ ROI
	 */
	private static final int OVAL = 2;
	/**
	 * Line type (possibly an arrow) ImageJ ROI
	 */
	private static final int LINE = 3;
	/**
	 * Freehand line type ImageJ ROI
	 */
	private static final int FREELINE = 4;
	/**
	 * Polyline type ImageJ ROI
	 */
	private static final int POLYLINE = 5;
	/**
	 * No ROI type ImageJ ROI
	 */
	private static final int NO_ROI = 6;
	/**
	 * Freehand area ROI
	 */
	private static final int FREEHAND = 7;
	/**
	 * Traced area ROI
	 */
	private static final int TRACED = 8;
	/**
	 * Angle ROI
	 */
	private static final int ANGLE = 9;
	/**
	 * Point ROI
	 */
	private static final int POINT = 10;

	// ROI file offsets

	/**
	 * The version offset in an ImageJ ROI file.
	 */
	private static final int VERSION_OFFSET = 4;
	/**
	 * The type offset in an ImageJ ROI file.
	 */
	private static final int TYPE_OFFSET = 6;
	/**
	 * The top offset in an ImageJ ROI file.
	 */
	private static final int TOP_OFFSET = 8;
	/**
	 * The left offset in an ImageJ ROI file.
	 */
	private static final int LEFT_OFFSET = 10;
	/**
	 * The bottom offset in an ImageJ ROI file.
	 */
	private static final int BOTTOM_OFFSET = 12;
	/**
	 * The right offset in an ImageJ ROI file.
	 */
	private static final int RIGHT_OFFSET = 14;
	/**
	 * The n coordinates offset in an ImageJ ROI file.
	 */
	private static final int N_COORDINATES_OFFSET = 16;
	/**
	 * The x1 offset in an ImageJ ROI file.
	 */
	private static final int X1_OFFSET = 18;
	/**
	 * The y1 offset in an ImageJ ROI file.
	 */
	private static final int Y1_OFFSET = 22;
	/**
	 * The x2 offset in an ImageJ ROI file.
	 */
	private static final int X2_OFFSET = 26;
	/**
	 * The y2 offset in an ImageJ ROI file.
	 */
	private static final int Y2_OFFSET = 30;
	/**
	 * The stroke width offset in an ImageJ ROI file.
	 */
	private static final int STROKE_WIDTH_OFFSET = 34;
	/**
	 * The shape ROI size offset in an ImageJ ROI file.
	 */
	private static final int SHAPE_ROI_SIZE_OFFSET = 36;
	/**
	 * The ImageJ ROI stroke color offset in an ImageJ ROI file.
	 */
	private static final int STROKE_COLOR_OFFSET = 40;
	/**
	 * The fill color offset in an ImageJ ROI file.
	 */
	private static final int FILL_COLOR_OFFSET = 44;
	/**
	 * The subtype offset in an ImageJ ROI file.
	 */
	private static final int SUBTYPE_OFFSET = 48;
	/**
	 * The options offset in an ImageJ ROI file.
	 */
	private static final int OPTIONS_OFFSET = 50;
	/**
	 * The arrow style offset in an ImageJ ROI file.
	 */
	private static final int ARROW_STYLE_OFFSET = 52;
	/**
	 * The arrow head size offset in an ImageJ ROI file.
	 */
	private static final int ARROW_HEAD_SIZE_OFFSET = 53;
	/**
	 * The rounded rectangle arc size offset in an ImageJ ROI file.
	 */
	private static final int ROUNDED_RECT_ARC_SIZE_OFFSET = 54;
	/**
	 * The byte offset in an ImageJ ROI file after which the coordinates start.
	 */
	private static final int HEADER_SIZE = 64;
	
	/**Subtypes */
	private static final int TEXT = 1;
	private static final int ARROW = 2;

	/**Options */
	private static final int SPLINE_FIT = 1;
	private static final int DOUBLE_HEADED = 2;

	/**
	 * Get ROIs from an ImageJ .zip file.
	 *
	 * @param file the ImageJ ROI .zip file.
	 * @param  xScaling the column spacing (mm)
	 * @param  yScaling the row spacing (mm)
	 * @param imageWidthPx the target image width, in pixels.
	 * @param imageHeightPx the target image height, in pixels.
	 * @param worker an optional MonitorWorker to display progress.
	 *
	 * @return a List&lt;ROI&gt; of ROIs that could be converted from the ImageJ ROI .zip file.
	 * @throws IOException if there is a file error.
	 */
	static List<ROI> getFromZip(final File file,
								final float xScaling,
								final float yScaling,
								final int imageWidthPx,
								final int imageHeightPx,
								final MonitorWorker worker)
			throws IOException
	{
		List<ROI> result = new LinkedList<ROI>();
		try ( final ZipInputStream stream = new ZipInputStream(new FileInputStream(file)) )
		{
    		// Counts every ".roi" entry, converted or not, so the two errors below can be told
    		// apart.
    		int nROIs = 0;
     		// now go through all the entries in the ZIP archive
    		byte[] buf = new byte[1024];
			int len;
			ZipEntry zipEntry = stream.getNextEntry();
			while (zipEntry != null)
			{
				String entryName = zipEntry.getName();
				if (entryName.endsWith(".roi"))
				{
					nROIs++;
					try ( ByteArrayOutputStream outputStream = new ByteArrayOutputStream() )
					{
						// ZipInputStream.read returns -1 at the end of the current entry, so this
						// collects only this entry's bytes.
						while ((len = stream.read(buf)) > 0)
						{
							outputStream.write(buf, 0, len);
						}
						try
						{
							// A ROIException rejects only this entry and reading goes on. An
							// IOException or a cancellation from getROIs ends the whole archive.
							final List<ROI> thisROI = getROIs(outputStream.toByteArray(), xScaling, yScaling, imageWidthPx, imageHeightPx, worker);
							// The slice comes from the entry name, which still ends in ".roi". For
							// "0012-0034-0056.roi" it is 12, stored as 11, overriding the slice 0
							// that getROIs set.
							int sliceNumber = getSliceNumber(entryName);
							for (final ROI roi : thisROI)
							{
								if (sliceNumber != -1)
									roi.setSlice(sliceNumber - 1);	// Jim slices are one less than ImageJ slices.
								// Text ROIs keep their text as annotation; the others take the
								// entry name without its 4-character ".roi" suffix.
								if (!(roi instanceof Text)) roi.setAnnotation(entryName.substring(0, entryName.length() - 4)); // remove .roi suffix for ROI name
							}
							result.addAll(thisROI);
						}
						catch(ROIException ignore)
						{
							// do nothing
						}
					}
				}

				zipEntry = stream.getNextEntry();
			}

			if (nROIs == 0)
				throw new IOException("ZIP archive does not contain \".roi\" files");
    		else if (result.size() == 0)
    			throw new IOException("ZIP archive does not contain ROIs that can be converted to Jim ROIs");
			return result;
		}
	}

	/**
	 * Attempts to read a list of ROIs from an ImageJ file.
	 *
	 * @param file the (ImageJ) file to read the ROIs from.
	 * @param  xScaling the column spacing (mm)
	 * @param  yScaling the row spacing (mm)
	 * @param imageWidthPx the target image width, in pixels.
	 * @param imageHeightPx the target image height, in pixels.
	 * @param worker an optional MonitorWorker to display progress.
	 *
	 * @return a List&lt;ROI&gt; of ROIs that could be converted from the file.
	 * @throws ROIException if the file is not in an ImageJ ROI format.
	 * @throws IOException if there is a file error.
	 */
	static List<ROI> getROIs(final File file,
							 final float xScaling,
							 final float yScaling,
							 final int imageWidthPx,
							 final int imageHeightPx,
							 final MonitorWorker worker)
			throws ROIException, IOException
	{
		final long fileLength = file.length();
		// The cap bounds how much is read into memory and keeps the int cast below exact.
		if (fileLength > 500000)
			throw new IOException("not an ImageJ ROI file (file too long)");
		byte[] buf;
		try ( final RandomAccessFile raf = new RandomAccessFile(file, "r") )
		{
			buf = Input.ByteArray(raf, (int) (fileLength));
		}
		return getROIs(buf, xScaling, yScaling, imageWidthPx, imageHeightPx, worker);
	}

	/**
	 * Attempts to read a list of ROIs from an array of byte data.
	 *
	 * @param  bytes the bytes to read the ROIs from. These should have an ImageJ ROI format.
	 * @param  xScaling the column spacing (mm)
	 * @param  yScaling the row spacing (mm)
	 * @param imageWidthPx the target image width, in pixels.
	 * @param imageHeightPx the target image height, in pixels.
	 * @param worker an optional MonitorWorker to display progress.
	 *
	 * @return a List&lt;ROI&gt; of ROIs that could be converted from the file.
	 * @throws ROIException if the file is not in an ImageJ ROI format.
	 * @throws IOException if there is a file error.
	 */
	private static List<ROI> getROIs(final byte[] bytes,
									 final float xScaling,
									 final float yScaling,
									 final int imageWidthPx,
									 final int imageHeightPx,
									 final MonitorWorker worker)
			throws ROIException, IOException
	{
		// Every ImageJ ROI starts with the two bytes 'I' 'o'. Anything else is an IOException,
		// which getFromZip does not catch per entry.
		if (bytes.length < HEADER_SIZE || getByte(bytes, 0) != 'I' || getByte(bytes, 1) != 'o')
			throw new IOException("not an ImageJ ROI (recognition code not found)");

		final int version = getShort(bytes, VERSION_OFFSET);
		final int type = getByte(bytes, TYPE_OFFSET);
		final int subtype = getShort(bytes, SUBTYPE_OFFSET);
		double top = getShort(bytes, TOP_OFFSET);
		double left = getShort(bytes, LEFT_OFFSET);
		final double bottom = getShort(bytes, BOTTOM_OFFSET);
		final double right = getShort(bytes, RIGHT_OFFSET);
		final double width = right - left;
		final double height = bottom - top;
		final int nCoordinates = getShort(bytes, N_COORDINATES_OFFSET);
		final int options = getShort(bytes, OPTIONS_OFFSET);
		// A positive shape size marks a composite ROI, decoded from float path data instead of the
		// type switch.
		final boolean composite = getInt(bytes, SHAPE_ROI_SIZE_OFFSET) > 0;
		List<ROI> newROIs = new LinkedList<>();

		if (composite)
		{
			newROIs.addAll(getShapeROIs(bytes, xScaling, yScaling, imageWidthPx, imageHeightPx, worker));
			return newROIs;
		}
		else {
			// Checked once per non-composite ROI; composite path data checks per segment.
			if (worker != null)
				worker.checkCancelled();
			switch (type) {
				case RECT:
					// rounded rectangles are read as plain rectangles
					final int arcSize = getShort(bytes, ROUNDED_RECT_ARC_SIZE_OFFSET);
					// Only the corner is a position and goes through pixPosToMm; width and height
					// are lengths and are simply scaled. With left 10, right 30 and xScaling 0.5,
					// the width is 10 mm.
					final RectangularROI newRect = new RectangularROI(ROI.pixPosToMm(left, imageWidthPx, xScaling),
							ROI.pixPosToMm(top, imageHeightPx, yScaling),
							width * xScaling, height * yScaling);
					newROIs.add(newRect);
					break;
				case OVAL:
					// The centre is the middle of the bounding box and the semi-axes are half its
					// scaled sides. Left 10, right 30 and xScaling 0.5 give centre pixel 20 and a
					// 5 mm semi-axis.
					newROIs.add(new EllipticalROI(new Point2D.Double(ROI.pixPosToMm((left + right) / 2, imageWidthPx, xScaling),
							ROI.pixPosToMm((top + bottom) / 2, imageHeightPx, yScaling)),
							(width * xScaling) / 2,
							(height * yScaling) / 2,
							0.0));
					break;
				case LINE:
					// Line end points are absolute float pixel positions, not offsets from left
					// and top.
					final double x1 = ROI.pixPosToMm(getFloat(bytes, X1_OFFSET), imageWidthPx, xScaling);
					final double y1 = ROI.pixPosToMm(getFloat(bytes, Y1_OFFSET), imageHeightPx, yScaling);
					final double x2 = ROI.pixPosToMm(getFloat(bytes, X2_OFFSET), imageWidthPx, xScaling);
					final double y2 = ROI.pixPosToMm(getFloat(bytes, Y2_OFFSET), imageHeightPx, yScaling);
					// Arrows raise a ROIException, so getFromZip skips them and goes on.
					if (subtype == ARROW)
						throw new ROIException("cannot handle ImageJ arrow ROIs");
					else
						newROIs.add(new LineROI(x1, y1, x2, y2));
					break;
				case POLYGON:
				case FREEHAND:
				case TRACED:
				case POLYLINE:
				case FREELINE:
				case ANGLE:
				case POINT:
					// A shape with no coordinates yields no ROI rather than an error.
					if (nCoordinates == 0)
						break;
					// Each coordinate takes 4 bytes after the header, a 2-byte x and a 2-byte y,
					// so 10 coordinates need at least 104 bytes. The long product keeps the check
					// from overflowing, and the negative test covers getShort results down to
					// -5000.
					if (nCoordinates < 0 || HEADER_SIZE + 4L * nCoordinates > bytes.length)
						throw new ROIException("invalid number of ImageJ ROI coordinates");
					final double[] x = new double[nCoordinates];
					final double[] y = new double[nCoordinates];
					int base1 = HEADER_SIZE;
					// All x values come first, then all y values. With 3 coordinates, x is read at
					// 64, 66 and 68 and y at 70, 72 and 74.
					int base2 = base1 + 2 * nCoordinates;
					for (int i = 0; i < nCoordinates; i++) {
						double x1b = getShort(bytes, base1 + i * 2);
						double y1b = getShort(bytes, base2 + i * 2);
						// Stored coordinates are offsets from left and top. Negative offsets are
						// clamped, so no vertex lies left of or above the bounding box.
						if (x1b < 0)
							x1b = 0;
						if (y1b < 0)
							y1b = 0;
						x[i] = ROI.pixPosToMm(left + x1b, imageWidthPx, xScaling);
						y[i] = ROI.pixPosToMm(top + y1b, imageHeightPx, yScaling);
					}
					// Each point of a point ROI becomes its own Marker.
					if (type == POINT) {
						for (int i = 0; i < nCoordinates; i++) {
							newROIs.add(new Marker(x[i], y[i]));
						}
					} else if (type == POLYLINE || type == FREELINE || type == ANGLE) {
						// Open shapes, angles included, become curved lines.
						final CurvedLineROI newROI = new CurvedLineROI(x, y, nCoordinates, ROIState.NORMAL);
						newROIs.add(newROI);
					} else {
						// POLYGON, FREEHAND and TRACED are closed areas.
						final IrregularROI newROI = new IrregularROI(x, y, nCoordinates, ROIState.NORMAL);
						newROIs.add(newROI);
					}
					break;
				// Also reached for NO_ROI. This is an IOException, not a ROIException, so inside
				// getFromZip it ends reading of the whole archive.
				default:
					throw new IOException("unrecognized ImageJ ROI type: " + type);
			}

			// Text ROIs exist only from version 218. Each shape read above is replaced by a Text
			// at its centre, and the bounds check guards the reads in toTextROI.
			if (version >= 218 && subtype == TEXT) {
				if (!isTextInBounds(bytes))
					throw new ROIException("invalid ImageJ text ROI");
				List<ROI> textROIs = new LinkedList<>();
				for (ROI roi : newROIs)
					textROIs.add(toTextROI(roi, bytes, xScaling, yScaling, imageWidthPx, imageHeightPx));
				newROIs = textROIs;
			}
		}

		// Non-composite ROIs start on slice 0; the composite branch has already returned.
		for (ROI newROI: newROIs) {
			newROI.setSlice(0);
		}
		return newROIs;
	}

	/**
	 * Attempts to read a list of shape ROIs from an array of byte data.
	 *
	 * @param  bytes the bytes to read the shape ROIs from. These should have an ImageJ ROI format.
	 * @param  xScaling the column spacing (mm)
	 * @param  yScaling the row spacing (mm)
	 * @param imageWidthPx the target image width, in pixels.
	 * @param imageHeightPx the target image height, in pixels.
	 * @param worker an optional MonitorWorker to display progress.
	 *
	 * @return a List&lt;ROI&gt; of ROIs that could be converted from the array of byte data.
	 * @throws ROIException if the ROI is invalid in any way.
	 * @throws CancelledException if the user cancelled the process.
	 */
	private static List<ROI> getShapeROIs(final byte[] bytes,
										  final float xScaling,
										  final float yScaling,
										  final int imageWidthPx,
										  final int imageHeightPx,
										  final MonitorWorker worker)
			throws ROIException
	{
		final int type = getByte(bytes, TYPE_OFFSET);
		if (type != 1)	// should be a composite ROI, which is type 1
			throw new ROIException("invalid composite ImageJ ROI type");
		final int shapeOffset = HEADER_SIZE;
		final int nShapes = getInt(bytes, SHAPE_ROI_SIZE_OFFSET);
		// nShapes counts floats, not shapes, each 4 bytes after the header, so 10 floats need 104
		// bytes. The long product keeps a large count from overflowing past the check.
		if (nShapes < 0 || shapeOffset + 4L * nShapes > bytes.length)
			throw new ROIException("invalid composite ImageJ ROI size");
		final float[] shapes = new float[nShapes];
		int offset = shapeOffset;
		for (int i = 0; i < nShapes; i++)
		{
			shapes[i] = getFloat(bytes, offset);
			offset += 4;
		}

		return getShapeROIs(shapes, xScaling, yScaling, imageWidthPx, imageHeightPx, worker);
	}

	/**
	 * Attempts to read a list of ROIs from an array of information on shapes.
	 *
	 * @param  shapeData the shape data.
	 * @param  xScaling the column spacing (mm)
	 * @param  yScaling the row spacing (mm)
	 * @param imageWidthPx the target image width, in pixels.
	 * @param imageHeightPx the target image height, in pixels.
	 * @param worker an optional MonitorWorker to display progress.
	 *
	 * @return a List&lt;ROI&gt; of ROIs that could be converted from the array of byte data.
	 * @throws CancelledException if the user cancelled the process.
	 */
	private static List<ROI> getShapeROIs(final float[] shapeData,
										  final float xScaling,
										  final float yScaling,
										  final int imageWidthPx,
										  final int imageHeightPx,
										  final MonitorWorker worker)
	{
		List<ROI> result = new LinkedList<>();
		if (shapeData == null)
			return result;

		List<Point2D> points = new LinkedList<>();
		// Room for a segment type and up to three x,y pairs, the most a cubic curve needs.
		float[] segment = new float[7];
		Point2D point;	
		int index = 0;
		int segType, count;
		// reads segments until the shape data runs out
		while (true)
		{
			if (worker != null)
				worker.checkCancelled();		
			// When the data runs out or a segment type is unknown, parsing stops, and points
			// gathered since the last close are dropped.
			count = getSegmentLength(shapeData, segment, index);
			if (count < 0)
				return result;
			index += count;
			// The segment type is stored as a float and truncated to int.
			segType = (int)segment[0];
			switch (segType)
			{
				case 0: // move to
					// A subpath left open by a new move is kept only if it has more than two
					// points.
					if (points.size() > 2)
					{
						result.add(new IrregularROI(points, ROIState.NORMAL));
					}
					points.clear();
					point = new Point2D.Double(ROI.pixPosToMm(segment[1], imageWidthPx, xScaling),
											   ROI.pixPosToMm(segment[2], imageHeightPx, yScaling));
					points.add(point);
					break;
				case 1: // line to
					point = new Point2D.Double(ROI.pixPosToMm(segment[1], imageWidthPx, xScaling),
											   ROI.pixPosToMm(segment[2], imageHeightPx, yScaling));
					points.add(point);
					break;
				case 2: // quadratic curve to
				case 3: // cubic curve to

					// A curve adds one vertex, taken from its first coordinate pair; its other
					// values are not used.
					point = new Point2D.Double(ROI.pixPosToMm(segment[1], imageWidthPx, xScaling),
											   ROI.pixPosToMm(segment[2], imageHeightPx, yScaling));
					points.add(point);
					break;
				case 4: // close
					result.add(new IrregularROI(points, ROIState.NORMAL));
					points.clear();
			}
		}
	}

	/**
	 * Gets the length of an ImageJ ROI shape segment.
	 *
	 * @param types the data for the ROI shape segment.
	 * @param points the points in the segment.
	 * @param index the index of the current segment on the ROI shape segment list.
	 *
	 * @return the number of values that were in the shape segment, or -1 if the data ran out
	 * 			or the segment type is not recognised.
	 */
	private static int getSegmentLength(final float[] types,
										final float[] points,
										int index)
	{
		// Example: data {0, 10, 20, 1, 30, 20, 4} reads as a move (3 values), a line (3 values)
		// and a close (1 value), after which index 7 ends parsing.
		int length = types.length;
		if (index >= length)
			return -1;
		points[0] = types[index++];	// segment type
		int type = (int)points[0];
		
		if (type==4) // close: 1 value
			return 1;
		// Each of these checks drops a segment cut short by the end of the data.
		if (index >= length)	
			return -1;
		points[1] = types[index++];
		
		if (index >= length)
			return -1;
		points[2] = types[index++];

		if (type==0 || type==1) // move to or line to: 3 values
			return 3;

		if (index >= length)
			return -1;
		points[3] = types[index++];
		
		if (index >= length)
			return -1;
		points[4] = types[index++];
		
		if (type==2) // quadratic curve to: 5 values
			return 5;

		if (index >= length)
			return -1;
		points[5] = types[index++];
		
		if (index >= length)
			return -1;
		points[6] = types[index++];
		
		if (type==3) // cubic curve to: 7 values
			return 7;

		// Types other than 0 to 4 end parsing, even after their values have been read.
		return -1;
	}

	/**
	 * Gets a {@link Text} ROI from an ImageJ text ROI.
	 *
	 * @param roi an ImageJ text ROI.
	 * @param bytes the byte data from which we can get the text.
	 * @param xScaling the column spacing (mm)
	 * @param yScaling the row spacing (mm)
	 * @param imageWidthPx the target image width, in pixels.
	 * @param imageHeightPx the target image height, in pixels.
	 *
	 * @return a {@link Text} ROI, centred on the ROI, annotated with the text.
	 */
    private static Text toTextROI(final ROI roi,
    							  final byte[] bytes,
								  final float xScaling,
								  final float yScaling,
								  final int imageWidthPx,
								  final int imageHeightPx)
    {
		// The bounds are used as pixel positions, since their centre goes through pixPosToMm
		// below.
		final Rectangle2D bounds = roi.getBoundingRectangle(imageWidthPx, imageHeightPx,
														   xScaling, yScaling);

		// the text is stored as 16-bit characters at offset 80, after a block of other characters
		final int precedingChars = getInt(bytes, 72);
		final int textLength = getInt(bytes, 76);
		// Relies on isTextInBounds having passed. A negative textLength would throw
		// NegativeArraySizeException here.
		final char[] chars = new char[textLength];
		for (int i = 0; i < textLength; i++)
			chars[i] = (char) getShort(bytes, 80 + precedingChars * 2 + i * 2);
		final String text = new String(chars);

		final Text textROI = new Text(ROI.pixPosToMm(bounds.getX() + bounds.getWidth() / 2, imageWidthPx, xScaling),
				  		   ROI.pixPosToMm(bounds.getY() + bounds.getHeight() / 2, imageHeightPx, yScaling));
		textROI.setAnnotation(text);
		return textROI;
	}

	/**
	 * Tests whether the text of an ImageJ text ROI lies within the byte data.
	 *
	 * @param bytes the byte data from which the text is read.
	 *
	 * @return <code>true</code> if the text lies within the byte data.
	 */
	private static boolean isTextInBounds(final byte[] bytes)
	{
		// Bytes 72 to 79 hold the two counts, so shorter data cannot describe any text.
		if (bytes.length < 80)
			return false;
		final long precedingChars = getInt(bytes, 72);
		final long textLength = getInt(bytes, 76);
		// The sums are done in long so large header counts cannot overflow past the check. With
		// precedingChars 3 and textLength 5, the text ends at byte 80 + 2 * 8 = 96.
		return precedingChars >= 0 && textLength >= 0
			&& 80 + 2 * (precedingChars + textLength) <= bytes.length;
	}

	/**
	 * Get slice number, if any, contained in an ImageJ ROI name string.
	 * <p>
	 *     ImageJ ROI names do sometimes have slice numbers.
	 *     Slice numbers have const sizes of 4, 5 or 6 characters,
	 *     with a trailing "-".
	 * </p>
	 *
	 * @param  roiName the ImageJ ROI name string.
	 *
	 * @return the slice number, &gt;0, or -1 if no slice number
	 * 			could be found.
	 */
	private static int getSliceNumber(final String roiName)
	{
		int result = -1;	// default answer
		try
		{
			// The NNNN-NNNN-NNNN form needs at least 14 characters, and the 5- and 6-digit forms
			// need 17 and 20. Only the first group is parsed; text that does not parse leaves -1.
			if (roiName.length() >= 14 &&
				roiName.charAt(4) == '-' &&
				roiName.charAt(9) == '-')
				result = (int) Double.parseDouble(roiName.substring(0, 4));
			else if (roiName.length() >= 17 &&
				roiName.charAt(5) == '-' &&
				roiName.charAt(11) == '-')
				result = (int) Double.parseDouble(roiName.substring(0, 5));
			else if (roiName.length() >= 20 &&
				roiName.charAt(6) == '-' &&
				roiName.charAt(13) == '-')
				result = (int) Double.parseDouble(roiName.substring(0, 6));
		}
		catch (NumberFormatException ignore)
		{
			// do nothing
		}

		return result;
	}

	/**
	 * Read a byte from an array of byte data, converting to an unsigned byte if necessary.
	 *
	 * @param bytes the array of byte data.
	 * @param offset the offset into the byte array.
	 *
	 * @return a signed or unsigned byte, promoted to an integer.
	 */
	private static int getByte(final byte[] bytes,
							   final int offset)
	{
		// Masking with 255 gives the unsigned value 0 to 255.
		return bytes[offset] & 255;
	}

	/**
	 * Read a short from an array of byte data, converting unsigned byte data if necessary.
	 *
	 * @param bytes the array of byte data.
	 * @param offset the offset into the byte array.
	 *
	 * @return a signed or unsigned short, promoted to an integer.
	 */
	private static int getShort(final byte[] bytes,
								final int offset)
	{
		// Values are big-endian: the first byte is the high byte.
		final int b0 = bytes[offset] & 255;
		final int b1 = bytes[offset + 1] & 255;
		int result = (short)((b0 << 8) + b1);
		// A signed value below -5000 is taken to be an unsigned field, so results lie in
		// -5000..60535. For example, bytes C0 00 give 49152, while FF FF stay -1.
		if (result < -5000)
			// assume unsigned
			result = (b0 << 8) + b1;

		return result;
	}

	/**
	 * Read an integer from an array of byte data, converting unsigned byte data if necessary.
	 *
	 * @param bytes the array of byte data.
	 * @param offset the offset into the byte array.
	 *
	 * @return a signed or unsigned int.
	 */
	private static int getInt(final byte[] bytes,
						 	  final int offset)
	{
		final int b0 = bytes[offset] & 255;
		final int b1 = bytes[offset + 1] & 255;
		final int b2 = bytes[offset + 2] & 255;
		final int b3 = bytes[offset + 3] & 255;
		// The four fields do not overlap, so the sum equals a bitwise OR, and a first byte of 128
		// or more gives a negative int. Bytes 00 00 01 00 give 256.
		return ((b0 << 24) + (b1 << 16) + (b2 << 8) + b3);
	}

	/**
	 * Read a floating-point number from an array of byte data, converting unsigned byte data if necessary.
	 *
	 * @param bytes the array of byte data.
	 * @param offset the offset into the byte array.
	 *
	 * @return a signed or unsigned float.
	 */
	private static float getFloat(final byte[] bytes,
							 	  final int offset)
	{
		// Reinterprets the big-endian 32 bits as an IEEE 754 float.
		return Float.intBitsToFloat(getInt(bytes, offset));
	}

    /**
     * Unit test.
     *
     * @param args the command-line arguments.
     */
    public static void main(String[] args)
    {
    	System.out.println("Testing " + ImageJROI.class.getName());

		try {
			// Reads the archive named by the first argument with 1 mm pixels on a 512 by 512
			// image.
			final List<ROI> rois = getFromZip(new File(args[0]), 1.0f, 1.0f, 512, 512, null);
			for (final ROI roi : rois)
				System.out.println("  Got " + roi);
		} catch (IOException | CancelledException e) {
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		System.out.println(ImageJROI.class.getName() + ": *** PASSED ***");
		System.exit(ExitStatus.NORMAL.getStatus());
	}

}
