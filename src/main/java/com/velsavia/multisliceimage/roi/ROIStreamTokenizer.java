/*
 * Parses the text form of regions of interest from a Reader, one ROI per getROI call, returning a
 * new ROI each time. Two layouts are accepted. One is a keyword layout opened by "Begin <type>
 * ROI", with header fields, statistics and a "Begin Shape" block. The other is a DispIm layout
 * opened by a *_region keyword and closed by End_region, which also needs the pixel size and image
 * dimensions given to the constructor. Each helper assumes the tokenizer sits just after its
 * keyword and reads that field through the inherited ttype, sval and nval state; when an Adler32
 * exists, it folds the value's text into it for a closing Checksum trailer. The ROI object reads
 * its own shape body from this tokenizer, and main runs both layouts on embedded sample text.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.dicom.Uid;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.ActionHistoryItem;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.zip.Adler32;

/**
 * A StreamTokenizer for reading ROIs.
 * <p>
 * When checksums are required, the ROI stream must end with a checksum, which is compared with
 * the value calculated from the ROIs that were read, and an <code>IOException</code> is thrown if
 * they do not agree.
 *
 * @see ROI
 */
public class ROIStreamTokenizer extends StreamTokenizer
{
	/**
	 * The key to use when quoting a string in the ROI descriptor.
	 */
	static final int QUOTECHAR = (int) '\"';

	/**
	 * Token for backslash character in ROI descriptor.
	 */
	static final int BACKSLASHCHAR = (int) '\\';

	/**
	 * Token for forward slash character in ROI descriptor.
	 */
	static final int FORWARDSLASHCHAR = (int) '/';

	/**
	 * Token for underscore character in ROI descriptor.
	 */
	static final int UNDERSCORECHAR = (int) '_';

	/**
	 * Token for equals character in ROI descriptor.
	 */
	static final int EQUALSCHAR = (int) '=';

	/**
	 * Token for colon character in ROI descriptor.
	 */
	static final int COLONCHAR = (int) ':';

	/**
	 * Key for semicolon token.
	 */
	static final int SEMICOLONCHAR = (int) ';';

	/**
	 * Key for beginning of a token.
	 */
	static final String BEGINTOKEN = "Begin";

	/**
	 * Key for end of token.
	 */
	static final String ENDTOKEN = "End";

	/**
	 * Key for Build version.
	 */
	static final String BUILDTOKEN = "Build";

	/**
	 * key for version.
	 */
	static final String VERSIONTOKEN = "version";

	/**
	 * Token for an ROI.
	 */
	static final String ROITOKEN = "ROI";

	/**
	 * Token for image.
	 */
	static final String IMAGETOKEN = "Image";

	/**
	 * Token for source.
	 */
	static final String SOURCETOKEN = "source";

	/**
	 * Token for slice information.
	 */
	public static final String SLICETOKEN = "Slice";

	/**
	 * Token for an ROI annotation.
	 */
	public static final String ANNOTATIONTOKEN = "Annotation";

	/**
	 * Token for an ROI colour.
	 */
	public static final String COLOURTOKEN = "Colour";

	/**
	 * Token for an ROI group UID.
	 */
	static final String GROUPUIDTOKEN = "GroupUID";

	/**
	 * Token for operator.
	 */
	static final String OPERATORTOKEN = "Operator";

	/**
	 * Token for ID.
	 */
	static final String IDTOKEN = "ID";

	/**
	 * Token for ROI creator.
	 */
	static final String BYTOKEN = "by";


	/**
	 * Token for ROI statistics.
	 */
	static final String STATISTICSTOKEN = "Statistics";

	/**
	 * Token for area.
	 */
	public static final String AREATOKEN = "Area";

	/**
	 * Token for mean.
	 */
	public static final String MEANTOKEN = "Mean";

	/**
	 * Token for standard deviation.
	 */
	public static final String STDTOKEN = "Std";

	/**
	 * Token for "dev"
	 */
	public static final String DEVTOKEN = "Dev";

	/**
	 * Token for median.
	 */
	public static final String MEDIANTOKEN = "Median";

	/**
	 * Token for minimum.
	 */
	public static final String MINTOKEN = "Min";

	/**
	 * Token for maximum.
	 */
	public static final String MAXTOKEN = "Max";

	/**
	 * Token for ROI length.
	 */
	public static final String LENGTHTOKEN = "Length";

	/**
	 * Token for shape.
	 */
	static final String SHAPETOKEN = "Shape";

	/**
	 * Token for checksum.
	 */
	static final String CHECKSUMTOKEN = "Checksum";

	/**
	 * Token for "error" in ROI stats (is saved if there is an error getting ROI stats).
	 */
	private static final String ERRORTOKEN = "error";
	/**
	 * Token for "getting" in ROI stats (is saved if there is an error getting ROI stats).
	 */
	private static final String GETTINGTOKEN = "getting";

	/**
	 * Token written to ROI Description file if there is an error calculating stats.
	 */
	static final String STATS_ERROR_STRING = ERRORTOKEN + " " + GETTINGTOKEN + " " + STATISTICSTOKEN.toLowerCase();

	/**
	 * Token for beginning of a DispIm rectangular ROI.
	 */
	private final static String DISPIM_RECTANGULAR_TOKEN = "Rectangular_region";
	/**
	 * Token for beginning of a DispIm ellipsoidal ROI.
	 */
	private final static String DISPIM_ELLIPTICAL_TOKEN = "Elliptical_region";
	/**
	 * Token for beginning of a DispIm irregular ROI.
	 */
	private final static String DISPIM_IRREGULAR_TOKEN = "Irregular_region";
	/**
	 * Token for  DispIm ROI name.
	 */
	private final static String DISPIM_NAME_TOKEN = "Name";
	/**
	 * Token for  DispIm ROI image source.
	 */
	private final static String DISPIM_IMAGE_TOKEN = "Image";
	/**
	 * Token for  DispIm ROI image slice
	 */
	private final static String DISPIM_SLICE_TOKEN = "slice";
	/**
	 * Token for  DispIm ROI end.
	 */
	private final static String DISPIM_END_ROI_TOKEN = "End_region";
	/**
	 * Token for x-coordinate of corner of rectangular DispIm ROI.
	 */
	final static String DISPIM_X0_TOKEN = "X0";
	/**
	 * Token for y-coordinate of corner of rectangular DispIm ROI.
	 */
	final static String DISPIM_Y0_TOKEN = "Y0";
	/**
	 * Token for width of rectangular DispIm ROI.
	 */
	final static String DISPIM_WIDTH_TOKEN = "Width";
	/**
	 * Token for height of rectangular DispIm ROI.
	 */
	final static String DISPIM_HEIGHT_TOKEN = "Height";
	/**
	 * Token for x-coordinate of centre of elliptical DispIm ROI.
	 */
	final static String DISPIM_EX0_TOKEN = "EX0";
	/**
	 * Token for y-coordinate of centre of elliptical DispIm ROI.
	 */
	final static String DISPIM_EY0_TOKEN = "EY0";
	/**
	 * Token for semi-axis of elliptical DispIm ROI.
	 */
	final static String DISPIM_EA_TOKEN = "EA";
	/**
	 * Token for semi-axis of elliptical DispIm ROI.
	 */
	final static String DISPIM_EB_TOKEN = "EB";
	/**
	 * Token for rotation of elliptical DispIm ROI.
	 */
	final static String DISPIM_ROT_TOKEN = "ROT";
	/**
	 * Token for points in DispIm ROI.
	 */
	final static String DISPIM_POINTS_TOKEN = "Points";

	/**
	 * The pixel x-dimension.
	 */
	private final Float pixelXSize;

	/**
	 * The pixel y-dimension.
	 */
	private final Float pixelYSize;

	/**
	 * The number of columns in the image.
	 */
	private final Integer nCols;

	/**
	 * The number of rows in the image.
	 */
	private final Integer nRows;
	/**
	 * Tool for computing the checksum.
	 */
	private Adler32 checksum = null;

	/**
	 * ROI descriptions used for testing in {@link #main}.
	 */
	private static final String ROI_STRING = "Begin Irregular ROI\n" +
			"Build version=\"3.0_alpha\"\n" +
			"Annotation=\"\"\n" +
			"Image source=\"C:\\\\home\\\\testuser\\\\test\\\\\n" +
			"Slice=5\n" +
			"Created  \"14 Oct 2003 14:31:43.651 British Summer Time\" by Operator ID=\"testuser\"\n" +
			"Statistics: Area=49.075141; Mean=6.348455E-4; Std Dev=7.038234E-5; Min=-Infinity; Max=Infinity\n" +
			"Begin Shape\n" +
			"Points=9\n" +
			"X=-10.718954; Y=24.836601\n" +
			"X=-12.810458; Y=28.496732\n" +
			"X=-12.810458; Y=33.202614\n" +
			"X=-12.287582; Y=36.862745\n" +
			"X=-11.24183; Y=39.477124\n" +
			"X=-9.150327; Y=37.908497\n" +
			"X=-8.627451; Y=32.679739\n" +
			"X=-8.627451; Y=27.45098\n" +
			"X=-9.673203; Y=24.313725\n" +
			"End Shape\n" +
			"End Irregular ROI\n" +
			"Begin Irregular ROI\n" +
			"Build version=\"2.0_a\"\n" +
			"Annotation=\"\"\n" +
			"Image source=\"home/testuser/test1\"\n" +
			"Slice=1\n" +
			"Created  \"10 Feb 2003 11:16:53.454 Greenwich Mean Time\" by Operator ID=\"testuser\"\n" +
			"Statistics: Area=972.729506; Mean=101.109831; Std Dev=25.43648; Min=28; Max=136\n" +
			"Begin Shape\n" +
			"Points=83\n" +
			"X=0.46875; Y=-15.9375\n" +
			"X=2.34375; Y=-14.0625\n" +
			"X=2.8125; Y=-13.59375\n" +
			"X=3.28125; Y=-12.65625\n" +
			"X=3.75; Y=-12.1875\n" +
			"X=4.21875; Y=-11.25\n" +
			"X=5.15625; Y=-10.78125\n" +
			"X=5.625; Y=-10.3125\n" +
			"X=6.09375; Y=-9.375\n" +
			"X=6.5625; Y=-8.90625\n" +
			"X=7.03125; Y=-7.96875\n" +
			"X=7.5; Y=-7.03125\n" +
			"X=9.375; Y=-5.15625\n" +
			"X=9.84375; Y=-4.6875\n" +
			"X=11.71875; Y=-1.875\n" +
			"X=13.59375; Y=0\n" +
			"X=15.46875; Y=1.875\n" +
			"X=17.34375; Y=3.75\n" +
			"X=20.15625; Y=6.5625\n" +
			"X=22.03125; Y=8.4375\n" +
			"X=22.96875; Y=8.90625\n" +
			"X=23.4375; Y=9.84375\n" +
			"X=24.375; Y=10.3125\n" +
			"X=25.3125; Y=10.78125\n" +
			"X=25.3125; Y=11.25\n" +
			"X=25.78125; Y=11.71875\n" +
			"X=26.25; Y=12.1875\n" +
			"X=26.25; Y=12.65625\n" +
			"X=26.71875; Y=12.65625\n" +
			"X=26.71875; Y=13.125\n" +
			"X=27.1875; Y=13.125\n" +
			"X=27.1875; Y=13.59375\n" +
			"X=26.71875; Y=13.59375\n" +
			"X=26.25; Y=13.59375\n" +
			"X=25.3125; Y=14.0625\n" +
			"X=24.84375; Y=14.53125\n" +
			"X=23.4375; Y=14.53125\n" +
			"X=20.625; Y=15.46875\n" +
			"X=16.40625; Y=16.40625\n" +
			"X=9.84375; Y=19.21875\n" +
			"X=8.90625; Y=19.6875\n" +
			"X=7.5; Y=19.6875\n" +
			"X=3.75; Y=20.625\n" +
			"X=2.8125; Y=21.09375\n" +
			"X=1.875; Y=21.5625\n" +
			"X=0.9375; Y=21.5625\n" +
			"X=0; Y=22.03125\n" +
			"X=-0.9375; Y=22.5\n" +
			"X=-1.40625; Y=22.5\n" +
			"X=-2.34375; Y=22.96875\n" +
			"X=-3.28125; Y=23.4375\n" +
			"X=-4.21875; Y=23.4375\n" +
			"X=-5.15625; Y=23.90625\n" +
			"X=-5.625; Y=23.90625\n" +
			"X=-6.5625; Y=24.375\n" +
			"X=-7.5; Y=24.375\n" +
			"X=-7.5; Y=24.84375\n" +
			"X=-7.96875; Y=24.84375\n" +
			"X=-8.4375; Y=24.84375\n" +
			"X=-8.90625; Y=24.375\n" +
			"X=-9.375; Y=23.4375\n" +
			"X=-9.375; Y=22.96875\n" +
			"X=-9.84375; Y=22.03125\n" +
			"X=-10.3125; Y=21.09375\n" +
			"X=-10.78125; Y=20.15625\n" +
			"X=-11.25; Y=19.21875\n" +
			"X=-11.71875; Y=18.28125\n" +
			"X=-12.1875; Y=17.34375\n" +
			"X=-12.65625; Y=16.40625\n" +
			"X=-13.125; Y=15.46875\n" +
			"X=-13.59375; Y=14.53125\n" +
			"X=-15.46875; Y=12.65625\n" +
			"X=-15.9375; Y=12.1875\n" +
			"X=-16.40625; Y=11.71875\n" +
			"X=-17.34375; Y=11.25\n" +
			"X=-17.8125; Y=10.78125\n" +
			"X=-18.75; Y=10.3125\n" +
			"X=-19.21875; Y=9.84375\n" +
			"X=-20.15625; Y=9.375\n" +
			"X=-20.625; Y=8.90625\n" +
			"X=-21.09375; Y=8.4375\n" +
			"X=-21.5625; Y=8.4375\n" +
			"X=-21.5625; Y=7.96875\n" +
			"End Shape\n" +
			"End Irregular ROI\n" +
			"Begin Elliptical ROI\n" +
			"Build version=\"2.0_a\"\n" +
			"Annotation=\"\"\n" +
			"Image source=\"/home/testuser/test2\"\n" +
			"Slice=1\n" +
			"Created  \"10 Feb 2003 11:16:55.556 Greenwich Mean Time\" by Operator ID=\"testuser\"\n" +
			"Statistics: Area=452.389342; Mean=95.197991; Std Dev=26.546559; Min=33; Max=145\n" +
			"Begin Shape\n" +
			"X=0; Y=0; A=12; B=12; Theta=0\n" +
			"End Shape\n" +
			"End Elliptical ROI\n" +
			"Begin Rectangular ROI\n" +
			"Build version=\"2.0_a\"\n" +
			"Annotation=\"\"\n" +
			"Image source=\"/home/testuser/test2\"\n" +
			"Slice=1\n" +
			"Created  \"13 Jan 2003 16:21:17.232 Greenwich Mean Time\" by Operator ID=\"testuser\"\n" +
			"Statistics: Area=576; Mean=97.945679; Std Dev=26.169335; Min=33; Max=145\n" +
			"Begin Shape\n" +
			"X=-12; Y=-12; Width=24; Height=24\n" +
			"End Shape\n" +
			"End Rectangular ROI\n" +
			"Begin Elliptical ROI\n" +
			"Build version=\"2.0_a\"\n" +
			"Annotation=\"\"\n" +
			"Image source=\"/home/testuser/test2\"\n" +
			"Slice=1\n" +
			"Created  \"13 Jan 2003 16:21:17.723 Greenwich Mean Time\" by Operator ID=\"testuser\"\n" +
			"Deleted  \"10 Feb 2003 11:21:47.199 Greenwich Mean Time\" by Operator ID=\"testuser\"\n" +
			"Statistics: Area=452.389342; Mean=5.134312; Std Dev=3.520093; Min=0; Max=17\n" +
			"Begin Shape\n" +
			"X=-57.1875; Y=-90.46875; A=12; B=12; Theta=0\n" +
			"End Shape\n" +
			"End Elliptical ROI\n" +
			"Begin CurvedLine ROI\n" +
			"Build version=\"2.0_a\"\n" +
			"Annotation=\"\"\n" +
			"Image source=\"/home/testuser/test2\"\n" +
			"Slice=2\n" +
			"Created  \"13 Jan 2003 16:21:48.839 Greenwich Mean Time\" by Operator ID=\"testuser\"\n" +
			"Statistics: Area=0; Mean=99.805989; Std Dev=44.853343; Min=0; Max=328; Length=175.20089\n" +
			"Begin Shape\n" +
			"Points=76\n" +
			"X=44.0625; Y=-40.3125\n" +
			"X=44.0625; Y=-42.1875\n" +
			"X=39.84375; Y=-47.8125\n" +
			"X=39.375; Y=-48.28125\n" +
			"X=38.90625; Y=-48.75\n" +
			"X=38.4375; Y=-49.21875\n" +
			"X=37.96875; Y=-49.6875\n" +
			"X=37.03125; Y=-50.15625\n" +
			"X=36.5625; Y=-50.15625\n" +
			"X=36.09375; Y=-50.625\n" +
			"X=35.15625; Y=-50.625\n" +
			"X=34.21875; Y=-50.625\n" +
			"X=33.28125; Y=-50.625\n" +
			"X=32.34375; Y=-50.625\n" +
			"X=31.40625; Y=-50.625\n" +
			"X=30.9375; Y=-50.625\n" +
			"X=30; Y=-50.625\n" +
			"X=29.0625; Y=-50.15625\n" +
			"X=28.125; Y=-49.6875\n" +
			"X=27.1875; Y=-49.21875\n" +
			"X=26.71875; Y=-48.75\n" +
			"X=26.25; Y=-48.28125\n" +
			"X=25.78125; Y=-47.8125\n" +
			"X=25.3125; Y=-46.875\n" +
			"X=24.84375; Y=-46.40625\n" +
			"X=24.375; Y=-45.46875\n" +
			"X=22.5; Y=-42.65625\n" +
			"X=22.03125; Y=-41.71875\n" +
			"X=21.09375; Y=-38.90625\n" +
			"X=20.15625; Y=-36.09375\n" +
			"X=18.28125; Y=-34.21875\n" +
			"X=17.34375; Y=-31.40625\n" +
			"X=16.40625; Y=-28.59375\n" +
			"X=14.53125; Y=-25.78125\n" +
			"X=14.0625; Y=-24.84375\n" +
			"X=13.125; Y=-22.03125\n" +
			"X=12.1875; Y=-19.21875\n" +
			"X=11.25; Y=-16.40625\n" +
			"X=0.9375; Y=-1.40625\n" +
			"X=-0.9375; Y=0.46875\n" +
			"X=-1.875; Y=3.28125\n" +
			"X=-3.75; Y=5.15625\n" +
			"X=-5.625; Y=7.96875\n" +
			"X=-7.5; Y=9.84375\n" +
			"X=-9.375; Y=11.71875\n" +
			"X=-11.25; Y=13.59375\n" +
			"X=-13.125; Y=16.40625\n" +
			"X=-15.9375; Y=18.28125\n" +
			"X=-17.8125; Y=20.15625\n" +
			"X=-20.625; Y=22.03125\n" +
			"X=-22.5; Y=23.90625\n" +
			"X=-26.25; Y=25.78125\n" +
			"X=-28.125; Y=27.65625\n" +
			"X=-30.9375; Y=28.59375\n" +
			"X=-33.75; Y=30.46875\n" +
			"X=-35.625; Y=32.34375\n" +
			"X=-38.4375; Y=33.28125\n" +
			"X=-41.25; Y=34.21875\n" +
			"X=-44.0625; Y=35.15625\n" +
			"X=-46.875; Y=36.09375\n" +
			"X=-49.6875; Y=37.96875\n" +
			"X=-52.5; Y=38.90625\n" +
			"X=-53.4375; Y=39.375\n" +
			"X=-56.25; Y=40.3125\n" +
			"X=-57.1875; Y=40.78125\n" +
			"X=-60; Y=41.71875\n" +
			"X=-60.9375; Y=42.1875\n" +
			"X=-63.75; Y=43.125\n" +
			"X=-64.6875; Y=43.59375\n" +
			"X=-67.5; Y=44.53125\n" +
			"X=-68.4375; Y=44.53125\n" +
			"X=-71.25; Y=45.46875\n" +
			"X=-72.65625; Y=45.46875\n" +
			"X=-77.8125; Y=45.46875\n" +
			"X=-78.75; Y=45.46875\n" +
			"X=-79.21875; Y=45.46875\n" +
			"End Shape\n" +
			"End CurvedLine ROI\n" +
			"Begin Rectangular ROI\n" +
			"Build version=\"2.0_a\"\n" +
			"Annotation=\"\"\n" +
			"Image source=\"/home/testuser/test2\"\n" +
			"Slice=2\n" +
			"Created  \"13 Jan 2003 16:21:45.638 Greenwich Mean Time\" by Operator ID=\"testuser\"\n" +
			"Statistics: Area=576; Mean=104.886963; Std Dev=66.050645; Min=10; Max=705\n" +
			"Begin Shape\n" +
			"X=-12; Y=-12; Width=24; Height=24\n" +
			"End Shape\n" +
			"End Rectangular ROI\n" +
			"Begin Hollow ROI\n" +
			"Build version=\"5.0_0\"\n" +
			"Annotation=\"\"\n" +
			"Colour=0\n" +
			"Image source=\"/home/devuser/javasrc/images/MSLesion/01/Echo1.img\"\n" +
			"Slice=23\n" +
			"Statistics: Area=46.186103; Mean=972.103915; Std Dev=30.616859; Min=909; Max=1116\n" +
			"Begin Shape\n" +
			"OuterPoints=4\n" +
			"X=18.253326; Y=-32.13501\n" +
			"X=25.58136; Y=-32.13501\n" +
			"X=25.58136; Y=-25.066376\n" +
			"X=18.253326; Y=-25.066376\n" +
			"InnerPoints=10\n" +
			"X=22.460938; Y=-30.124159\n" +
			"X=21.484375; Y=-30.020854\n" +
			"X=20.774712; Y=-29.296875\n" +
			"X=20.672714; Y=-28.320312\n" +
			"X=21.440946; Y=-27.34375\n" +
			"X=21.484375; Y=-27.298357\n" +
			"X=22.01574; Y=-27.34375\n" +
			"X=22.460938; Y=-27.373199\n" +
			"X=23.246125; Y=-28.320312\n" +
			"X=23.313913; Y=-29.296875\n" +
			"InnerPoints=10\n" +
			"X=22.460938; Y=-30.124159\n" +
			"X=21.484375; Y=-30.020854\n" +
			"X=20.774712; Y=-29.296875\n" +
			"X=20.672714; Y=-28.320312\n" +
			"X=21.440946; Y=-27.34375\n" +
			"X=21.484375; Y=-27.298357\n" +
			"X=22.01574; Y=-27.34375\n" +
			"X=22.460938; Y=-27.373199\n" +
			"X=23.246125; Y=-28.320312\n" +
			"X=23.313913; Y=-29.296875\n" +
			"End Shape\n" +
			"End Hollow ROI\n";

	/**
	 * DispIm ROI descriptions used for testing in {@link #main}.
	 */
	private static final String DISPIM_ROI_STRING = "Rectangular_region Name=\" \" Image=\"VC_2205_MONTH_1_83_00001_GR_0000 slice 1\" \n" +
			"X0=-0.94 Y0=-0.94 Width=15.00 Height=15.00 \n" +
			"End_region\n" +
			"Rectangular_region Name=\" \" Image=\"VC_2205_MONTH_1_83_00001_GR_0000 slice 1\" \n" +
			"X0=120.00 Y0=120.00 Width=15.00 Height=15.00 \n" +
			"End_region\n" +
			"Elliptical_region Name=\" \" Image=\"VC_2205_MONTH_1_83_00001_GR_0000 slice 2\" \n" +
			"EX0=13.12 EY0=19.69 EA=15.00 EB=20.00  ROT=0.00\n" +
			"End_region\n" +
			"Irregular_region Name=\" \" Image=\"VC_2205_MONTH_1_83_00001_GR_0000 slice 3\" \n" +
			"Points=28\n" +
			"0.94 0.94\n" +
			"0.00 0.94\n" +
			"1.88 0.00\n" +
			"5.62 0.94\n" +
			"6.56 0.94\n" +
			"8.44 0.94\n" +
			"11.25 1.88\n" +
			"12.19 1.88\n" +
			"14.06 1.88\n" +
			"15.00 2.81\n" +
			"15.00 4.69\n" +
			"15.00 6.56\n" +
			"15.00 8.44\n" +
			"15.00 11.25\n" +
			"15.00 13.12\n" +
			"15.00 14.06\n" +
			"15.00 15.00\n" +
			"15.00 16.88\n" +
			"13.12 16.88\n" +
			"11.25 16.88\n" +
			"9.38 16.88\n" +
			"8.44 16.88\n" +
			"5.62 16.88\n" +
			"4.69 16.88\n" +
			"3.75 16.88\n" +
			"1.88 16.88\n" +
			"0.94 16.88\n" +
			"0.00 16.88\n" +
			"End_region\n" +
			"Irregular_region Name=\" \" Image=\"VC_2205_MONTH_1_83_00001_GR_0000 slice 3\" \n" +
			"Points=292\n" +
			"132.19 80.62\n" +
			"134.06 80.62\n" +
			"133.12 81.56\n" +
			"134.06 82.50\n" +
			"135.00 83.44\n" +
			"135.00 85.31\n" +
			"135.94 86.25\n" +
			"135.00 87.19\n" +
			"134.06 88.12\n" +
			"134.06 90.00\n" +
			"133.12 90.94\n" +
			"132.19 91.88\n" +
			"131.25 91.88\n" +
			"130.31 92.81\n" +
			"129.38 92.81\n" +
			"128.44 91.88\n" +
			"127.50 92.81\n" +
			"127.50 93.75\n" +
			"128.44 94.69\n" +
			"129.38 94.69\n" +
			"130.31 95.62\n" +
			"129.38 95.62\n" +
			"128.44 94.69\n" +
			"127.50 95.62\n" +
			"126.56 96.56\n" +
			"126.56 97.50\n" +
			"125.62 98.44\n" +
			"125.62 102.19\n" +
			"126.56 103.12\n" +
			"126.56 106.88\n" +
			"126.56 107.81\n" +
			"126.56 110.62\n" +
			"125.62 111.56\n" +
			"124.69 112.50\n" +
			"124.69 113.44\n" +
			"123.75 114.38\n" +
			"123.75 114.38\n" +
			"124.69 115.31\n" +
			"123.75 115.31\n" +
			"122.81 116.25\n" +
			"121.88 116.25\n" +
			"120.94 117.19\n" +
			"120.94 118.12\n" +
			"120.00 119.06\n" +
			"120.00 120.00\n" +
			"120.94 120.94\n" +
			"120.00 121.88\n" +
			"120.00 122.81\n" +
			"120.94 123.75\n" +
			"120.00 124.69\n" +
			"120.94 125.62\n" +
			"120.94 130.31\n" +
			"121.88 131.25\n" +
			"120.94 132.19\n" +
			"120.94 133.12\n" +
			"121.88 134.06\n" +
			"121.88 136.88\n" +
			"122.81 137.81\n" +
			"125.62 137.81\n" +
			"125.62 138.75\n" +
			"124.69 139.69\n" +
			"126.56 139.69\n" +
			"127.50 140.62\n" +
			"128.44 141.56\n" +
			"129.38 141.56\n" +
			"130.31 142.50\n" +
			"131.25 142.50\n" +
			"132.19 141.56\n" +
			"133.12 141.56\n" +
			"134.06 142.50\n" +
			"135.00 142.50\n" +
			"135.94 141.56\n" +
			"139.69 141.56\n" +
			"140.62 142.50\n" +
			"140.62 143.44\n" +
			"141.56 143.44\n" +
			"141.56 144.38\n" +
			"142.50 145.31\n" +
			"146.25 145.31\n" +
			"147.19 146.25\n" +
			"147.19 147.19\n" +
			"148.12 147.19\n" +
			"148.12 149.06\n" +
			"149.06 150.00\n" +
			"150.00 150.00\n" +
			"150.00 150.94\n" +
			"149.06 151.88\n" +
			"149.06 152.81\n" +
			"150.00 153.75\n" +
			"150.00 155.62\n" +
			"150.94 155.62\n" +
			"150.94 157.50\n" +
			"150.00 158.44\n" +
			"150.00 160.31\n" +
			"150.94 161.25\n" +
			"150.00 162.19\n" +
			"149.06 163.12\n" +
			"148.12 164.06\n" +
			"148.12 165.00\n" +
			"147.19 165.94\n" +
			"147.19 166.88\n" +
			"146.25 167.81\n" +
			"142.50 167.81\n" +
			"142.50 168.75\n" +
			"141.56 167.81\n" +
			"140.62 166.88\n" +
			"140.62 165.94\n" +
			"139.69 165.00\n" +
			"138.75 164.06\n" +
			"137.81 163.12\n" +
			"136.88 162.19\n" +
			"135.94 161.25\n" +
			"135.00 160.31\n" +
			"135.00 159.38\n" +
			"134.06 158.44\n" +
			"133.12 157.50\n" +
			"132.19 156.56\n" +
			"132.19 155.62\n" +
			"131.25 154.69\n" +
			"131.25 153.75\n" +
			"130.31 153.75\n" +
			"129.38 152.81\n" +
			"128.44 151.88\n" +
			"127.50 150.94\n" +
			"126.56 150.00\n" +
			"125.62 149.06\n" +
			"120.94 149.06\n" +
			"120.94 148.12\n" +
			"120.00 147.19\n" +
			"118.12 147.19\n" +
			"118.12 148.12\n" +
			"117.19 149.06\n" +
			"116.25 149.06\n" +
			"116.25 148.12\n" +
			"115.31 147.19\n" +
			"116.25 146.25\n" +
			"116.25 145.31\n" +
			"115.31 144.38\n" +
			"114.38 143.44\n" +
			"113.44 144.38\n" +
			"113.44 145.31\n" +
			"112.50 146.25\n" +
			"113.44 147.19\n" +
			"114.38 147.19\n" +
			"114.38 148.12\n" +
			"111.56 148.12\n" +
			"110.62 147.19\n" +
			"109.69 146.25\n" +
			"109.69 145.31\n" +
			"106.88 145.31\n" +
			"106.88 148.12\n" +
			"105.94 148.12\n" +
			"105.00 149.06\n" +
			"105.94 150.00\n" +
			"105.94 150.94\n" +
			"105.00 151.88\n" +
			"104.06 151.88\n" +
			"103.12 152.81\n" +
			"102.19 152.81\n" +
			"101.25 153.75\n" +
			"100.31 153.75\n" +
			"99.38 154.69\n" +
			"99.38 155.62\n" +
			"98.44 156.56\n" +
			"97.50 156.56\n" +
			"96.56 157.50\n" +
			"96.56 158.44\n" +
			"95.62 159.38\n" +
			"94.69 160.31\n" +
			"93.75 161.25\n" +
			"92.81 162.19\n" +
			"91.88 163.12\n" +
			"90.94 163.12\n" +
			"90.00 162.19\n" +
			"89.06 162.19\n" +
			"88.12 163.12\n" +
			"88.12 164.06\n" +
			"87.19 164.06\n" +
			"86.25 163.12\n" +
			"86.25 161.25\n" +
			"87.19 160.31\n" +
			"87.19 159.38\n" +
			"86.25 158.44\n" +
			"86.25 151.88\n" +
			"85.31 150.94\n" +
			"85.31 146.25\n" +
			"86.25 145.31\n" +
			"88.12 145.31\n" +
			"89.06 144.38\n" +
			"90.94 144.38\n" +
			"91.88 145.31\n" +
			"92.81 144.38\n" +
			"92.81 142.50\n" +
			"93.75 142.50\n" +
			"93.75 141.56\n" +
			"94.69 140.62\n" +
			"97.50 140.62\n" +
			"98.44 141.56\n" +
			"100.31 141.56\n" +
			"101.25 142.50\n" +
			"103.12 142.50\n" +
			"104.06 141.56\n" +
			"104.06 140.62\n" +
			"105.00 140.62\n" +
			"105.94 139.69\n" +
			"106.88 138.75\n" +
			"107.81 138.75\n" +
			"108.75 139.69\n" +
			"109.69 139.69\n" +
			"109.69 137.81\n" +
			"110.62 136.88\n" +
			"110.62 135.94\n" +
			"111.56 135.00\n" +
			"111.56 133.12\n" +
			"112.50 132.19\n" +
			"112.50 129.38\n" +
			"113.44 128.44\n" +
			"113.44 126.56\n" +
			"112.50 125.62\n" +
			"112.50 124.69\n" +
			"113.44 123.75\n" +
			"113.44 119.06\n" +
			"112.50 118.12\n" +
			"112.50 117.19\n" +
			"111.56 116.25\n" +
			"111.56 115.31\n" +
			"110.62 114.38\n" +
			"109.69 113.44\n" +
			"108.75 112.50\n" +
			"107.81 111.56\n" +
			"107.81 108.75\n" +
			"106.88 107.81\n" +
			"106.88 103.12\n" +
			"107.81 102.19\n" +
			"107.81 98.44\n" +
			"106.88 97.50\n" +
			"106.88 95.62\n" +
			"105.94 94.69\n" +
			"106.88 93.75\n" +
			"105.94 92.81\n" +
			"105.00 92.81\n" +
			"105.00 91.88\n" +
			"104.06 90.94\n" +
			"103.12 90.00\n" +
			"102.19 89.06\n" +
			"101.25 88.12\n" +
			"102.19 87.19\n" +
			"101.25 86.25\n" +
			"100.31 85.31\n" +
			"99.38 84.38\n" +
			"100.31 83.44\n" +
			"101.25 83.44\n" +
			"102.19 84.38\n" +
			"103.12 85.31\n" +
			"104.06 85.31\n" +
			"105.00 86.25\n" +
			"105.94 87.19\n" +
			"107.81 87.19\n" +
			"108.75 88.12\n" +
			"109.69 89.06\n" +
			"110.62 89.06\n" +
			"110.62 90.94\n" +
			"111.56 90.94\n" +
			"111.56 90.00\n" +
			"112.50 89.06\n" +
			"113.44 88.12\n" +
			"113.44 95.62\n" +
			"114.38 96.56\n" +
			"114.38 98.44\n" +
			"115.31 99.38\n" +
			"116.25 100.31\n" +
			"117.19 100.31\n" +
			"118.12 99.38\n" +
			"119.06 98.44\n" +
			"120.00 97.50\n" +
			"120.00 96.56\n" +
			"120.94 95.62\n" +
			"120.94 89.06\n" +
			"121.88 88.12\n" +
			"122.81 88.12\n" +
			"123.75 89.06\n" +
			"124.69 88.12\n" +
			"125.62 88.12\n" +
			"124.69 87.19\n" +
			"125.62 86.25\n" +
			"126.56 85.31\n" +
			"127.50 84.38\n" +
			"128.44 83.44\n" +
			"129.38 83.44\n" +
			"130.31 82.50\n" +
			"131.25 81.56\n" +
			"132.19 81.56\n" +
			"End_region\n";

	/**
	 * Constructor for an ROI tokenizer from a Reader containing ROIs.
	 *
	 * @param reader the Reader containing ROIs.
	 */
	ROIStreamTokenizer(Reader reader,
					   Float pixelXSize, Float pixelYSize,
					   Integer nCols, Integer nRows)
	{
		// StreamTokenizer wraps the Reader and every later parse pulls tokens from it. The Adler32
		// lives on this instance and accumulates across getROI calls, so the trailer is checked
		// against everything this one tokenizer has read.
		super(reader);
		// The pixel sizes and image dimensions may be null. setDispimShape rejects nulls, and the
		// keyword layout does not read them in this class.
		this.pixelXSize = pixelXSize;
		this.pixelYSize = pixelYSize;
		this.nCols = nCols;
		this.nRows = nRows;

		// now set up the appropriate token recognition
		this.lowerCaseMode(true);
		// lowerCaseMode, set just above, makes word tokens arrive lower-cased, so "Begin" comes
		// back as "begin"; quoted strings keep their case, and every keyword test uses
		// equalsIgnoreCase anyway. StreamTokenizer treats '/' as a comment start by default, which
		// would swallow the rest of a line; making it ordinary returns it as a one-character
		// token. Backslash and colon are likewise returned as their own character codes, and
		// getStatistics relies on that for the ':' after Statistics.
		this.ordinaryChar(FORWARDSLASHCHAR);
		this.ordinaryChar(BACKSLASHCHAR);
		this.ordinaryChar(COLONCHAR);
		// Adding '_' to the word characters keeps DispIm keywords such as Rectangular_region and
		// End_region as single words instead of splitting them at the underscore.
		this.wordChars(UNDERSCORECHAR, UNDERSCORECHAR);
		// Line ends are treated as whitespace, so fields are recognised by their keywords rather
		// than by line layout, and a field may be split across lines.
		this.eolIsSignificant(false);
		// With number parsing on, digits, '.' and '-' are numeric. A '-' not followed by a digit
		// or '.' comes back as the ordinary '-' token, which getNumber uses to recognise
		// "-Infinity". Because '-' and digits also continue a word, an exponent such as "E-4"
		// after a number is read as the single word "e-4".
		this.parseNumbers();
		// Between double quotes the text, without the quotes, is left in sval while nextToken
		// returns the quote character itself, which is why the helpers compare the token with
		// QUOTECHAR. StreamTokenizer also decodes backslash escapes inside quotes, so a quoted
		// "\\" yields one backslash, and a quoted string ends at a line end.
		this.quoteChar(QUOTECHAR);
		// The Adler32 exists only when GCP mode is on at construction, and every helper tests it
		// for null before updating it. The Checksum and end-of-input branches of getROI ask
		// Platform.isGCPMode() again instead.
		if (Platform.isGCPMode())
			this.checksum = new java.util.zip.Adler32();

	}

	/**
	 * Parse an ROI from the Reader used to set up this ROIStreamTokenizer.
	 *
	 * @return a new ROI, or null if the ROI has no valid shape.
	 * @throws IOException if there is a problem parsing the ROI description.
	 */
	ROI getROI()
			throws IOException
	{
		// roi stays null until one of the registered ROI classes reports a description equal to
		// the type word.
		ROI roi = null;

		// find the next token
		int token;
		// The labelled block reads one token. It either hands the whole parse to the DispIm
		// reader, breaks out on "Begin", or throws; breaking out is the sole way to reach the
		// keyword-layout code below.
		label:
		{
			// In GCP mode a checksummed stream must end with its trailer, so reaching the end of
			// input here is an error. Otherwise EOFException signals a normal end of the ROIs to
			// the caller.
			if ((token = this.nextToken()) == ROIStreamTokenizer.TT_EOF)
			{
				if (Platform.isGCPMode())
				{
					throw new IOException("ROI file checksum not found");
				}
				else
					throw new EOFException("end of ROI file");
			}
			if (token == ROIStreamTokenizer.TT_WORD)
			{
				// DispIm blocks are recognised by their first word, compared against the
				// lower-cased sval. getDispimROI returns them whole, bypassing the header,
				// statistics and checksum-trailer handling below.
				if (this.sval.equalsIgnoreCase(DISPIM_RECTANGULAR_TOKEN) ||
						this.sval.equalsIgnoreCase(DISPIM_ELLIPTICAL_TOKEN) ||
						this.sval.equalsIgnoreCase(DISPIM_IRREGULAR_TOKEN))
					return this.getDispimROI();
				else
					if (this.sval.equalsIgnoreCase(BEGINTOKEN))
						break label;
			}
			// Reached for a number, a quoted string, an ordinary character, or any word other than
			// Begin and the three region keywords.
			throw new IOException("keyword " + BEGINTOKEN +
					" expected; got " + this.toString());
		}

		// get the ROI type and checksum
		if ((token = this.nextToken()) != ROIStreamTokenizer.TT_WORD)
			throw new IOException(this.toString() +
					" is not a recognised ROI type/checksum descriptor");
		// After "Begin" comes either an ROI type word or "Checksum". The trailer reads "Begin
		// Checksum <n> End Checksum" and closes a checksummed stream.
		if (CHECKSUMTOKEN.equalsIgnoreCase(this.sval))
		{
			if ((token = this.nextToken()) != ROIStreamTokenizer.TT_NUMBER)
				throw new IOException("expected numerical value while parsing " +
						CHECKSUMTOKEN + "; got " + this.toString());
			if (Platform.isGCPMode())
			{
				// nval is a double, which holds any 32-bit Adler32 value exactly, so casting to
				// long compares the full sum of everything this tokenizer has fed into it so far.
				if ((long) this.nval != this.checksum.getValue())
					throw new IOException("invalid checksum");
			}
			// The trailer's last two tokens are consumed here, and both must be words.
			if ((token = this.nextToken()) != ROIStreamTokenizer.TT_WORD)
				throw new IOException("expected token " + ENDTOKEN +
						" while parsing " + CHECKSUMTOKEN + "; got " + this.toString());
			if ((token = this.nextToken()) != ROIStreamTokenizer.TT_WORD)
				throw new IOException("expected token " + CHECKSUMTOKEN +
						" while parsing " + CHECKSUMTOKEN + "; got " + this.toString());
			// A found trailer ends the stream by throwing EOFException rather than by returning,
			// so the caller sees the same exception type as for a plain end of input outside GCP
			// mode.
			throw new EOFException("end of ROI file (checksum found)");
		}
		// The type word, as in "Begin Irregular ROI", must equal, ignoring case, the description
		// of one registered class. Each class is tried in list order by building an instance
		// through its no-argument constructor and asking for its description.
		List<Class<? extends ROI>> roiClasses = ROI.getClasses();
		for (Class<? extends ROI> roiClass : roiClasses)
		{
			ROI newROI;
			try
			{
				// The first instance whose description matches becomes the ROI being filled in,
				// and the loop stops there. List order therefore decides between classes that
				// share a description.
				newROI = roiClass.getDeclaredConstructor().newInstance();
				if (newROI.getDescription().equalsIgnoreCase(this.sval))
				{
					roi = newROI;
					break;
				}
			}
			catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException |
					InstantiationException e)
			{
				// A reflection failure on any class tried before the match aborts the whole parse,
				// even if a later class would have matched.
				throw new IOException("couldn't instantiate a " + this.sval + " ROI: " + e.getMessage());
			}
		}
		// sval still holds the lower-cased type word here, so it appears in the message.
		if (roi == null)
			throw new IOException("unknown ROI type encountered: " + this.sval);

		// now the general information
		if ((this.nextToken() != ROIStreamTokenizer.TT_WORD) ||
				!this.sval.equalsIgnoreCase(ROITOKEN))
			throw new IOException("keyword " + ROITOKEN + " expected; got " + this.toString());

		// The deleted state, user colour and group UID wait in these locals and are applied only
		// after the shape is set and the closing "End <type> ROI" has been checked. The values -1
		// and null mean the field was absent.
		ROIState roiState = null;
		byte userColour = -1;
		Uid groupUid = null;
		// shapeFound takes the result of the most recent "Begin Shape" block and decides whether
		// the ROI or null is returned.
		boolean shapeFound = false;
		try
		{
			do
			{
				// Header fields may come in any order. Each keyword word is dispatched to a helper
				// that consumes the rest of its field, leaving the tokenizer at the next keyword.
				switch (token = this.nextToken())
				{
					// With assertions disabled, a stray number here, or an ordinary character in
					// the default branch, is skipped and the loop carries on.
					case ROIStreamTokenizer.TT_NUMBER:
						assert false : "unexpected numerical value at " + this.toString();
						break;
					// End of input inside an ROI body is reported as an incomplete ROI; the
					// IOException clause below then prefixes the message.
					case ROIStreamTokenizer.TT_EOF:
						throw new IOException("incomplete ROI");
					case ROIStreamTokenizer.TT_EOL:
						break;
					case ROIStreamTokenizer.TT_WORD:
						// The file counts slices from 1 and the ROI from 0, so "Slice=5" stores
						// slice 4. Build, Image source, Slice, Annotation and Statistics go
						// straight into the ROI, while Colour and GroupUID wait in locals.
						if (this.sval.equalsIgnoreCase(BUILDTOKEN))
							roi.setSavedBuildVersion(this.getBuildVersion());
						else if (this.sval.equalsIgnoreCase(IMAGETOKEN))
							roi.setSavedImageSource(this.getImageSource());
						else if (this.sval.equalsIgnoreCase(SLICETOKEN))
							roi.setSlice(this.getSlice() - 1);
						else if (this.sval.equalsIgnoreCase(ANNOTATIONTOKEN))
							roi.setAnnotation(this.getAnnotation());
						else if (this.sval.equalsIgnoreCase(COLOURTOKEN))
							userColour = this.getUserColour();
						else if (this.sval.equalsIgnoreCase(GROUPUIDTOKEN))
							groupUid = this.getGroupUid();
						else if (this.sval.equalsIgnoreCase(HistoryType.CREATE.toString().trim()))
						{
							// History keywords are compared with the trimmed string form of the
							// matching HistoryType, so that form must stay in step with the words
							// in the file. Java evaluates the arguments left to right, which
							// matches the file order: first the quoted date, then "by Operator
							// ID=...".
							HistoryItem creationHistory = new HistoryItem(HistoryType.CREATE,
									this.getDateTime(), this.getOperatorID());
							roi.setCreationHistory(creationHistory);
							// The history item's own string form goes into the checksum, not the
							// date text as read, so the checksum depends on how HistoryItem
							// formats itself.
							if (this.checksum != null)
								this.checksum.update(creationHistory.toString().getBytes("UTF-8"));
						} else if (this.sval.equalsIgnoreCase(HistoryType.MODIFY.toString().trim()))
						{
							// Modification lines are added one at a time, so any number may
							// appear, whereas creation and deletion each go through a single
							// setter.
							HistoryItem modificationHistory = new HistoryItem(HistoryType.MODIFY,
									this.getDateTime(), this.getOperatorID());
							roi.addModificationHistoryItem(modificationHistory);
							if (this.checksum != null)
								this.checksum.update(modificationHistory.toString().getBytes("UTF-8"));
						} else if (this.sval.equalsIgnoreCase(HistoryType.DELETE.toString().trim()))
						{
							// A deletion line also marks the ROI as deleted, but that state is
							// applied only once the End line has been checked.
							HistoryItem deletionHistory = new HistoryItem(HistoryType.DELETE,
									this.getDateTime(), this.getOperatorID());
							roi.setDeletionHistory(deletionHistory);
							roiState = ROIState.DELETED;
							if (this.checksum != null)
								this.checksum.update(deletionHistory.toString().getBytes("UTF-8"));
						} else if (this.sval.equalsIgnoreCase(STATISTICSTOKEN))
							roi.setSavedStats(this.getStatistics());
						else if (this.sval.equalsIgnoreCase(BEGINTOKEN))
							shapeFound = this.setShape(roi);
						else if (this.sval.equalsIgnoreCase(ENDTOKEN))
						{
							// getEndROI confirms that the closing line names the same type as the
							// opening one before any of the deferred values are applied.
							this.getEndROI(roi);
							if (roiState != null)
								roi.setState(roiState);
							if (userColour != -1)
								roi.setUserColour(userColour);
							if (groupUid != null)
								roi.setGroupUid(groupUid);
							// An ROI whose shape block was missing, or whose shape reader reported
							// failure, yields null. This is a normal return, so parsing can
							// continue with the next ROI.
							return (shapeFound) ? roi : (ROI) null;
						}
						break;
					default:
						assert false : "unexpected word (type=" + token + ") in ROI stream: " + this.toString();
						break;
				}
			} while (true);
		} catch (EOFException e)
		{
			// An EOFException from a helper or a shape reader is treated like reaching the end of
			// input: an error in GCP mode, and otherwise rethrown as EOFException with a prefixed
			// message. This clause must come before the IOException clause, because EOFException
			// is a subclass of IOException.
			if (Platform.isGCPMode())
				throw new IOException("ROI file checksum not found");
			else
				throw new EOFException("end of ROIs: " + e.getMessage());
		} catch (IOException e)
		{
			// Every other IOException, including the "incomplete ROI" one and those thrown by the
			// helpers, is rethrown as a plain IOException with a prefixed message.
			throw new IOException("IOException parsing ROIs: " + e.getMessage());
		}
	}

	/**
	 * Get the Build version.
	 *
	 * @return the Build version.
	 */
	String getBuildVersion()
			throws IOException
	{
		// The Build keyword has already been consumed by getROI; this expects `version="text"`
		// next. For example, Build version="3.0_alpha" returns 3.0_alpha with its case kept,
		// because quoted text is not lower-cased.
		if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(VERSIONTOKEN))
			throw new IOException("expected Keyword \"" + VERSIONTOKEN + "\"; got" + this.toString());
		if (this.nextToken() != EQUALSCHAR)
			throw new IOException("expected \"=\" while parsing Build version, got " + this.toString());
		if ((this.nextToken() != QUOTECHAR))
			throw new IOException("expected quotation mark while parsing Build version, got " + this.toString());

		// The quoted text, as decoded by the tokenizer, goes into the checksum unchanged.
		if (this.checksum != null)
			this.checksum.update(this.sval.getBytes("UTF-8"));
		return this.sval;
	}

	/**
	 * Get the Image Source.
	 *
	 * @return the image source.
	 */
	String getImageSource()
			throws IOException
	{
		// The Image keyword has already been consumed; this expects `source="path"` next. For
		// example, Image source="/a/b" returns /a/b.
		if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(SOURCETOKEN))
			throw new IOException("expected Keyword \"" + SOURCETOKEN + "\"; got" + this.toString());
		if (this.nextToken() != EQUALSCHAR)
			throw new IOException("expected \"=\" while parsing Image Source, got " + this.toString());
		if (this.nextToken() != QUOTECHAR)
			throw new IOException("expected quotation mark while parsing Image Source, got " + this.toString());

		// The checksum uses the re-escaped path while the caller gets the decoded one. The
		// tokenizer has turned each doubled backslash into a single one, and getEscapedPath
		// doubles single backslashes again.
		if (this.checksum != null)
			this.checksum.update(getEscapedPath(this.sval).getBytes("UTF-8"));
		return this.sval;
	}

	/**
	 * Get an escaped path string, as used in the checksum.
	 * <p>
	 * A '\' character is doubled unless it is the last character or is already followed by another '\'.
	 *
	 * @param path the path to escape.
	 * @return the escaped path string.
	 */
	static String getEscapedPath(String path)
	{
		// For example, a decoded path C:\home\x becomes C:\\home\\x. A trailing backslash, as in
		// x\, stays single, and an empty path gives an empty string.
		StringBuffer stringBuffer = new StringBuffer();
		int pathLength = path.length();
		for (int i = 0; i < pathLength; i++)
		{
			char c = path.charAt(i);
			stringBuffer.append(c);

			// double a single backslash
			if (c == '\\' && i != pathLength - 1 && path.charAt(i + 1) != '\\')
				stringBuffer.append(c);
		}

		return stringBuffer.toString();
	}

	/**
	 * Get the ROI slice number.
	 *
	 * @return the slice number.
	 */
	int getSlice()
			throws IOException
	{
		// The Slice keyword has already been consumed; this expects "=<number>" next. A fractional
		// value is truncated, so 5.7 gives 5, and the truncated integer text, for example "5",
		// goes into the checksum. getNumber would add "5.0" instead.
		if (this.nextToken() != EQUALSCHAR)
			throw new IOException("expected \"=\" while reading slice number, got " + this.toString());
		if (this.nextToken() != TT_NUMBER)
			throw new IOException("expected numerical value while parsing " +
					SLICETOKEN + "; got " + this.toString());
		if (this.checksum != null)
			this.checksum.update(Integer.toString((int) this.nval).getBytes("UTF-8"));
		// The value is still 1-based here; getROI subtracts one before storing it.
		return (int) this.nval;
	}

	/**
	 * Get the ROI annotation.
	 *
	 * @return the annotation.
	 */
	String getAnnotation()
			throws IOException
	{
		// The Annotation keyword has already been consumed; this expects `="text"` next.
		// Surrounding whitespace is trimmed for both the checksum and the result, so "  note "
		// gives "note". An empty annotation adds no bytes, which leaves the Adler32 unchanged.
		if (this.nextToken() != EQUALSCHAR)
			throw new IOException("expected \"=\" while reading annotation, got " + this.toString());
		if (this.nextToken() != QUOTECHAR)
			throw new IOException("expected quotation mark while reading annotation, got " + this.toString());

		if (this.checksum != null)
			this.checksum.update(this.sval.trim().getBytes("UTF-8"));
		return this.sval.trim();
	}

	/**
	 * Get the ROI colour.
	 *
	 * @return the colour index.
	 */
	byte getUserColour()
			throws IOException
	{
		// The Colour keyword has already been consumed; this expects "=<number>" next.
		if (this.nextToken() != EQUALSCHAR)
			throw new IOException("expected \"=\" while reading ROI colour, got " + this.toString());
		if (this.nextToken() != TT_NUMBER)
			throw new IOException("expected numerical value while parsing " +
					COLOURTOKEN + "; got " + this.toString());
		// The checksum sees the value as read, cast to byte, before any range correction. An
		// out-of-range colour therefore still contributes its own text: -3 adds "-3" while the
		// result becomes 0.
		if (this.checksum != null)
			this.checksum.update(Byte.toString((byte) this.nval).getBytes("UTF-8"));
		int colour = (int) this.nval;
		// The accepted range is 0 to getNChoosableColors() inclusive; anything outside it,
		// including any negative value, falls back to colour 0.
		if (colour < 0 || colour > ROIState.getNChoosableColors())
			colour = 0;
		return (byte) colour;
	}

	/**
	 * Get a group UID.
	 *
	 * @return the group UID.
	 */
	Uid getGroupUid()
			throws IOException
	{
		// Whatever token follows '=' supplies the text passed to Uid.getInstance, so a quoted UID
		// arrives without its quotes.
		if (this.nextToken() != EQUALSCHAR)
			throw new IOException("expected \"=\" while reading ROI group UID, got " + this.toString());
		this.nextToken();
		Uid uid = Uid.getInstance(this.sval, "ROI Group UID", true);
		// The checksum takes the Uid's string form rather than the raw token text.
		if (this.checksum != null)
			this.checksum.update(uid.toString().getBytes("UTF-8"));
		return uid;
	}

	/**
	 * Get the Operator ID.
	 *
	 * @return the Operator ID.
	 */
	String getOperatorID()
			throws IOException
	{
		// Parses `by Operator ID="name"`, which follows the date of a history line. The three
		// keywords must appear in exactly that order, each ignoring case.
		if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(BYTOKEN))
			throw new IOException("expected Keyword \"BY\"; got " + this.toString());
		if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(OPERATORTOKEN))
			throw new IOException("expected Keyword \"OPERATOR\"; got " + this.toString());
		if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(IDTOKEN))
			throw new IOException("expected Keyword \"ID\"; got " + this.toString());
		if (this.nextToken() != EQUALSCHAR)
			throw new IOException("expected \"=\" while parsing Operator ID, got " + this.toString());
		if (this.nextToken() != QUOTECHAR)
			throw new IOException("expected quotation mark while parsing Operator ID, got " + this.toString());

		// operator ID does not go into checksum
		return this.sval;
	}

	/**
	 * Get a Date/time.
	 *
	 * @return the DateTime.
	 */
	Date getDateTime()
			throws IOException
	{
		// Expects the quoted date/time that follows a history keyword. This method adds nothing to
		// the checksum; getROI adds the finished history item instead.
		if (this.nextToken() != QUOTECHAR)
			throw new IOException("expected \" while parsing date/time, got " + this.toString());
		try
		{
			// The current ActionHistoryItem format is tried first, then the older HistoryItem
			// version 1 format. If neither parses, null is returned rather than an exception, so
			// the history item is built with a null date.
			return ActionHistoryItem.getDateTimeFormat().parse(this.sval);
		} catch (ParseException e1)
		{
			/* try parsing it again - it may be in the old Version 1 format */
			try
			{
				return HistoryItem.getDateTimeFormatVersion1().parse(this.sval);
			} catch (ParseException e2)
			{
				// give up trying to parse the string
				return null;
			}
		}
	}

	/**
	 * Get the ROI statistics.
	 *
	 * @return the ROI statistics description.
	 */
	ROIStats getStatistics()
			throws IOException
	{
		// Accepted forms after the colon are: "error getting statistics" (returns null); "Area=a"
		// alone; "Area=a; Length=l"; the five values Area, Mean, Std Dev, Min and Max; or those
		// five followed by "; Length=l". Mean, std dev, min and max keep their zero defaults
		// unless the five-value form is read.
		double area, mean = 0, stdDev = 0, min = 0, max = 0;

		// getROI has already consumed the Statistics keyword, so a colon must come next.
		if (this.nextToken() != COLONCHAR)
			throw new IOException("expected \":\" while reading Statistics, got " + this.toString());
		// the statistics may have been saved as an error message
		int token = this.nextToken();
		// These are the three words of STATS_ERROR_STRING. They yield null, which getROI passes
		// straight to setSavedStats.
		if ((token == TT_WORD) && this.sval.equalsIgnoreCase(ERRORTOKEN))
		{
			if (this.nextToken() != TT_WORD || !this.sval.equalsIgnoreCase(GETTINGTOKEN))
				throw new IOException("expected Keyword \"" + GETTINGTOKEN + "\"; got" + this.toString());
			if (this.nextToken() != TT_WORD || !this.sval.equalsIgnoreCase(STATISTICSTOKEN))
				throw new IOException("expected Keyword \"" + STATISTICSTOKEN + "\"; got" + this.toString());
			return null;
		} else if ((token == TT_WORD) && this.sval.equalsIgnoreCase(AREATOKEN))
		{
			// read Area
			if (this.nextToken() != EQUALSCHAR)
				throw new IOException("expected \"=\" while reading Area statistic, got " + this.toString());
			// The area is the only value that every non-error form must have.
			area = this.getNumber("Area statistic");
		} else
			throw new IOException("expected Keyword \"" + AREATOKEN + "\"; got" + this.toString());

		// No semicolon after the area means an area-only record, and the token is pushed back for
		// getROI's loop. For example, "Area=576" followed by "Begin Shape" leaves "begin" to be
		// read next.
		if (this.nextToken() != SEMICOLONCHAR)
		{
			this.pushBack();
			return new ROIStats(area);
		}

		ROIStats roiStats;
		// After "Area=a;" either Mean opens the five-value form, or the token is pushed back and
		// must then turn out to be Length.
		if ((this.nextToken() == TT_WORD) && this.sval.equalsIgnoreCase(MEANTOKEN))
		{
			// read Mean
			if (this.nextToken() != EQUALSCHAR)
				throw new IOException("expected \"=\" while reading Mean statistic, got " + this.toString());
			mean = this.getNumber("mean statistic");
			// Each value up to Max is followed by ';'. The keywords are checked in the fixed order
			// Mean, Std Dev, Min, Max, and "Std Dev" is read as two separate words.
			if (this.nextToken() != SEMICOLONCHAR)
				throw new IOException("expected \";\" while reading Statistics, got " + this.toString());
			// read Std. dev.
			if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(STDTOKEN))
				throw new IOException("expected Keyword \"" + STDTOKEN + "\"; got " + this.toString());
			if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(DEVTOKEN))
				throw new IOException("expected Keyword \"" + DEVTOKEN + "\"; got " + this.toString());
			if (this.nextToken() != EQUALSCHAR)
				throw new IOException("expected \"=\" while reading Std Dev statistic, got " + this.toString());
			stdDev = this.getNumber("std. dev. statistic");
			if (this.nextToken() != SEMICOLONCHAR)
				throw new IOException("expected \";\" while reading Statistics, got " + this.toString());

			// read Min
			if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(MINTOKEN))
				throw new IOException("expected Keyword \"" + MINTOKEN + "\"; got " + this.toString());
			if (this.nextToken() != EQUALSCHAR)
				throw new IOException("expected \"=\" while reading Min statistic, got " + this.toString());
			// Min and Max may be written as -Infinity or Infinity, as in "Min=-Infinity;
			// Max=Infinity", which getNumber accepts as words.
			min = this.getNumber("min. statistic");
			if (this.nextToken() != SEMICOLONCHAR)
				throw new IOException("expected \";\" while reading Statistics, got " + this.toString());

			// read Max
			if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(MAXTOKEN))
				throw new IOException("expected Keyword \"" + MAXTOKEN + "\"; got " + this.toString());
			if (this.nextToken() != EQUALSCHAR)
				throw new IOException("expected \"=\" while reading Max statistic, got " + this.toString());
			max = this.getNumber("max. statistic");
			// The statistics are built before looking for a trailing Length, so the five values
			// are kept whether or not Length follows.
			roiStats = new ROIStats(area, mean, stdDev, min, max);
			// Without a semicolon after Max the record ends here, and the token goes back to
			// getROI's loop.
			if (this.nextToken() != SEMICOLONCHAR)
			{
				this.pushBack();
				return roiStats;
			}
		} else
		{
			// The token that was not Mean is pushed back for the Length check below. For example,
			// "Area=0; Length=175" yields area-only statistics.
			this.pushBack();
			roiStats = new ROIStats(area);
		}

		// read length; its value is not kept
		if ((this.nextToken() == TT_WORD) && this.sval.equalsIgnoreCase(LENGTHTOKEN))
		{
			if (this.nextToken() != EQUALSCHAR)
				throw new IOException("expected \"=\" while reading Length statistic, got " + this.toString());
			// The length is still read through getNumber, so it enters the checksum even though
			// its value is discarded.
			this.getNumber("length of ROI");
			return roiStats;
		} else
			throw new IOException("expected Keyword \"" + LENGTHTOKEN + "\"; got " + this.toString());
	}

	/**
	 * Get the End of ROI.
	 *
	 * @param roi the ROI.
	 */
	void getEndROI(ROI roi)
			throws IOException
	{
		// check the ROI in the Begin and end tokens agree
		String roiType = roi.getDescription();
		// getROI has already consumed End; this consumes "<type> ROI". An ROI begun as "Begin
		// Elliptical ROI" must close with "End Elliptical ROI", and the type is compared with the
		// ROI instance's description, ignoring case.
		if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(roiType))
			throw new IOException("expected keyword \"" + roiType + "\" at end of ROI; got " + this.toString());
		if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(ROITOKEN))
			throw new IOException("expected Keyword \"" + ROITOKEN + "\" at end of ROI; got " + this.toString());
	}

	/**
	 * Get the ROI shape.
	 *
	 * @param roi the ROI.
	 * @return true if shape is correctly parsed.
	 */
	boolean setShape(ROI roi)
			throws IOException
	{
		// getROI has already consumed "Begin", so Shape must follow. The ROI then reads its own
		// shape body from this tokenizer, and whatever it leaves unread must start with "End
		// Shape".
		if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(SHAPETOKEN))
			throw new IOException("expected Keyword \"" + SHAPETOKEN + "\" to begin ROI shape description; got " +
					this.toString());
		boolean shapeCorrect = roi.setShape(this);
		if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(ENDTOKEN))
			throw new IOException("expected Keyword \"" + ENDTOKEN + "\" to end ROI shape description; got " +
					this.toString());
		if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(SHAPETOKEN))
			throw new IOException("expected Keyword \"" + SHAPETOKEN + "\" to end ROI shape description; got " +
					this.toString());
		// The closing keywords are enforced even when the ROI reports a bad shape; only the
		// returned boolean tells getROI to discard the ROI.
		return shapeCorrect;
	}

	/**
	 * Parse dispIm ROI.
	 *
	 * @return a DispIm format ROI description.
	 * @throws IOException if there is a problem parsing the DispIm ROI description.
	 */
	private ROI getDispimROI()
			throws IOException
	{
		// Entered with sval holding the lower-cased region keyword from getROI. The three ROI
		// types are constructed directly here rather than through the class registry.
		ROI roi = null;
		if (this.sval.equalsIgnoreCase(DISPIM_RECTANGULAR_TOKEN))
			roi = new RectangularROI();
		else if (this.sval.equalsIgnoreCase(DISPIM_ELLIPTICAL_TOKEN))
			roi = new EllipticalROI();
		else if (this.sval.equalsIgnoreCase(DISPIM_IRREGULAR_TOKEN))
			roi = new IrregularROI();
		else // shouldn't have been called if this was not the case
			throw new IOException("unknown dispim ROI type encountered: " + this.sval);

		// The creation history is built from its type alone, with no date or operator. This method
		// reads no history, colour or statistics lines and does not touch the checksum itself.
		roi.setCreationHistory(new HistoryItem(HistoryType.CREATE));

		// The header layout is `Name="..." Image="<image> slice <n>"`, as in the embedded DispIm
		// samples.
		if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(DISPIM_NAME_TOKEN))
			throw new IOException("expected dispim ROI Keyword \"" + DISPIM_NAME_TOKEN + "\"; got" + this.toString());
		if (this.nextToken() != EQUALSCHAR)
			throw new IOException("expected \"=\" while reading dispim ROI name, got " + this.toString());
		if (this.nextToken() != QUOTECHAR)
			throw new IOException("expected quotation mark while parsing dispim ROI name, got " + this.toString());
		// The name becomes the annotation after trimming, so a blank name " " gives an empty
		// annotation.
		roi.setAnnotation(this.sval.trim());
		if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(DISPIM_IMAGE_TOKEN))
			throw new IOException("expected dispim ROI Keyword \"" + DISPIM_IMAGE_TOKEN + "\"; got" + this.toString());
		if (this.nextToken() != EQUALSCHAR)
			throw new IOException("expected \"=\" while reading dispim ROI Image source, got " + this.toString());
		if (this.nextToken() != QUOTECHAR)
			throw new IOException("expected quotation mark while parsing dispim ROI name, got " + this.toString());
		// indexOf is case-sensitive and quoted text keeps its case, so the image string must
		// contain the lower-case word "slice".
		int sliceStart = this.sval.indexOf(DISPIM_SLICE_TOKEN);
		if (sliceStart < 0)
			throw new IOException("expected \"" + DISPIM_SLICE_TOKEN +
					"\" while parsing dispim ROI name, got " + this.sval);
		// The text before "slice", trimmed, becomes the image source; when the string starts with
		// "slice", no source is set.
		if (sliceStart != 0)
			roi.setSavedImageSource(this.sval.substring(0, sliceStart).trim());
		// The number starts one character after "slice", skipping the separator. For "img slice
		// 3", sliceStart is 4, the substring starts at 4+5+1=10, and sliceString is "3", which
		// becomes ROI slice 2. Any text after the number makes parseInt fail.
		String sliceString = this.sval.substring(sliceStart + DISPIM_SLICE_TOKEN.length() + 1,
				this.sval.length());
		try
		{
			// The 1-based slice in the file is shifted to the ROI's 0-based numbering, as in the
			// keyword layout.
			roi.setSlice(Integer.parseInt(sliceString) - 1);
		} catch (NumberFormatException e)
		{
			throw new IOException("couldn't get slice number in dispim ROI from string \"" +
					sliceString + "\"; line " + this.lineno());
		}
		// now set the shape parameters
		this.setDispimShape(roi);
		// After the shape parameters, the block must end with End_region, compared ignoring case.
		if ((this.nextToken() != TT_WORD) || !this.sval.equalsIgnoreCase(DISPIM_END_ROI_TOKEN))
			throw new IOException("expected dispim ROI Keyword \"" +
					DISPIM_END_ROI_TOKEN + "\"; got" + this.toString());
		return roi;
	}

	/**
	 * Set dispIm ROI shape.
	 *
	 * @param roi the ROI.
	 */
	void setDispimShape(ROI roi)
			throws IOException
	{
		// All four values come from the constructor, and each DispIm shape reader receives them;
		// if any one is null, no DispIm ROI can be read.
		if (this.pixelXSize == null || this.pixelYSize == null ||
				this.nCols == null || this.nRows == null)
			throw new IOException("pixel size and numbers of rows and columns must be set in order to read dispim ROIs");
		// Dispatch is by concrete type, and each type's reader consumes its own shape parameters
		// from this tokenizer.
		if (roi instanceof RectangularROI)
			((RectangularROI) roi).setDispimShape(this, this.pixelXSize, this.pixelYSize, this.nCols, this.nRows);
		else if (roi instanceof EllipticalROI)
			((EllipticalROI) roi).setDispimShape(this, this.pixelXSize, this.pixelYSize, this.nCols, this.nRows);
		else if (roi instanceof IrregularROI)
			((IrregularROI) roi).setDispimShape(this, this.pixelXSize, this.pixelYSize, this.nCols, this.nRows);
		else
			throw new IOException("cannot read dispim " + roi.getDescription() + " ROIs");
	}

	/**
	 * Get an integer from the input stream, with checksum.
	 *
	 * @param stringID the string identification of the number.
	 * @return the next integer.
	 */
	int getInteger(String stringID)
			throws IOException
	{
		// Reads one number token and rounds it to the nearest integer with Math.round, so 2.5
		// gives 3 and 2.4 gives 2. Unlike getNumber, it accepts no exponent or infinity words. The
		// rounded integer text, for example "3", enters the checksum.
		if (this.nextToken() != TT_NUMBER)
			throw new IOException("expected integer value when reading " + stringID +
					"; got \"" + this.toString() + "\" at line " + this.lineno());
		int intVal = (int) Math.round(this.nval);
		if (this.checksum != null)
			this.checksum.update(Integer.toString(intVal).getBytes("UTF-8"));
		return intVal;
	}

	/**
	 * Get a floating point value from the input stream, with checksum.
	 *
	 * @param stringID the string identification of the value.
	 * @return the next floating point value.
	 */
	double getNumber(String stringID)
			throws IOException
	{
		// Accepts a plain number, a number followed by an exponent word, "Infinity" or
		// "-Infinity", in any letter case.
		double dblVal;
		int token = this.nextToken();
		// A bare word is accepted only if it equals, ignoring case, "Infinity", the text of
		// Double.toString(POSITIVE_INFINITY).
		if (token == TT_WORD)
		{
			// check for infinity
			if (this.sval.equalsIgnoreCase(Double.toString(Double.POSITIVE_INFINITY)))
				dblVal = Double.POSITIVE_INFINITY;
			else
				throw new IOException("expected numerical value when reading " + stringID +
						"; got \"" + this.toString() + "\" at line " + this.lineno());
		} else if (token == '-')
		{
			// check for negative infinity
			token = this.nextToken();
			// '-' arrives as its own token only when no digit or '.' follows it, so the next token
			// must be the word Infinity; "-Infinity" becomes NEGATIVE_INFINITY.
			if (token == TT_WORD && this.sval != null &&
					this.sval.equalsIgnoreCase(Double.toString(Double.POSITIVE_INFINITY)))
				dblVal = Double.NEGATIVE_INFINITY;
			else
				throw new IOException("expected numerical value when reading " +
						stringID + "; got \"-" + this.toString() + "\" at line " + this.lineno());
		} else if (token != TT_NUMBER)
			throw new IOException("expected numerical value when reading " + stringID +
					"; got \"" + this.toString() + "\" at line " + this.lineno());
		else
		{
			// nval comes from StreamTokenizer's own digit parsing, which stops at the first
			// letter, so an exponent arrives as a separate word token.
			dblVal = this.nval;
			// the number may continue with a word, such as an exponent
			String valString = Double.toString(dblVal);
			// For example, "2E3" gives nval 2.0 and then the word "e3"; "2.0" + "e3" parses to
			// 2000.0. "136" followed by "Begin Shape" gives "136.0begin", which fails, so the word
			// is pushed back and 136.0 is kept. Only one token is ever looked ahead, so a single
			// pushBack restores the stream.
			if (this.nextToken() == TT_WORD)
			{
				valString = valString + this.sval;
				try
				{
					dblVal = Double.parseDouble(valString);
				} catch (NumberFormatException e)
				{
					// didn't work - reset
					this.pushBack();
				}
			} else
				this.pushBack();
		}

		// The checksum gets Double.toString of the final value, not the text as written, so "576"
		// contributes "576.0" and "-Infinity" contributes "-Infinity".
		if (this.checksum != null)
			this.checksum.update(Double.toString(dblVal).getBytes("UTF-8"));
		return dblVal;
	}

	/**
	 * Main method for testing only.
	 * <p>
	 * Reads test ROIs with an ROIStreamTokenizer, and prints the constructed
	 * ROIs to standard output.
	 *
	 * @param args ignored.
	 */
	static public void main(String[] args)
	{
		System.out.println("Testing ROIStreamTokenizer.");

		System.out.println("Testing Tokenizing of ROIs ...");
		// The first sample is parsed with no pixel geometry through ROI.getROIs. getBytes uses the
		// platform default charset.
		try (ByteArrayInputStream bais = new ByteArrayInputStream(ROI_STRING.getBytes())) {
			// now try reading the ROIs back in
			List<ROI> readROIs = ROI.getROIs(bais);
			for (int i = 0; i < readROIs.size(); i++)
				System.out.println("Read ROI " + readROIs.get(i).toString());
		} catch (IOException e) {
			System.err.println("ROIStreamTokenizer: ERROR: " + e.getMessage());
			e.printStackTrace();
			// Any IOException ends the JVM with the unit-test failure status, so PASSED is printed
			// only when both samples parse.
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		// now try dispim ROIs
		System.out.println("Testing Tokenizing of dispim ROIs ...");
		// DispIm reading needs all four geometry values to be non-null, so the second sample
		// supplies a square pixel size and a 256 by 256 grid.
		Float pixelXSize = 0.9375F;
		Float pixelYSize = 0.9375F;
		Integer nCols = 256;
		Integer nRows = 256;
		// The same ROI.getROIs entry point is used here with the geometry added, so the region
		// keywords in this sample route each block through getDispimROI.
		try (ByteArrayInputStream bais = new ByteArrayInputStream(DISPIM_ROI_STRING.getBytes())) {
			// now try reading the ROIs back in
			List<ROI> readROIs = ROI.getROIs(bais,
					pixelXSize, pixelYSize, nCols, nRows);
			for (int i = 0; i < readROIs.size(); i++)
				System.out.println("Read ROI " + readROIs.get(i).toString());
		} catch (IOException e) {
			System.err.println("ROIStreamTokenizer: ERROR: " + e.getMessage());
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		System.out.println("ROIStreamTokenizer: PASSED.");
	}
}
