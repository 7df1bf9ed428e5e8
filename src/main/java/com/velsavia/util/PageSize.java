package com.velsavia.util;

import com.lowagie.text.Rectangle;
import com.velsavia.platform.ExitStatus;

/**
 * Defines common page sizes for use in PDF output.
 * <p>
 * All sizes are given as whole numbers of points.
 *
 */
public class PageSize extends Rectangle
{
	/**
	 * Letter paper: 8 1/2 x 11in
	 */
	public static final PageSize LETTER = new PageSize(612, 792, "Letter");
	/**
	 * Note paper: 540x720pt
	 */
	public static final PageSize NOTE = new PageSize(540, 720, "Note");
	/**
	 * Legal paper: 8 1/2 x 14in
	 */
	public static final PageSize LEGAL = new PageSize(612, 1008, "Legal");
	/**
	 * A0 paper: 841x1189mm
	 */
	public static final PageSize A0 = new PageSize(2384, 3370, "A0");
	/**
	 * A1 paper: 594x841mm
	 */
	public static final PageSize A1 = new PageSize(1684, 2384, "A1");
	/**
	 * A2 paper: 420x594mm
	 */
	public static final PageSize A2 = new PageSize(1190, 1684, "A2");
	/**
	 * A3 paper: 297x420mm
	 */
	public static final PageSize A3 = new PageSize(842, 1190, "A3");
	/**
	 * A4 paper: 210x297mm
	 */
	public static final PageSize A4 = new PageSize(595, 842, "A4");
	/**
	 * A5 paper: 148x210mm
	 */
	public static final PageSize A5 = new PageSize(421, 595, "A5");
	/**
	 * A6 paper: 105x148mm
	 */
	public static final PageSize A6 = new PageSize(297, 421, "A6");
	/**
	 * A7 paper: 74x105mm
	 */
	public static final PageSize A7 = new PageSize(210, 297, "A7");
	/**
	 * A8 paper: 52x74mm
	 */
	public static final PageSize A8 = new PageSize(148, 210, "A8");
	/**
	 * A9 paper: 37x52mm
	 */
	public static final PageSize A9 = new PageSize(105, 148, "A9");
	/**
	 * A10 paper: 26x37mm
	 */
	public static final PageSize A10 = new PageSize(74, 105, "A10");
	/**
	 * B0 paper: 1000x1414mm
	 */
	public static final PageSize B0 = new PageSize(2836, 4008, "B0");
	/**
	 * B1 paper: 707x1000mm
	 */
	public static final PageSize B1 = new PageSize(2004, 2836, "B1");
	/**
	 * B2 paper: 500x707mm
	 */
	public static final PageSize B2 = new PageSize(1418, 2004, "B2");
	/**
	 * B3 paper: 353x500mm
	 */
	public static final PageSize B3 = new PageSize(1002, 1418, "B3");
	/**
	 * B4 paper: 250x353mm
	 */
	public static final PageSize B4 = new PageSize(709, 1002, "B4");
	/**
	 * B5 paper: 176x250mm
	 */
	public static final PageSize B5 = new PageSize(501, 709, "B5");
	/**
	 * ARCH_E paper: 36x48in
	 */
	public static final PageSize ARCH_E = new PageSize(2592, 3456, "ARCH_E");
	/**
	 * ARCH_D paper: 24x36in
	 */
	public static final PageSize ARCH_D = new PageSize(1728, 2592, "ARCH_D");
	/**
	 * ARCH_C paper: 18x24in
	 */
	public static final PageSize ARCH_C = new PageSize(1296, 1728, "ARCH_C");
	/**
	 * ARCH_B paper: 12x18in
	 */
	public static final PageSize ARCH_B = new PageSize(864, 1296, "ARCH_B");
	/**
	 * ARCH_A paper: 9x12in
	 */
	public static final PageSize ARCH_A = new PageSize(648, 864, "ARCH_A");
	/**
	 * Foolscap Size FLSA paper: 612x936pt (8 1/2 x 13in.)
	 */
	public static final PageSize FLSA = new PageSize(612, 936, "FLSA");
	/**
	 * Foolscap Size FLSE paper: 612x936pt (8 1/2 x 13in.)
	 */
	public static final PageSize FLSE = new PageSize(612, 936, "FLSE");
	/**
	 * Letter sized paper cut in half: 396x612pt (5 1/2 x 8 1/2in.)
	 */
	public static final PageSize HALFLETTER = new PageSize(396, 612, "HalfLetter");
	/**
	 * 11x17 inch paper
	 */
	public static final PageSize _11X17 = new PageSize(792, 1224, "11x17");
	/**
	 * Ledger paper (11x17 inch paper in landscape)
	 */
	public static final PageSize LEDGER = new PageSize(1224, 792, "Ledger");

	// all the available page sizes
	private static final PageSize[] values =
		{
			PageSize.LETTER,
			PageSize.NOTE,
			PageSize.LEGAL,
			PageSize.A0,
			PageSize.A1,
			PageSize.A2,
			PageSize.A3,
			PageSize.A4,
			PageSize.A5,
			PageSize.A6,
			PageSize.A7,
			PageSize.A8,
			PageSize.A9,
			PageSize.A10,
			PageSize.B0,
			PageSize.B1,
			PageSize.B2,
			PageSize.B3,
			PageSize.B4,
			PageSize.B5,
			PageSize.ARCH_E,
			PageSize.ARCH_D,
			PageSize.ARCH_C,
			PageSize.ARCH_B,
			PageSize.ARCH_A,
			PageSize.FLSA,
			PageSize.FLSE,
			PageSize.HALFLETTER,
			PageSize._11X17,
			PageSize.LEDGER
		};

	// human-readable description of this page size
	private final String description;

	/**
	 * Private constructor.
	 *
	 * @param width       the width of the object
	 * @param height      the height of the object
	 * @param description the human-readable description of this page size.
	 */
	private PageSize(int width, int height, String description)
	{
		// Sizes are in points, 72 to the inch. Letter at 8.5 x 11in gives 612 x 792, and A4 at
		// 210mm gives 210/25.4*72 ≈ 595.
		super(width, height);
		this.description = description;
	}

	/**
	 * Gets the human-readable description of this page size.
	 *
	 * @return the human-readable description.
	 */
	public String toString()
	{
		// Preferences store this description, valueOf matches it, and combo boxes display it.
		return description;
	}

	/**
	 * Clones the array of PageSize objects.
	 *
	 * @return a clone of the internal array.
	 */
	public static PageSize[] values()
	{
		// The values array is built after the constants above. Moving it before them would fill it
		// with nulls. The clone stops callers replacing entries in the shared array, and the
		// elements stay the same constants, so identity checks still hold.
		return PageSize.values.clone();
	}

	/**
	 * Gets a PageSize object from its human-readable name.
	 *
	 * @param str the name of the PageSize to retrieve.
	 * @return the retrieved PageSize.
	 * @throws InvalidArgumentException if the required PageSize does not exist.
	 */
	public static PageSize valueOf(String str) throws InvalidArgumentException
	{
		// The match ignores case and the first match wins, so descriptions must stay unique. FLSA
		// and FLSE share dimensions and differ only by name. LEDGER is 11X17 with its sides
		// swapped.
		for (int i = 0; i < PageSize.values.length; i++)
			if (PageSize.values[i].description.equalsIgnoreCase(str))
				return PageSize.values[i];

		// PDF.getPreferredPageSize catches this and falls back to the default.
		throw new InvalidArgumentException("unknown page size: " + str);
	}


	/**
	 * Unit test.
	 *
	 * @param args command line arguments (ignored).
	 */
	public static void main(String[] args)
	{
		// unit test
		System.out.println("Testing class PageSize");
		System.out.println("Page sizes are:");
		PageSize[] pageSizes = PageSize.values();
		for (int i = 0; i < pageSizes.length; i++)
		{
			String pageSizeDesc = pageSizes[i].toString();
			System.out.print("\"" + pageSizeDesc + "\" ");
			try
			{
				// Each description must round-trip through valueOf to the identical instance. A
				// duplicated description fails here, because the earlier entry would be returned.
				if (valueOf(pageSizeDesc) != pageSizes[i])
				{
					System.err.println("FAILED: failed to get page size from " + pageSizeDesc);
					// Exits with the failure status at the first bad entry, so later sizes are not
					// checked.
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			}
			catch (InvalidArgumentException e)
			{
				System.err.println(" FAILED: " + e.getMessage());
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
		}
		System.out.println();

		System.out.println("PageSize: PASSED.");
	}

}
