package com.velsavia.filter;

import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.Expression;
import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.NamedVariable;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Applies a general colour transformation to a colour image.
 */
public class ColourImageFilter implements SpatialFilter
{
    private static final String RED_PREFERENCE_NAME = "red";
    private static final String GREEN_PREFERENCE_NAME = "green";
    private static final String BLUE_PREFERENCE_NAME = "blue";

    /**
     * The expressions read the current values of redVar, greenVar and blueVar each time evaluate()
     * is called, and the filtering loop relies on this. Because that state lives in the instance,
     * one filter instance can handle only one pixel at a time. Concurrent filtering through a
     * shared instance would mix channel values between pixels.
     */
    private final Expression redExpression;
    private final Expression greenExpression;
    private final Expression blueExpression;

    // define variable objects for R, G and B values
    private final NamedVariable redVar = new NamedVariable("R", 0.0d);
    private final NamedVariable greenVar = new NamedVariable("G", 0.0d);
    private final NamedVariable blueVar = new NamedVariable("B", 0.0d);

    /**
     * Option for specifying a formula to replace the red component values in an image.
     */
    public static final Option RED_FORMULA_OPTION;
    /**
     * OptionBuilder keeps its settings in static state until create() builds the option and clears
     * them. All the with... calls for one option must therefore directly precede its create(). The
     * short name here is "red", while green and blue use "grn" and "blu". The long names double as
     * the preference keys.
     */
    static
    {
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specifies the expression used to replace the red values in the image.");
        OptionBuilder.withArgName("expression");
        OptionBuilder.withLongOpt(RED_PREFERENCE_NAME);
        RED_FORMULA_OPTION = OptionBuilder.create(RED_PREFERENCE_NAME);
    }

    /**
     * Option for specifying a formula to replace the green component values in an image.
     */
    public static final Option GREEN_FORMULA_OPTION;
    static
    {
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specifies the expression used to replace the green values in the image.");
        OptionBuilder.withArgName("expression");
        OptionBuilder.withLongOpt(GREEN_PREFERENCE_NAME);
        GREEN_FORMULA_OPTION = OptionBuilder.create("grn");
    }

    /**
     * Option for specifying a formula to replace the blue component values in an image.
     */
    public static final Option BLUE_FORMULA_OPTION;
    static
    {
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specifies the expression used to replace the blue values in the image.");
        OptionBuilder.withArgName("expression");
        OptionBuilder.withLongOpt(BLUE_PREFERENCE_NAME);
        BLUE_FORMULA_OPTION = OptionBuilder.create("blu");
    }

    /**
     * Program options that may be applicable to this filter.
     */
    private final static Options OPTIONS;
    /**
     * Static initialisers run in textual order, so this block must stay after the three option
     * blocks. If it ran earlier, the options it adds would still be null.
     */
    static
    {
        OPTIONS = new Options();
        OPTIONS.addOption(RED_FORMULA_OPTION);
        OPTIONS.addOption(GREEN_FORMULA_OPTION);
        OPTIONS.addOption(BLUE_FORMULA_OPTION);
    }

    /**
     * Factory method for creating a new ColourImageFilter from command-line options.
     *
     * @param clArgs  command-line arguments.
     * @param image   the image that the filter will eventually be applied to.
     *                Not because this image itself is needed, but because the
     *                size of the image is often needed in order to
     *                relate sizes of filter elements specified in mm (for
     *                example) to the number of image pixels.
     * @return a new ColourImageFilter.
     */
    public static ColourImageFilter newInstance(final CommandLine clArgs,
                                                final ReadableImage image)
    {

        // Identity formulae are the defaults, so a channel whose option is absent keeps its values
        // and only the named channels change. The image argument is not consulted by this filter.
        String redFormula = "R";
        String greenFormula = "G";
        String blueFormula = "B";

        // get the option values
        if (clArgs.hasOption(RED_FORMULA_OPTION.getOpt()))
            redFormula = clArgs.getOptionValue(RED_FORMULA_OPTION.getOpt());
        if (clArgs.hasOption(GREEN_FORMULA_OPTION.getOpt()))
            greenFormula = clArgs.getOptionValue(GREEN_FORMULA_OPTION.getOpt());
        if (clArgs.hasOption(BLUE_FORMULA_OPTION.getOpt()))
            blueFormula = clArgs.getOptionValue(BLUE_FORMULA_OPTION.getOpt());

        return new ColourImageFilter(redFormula, greenFormula, blueFormula);
    } // newInstance()

    /**
     * Constructor to create a new ColourImageFilter.
     *
     * @param redFormula   String containing the formula for calculating the red component values.
     * @param greenFormula String containing the formula for calculating the green component values.
     * @param blueFormula  String containing the formula for calculating the blue component values.
     * @throws InvalidArgumentException if any of the formulae are invalid
     */
    @SneakyThrows
    public ColourImageFilter(final String redFormula, final String greenFormula, final String blueFormula)
    {
        // set up the expression parser
        final ExpressionParser parser = new ExpressionParser();

        // set up the list of variables
        final List variables = new LinkedList();
        variables.add(this.redVar);
        variables.add(this.greenVar);
        variables.add(this.blueVar);
        // The variables must be registered before any parse call so that R, G and B in a formula
        // resolve to this instance's Variable objects. The same parser and variable list serve all
        // three formulae, so any formula may use any of R, G and B, e.g. a red formula of
        // "(R+G+B)/3".
        parser.setVariables(variables);

        // Each formula is parsed in its own try block so the message names the failing channel.
        // The first bad formula ends construction, and the later ones are not parsed.
        // @SneakyThrows lets the checked InvalidArgumentException escape without a throws clause.
        try
        {
            this.redExpression = parser.parse(redFormula);
        }
        catch (ExpressionException pe)
        {
            throw new InvalidArgumentException("invalid formula for new Red values: " + pe.getMessage());
        }

        try
        {
            this.greenExpression = parser.parse(greenFormula);
        }
        catch (ExpressionException pe)
        {
            throw new InvalidArgumentException("invalid formula for new Green values: " + pe.getMessage());
        }

        try
        {
            this.blueExpression = parser.parse(blueFormula);
        }
        catch (ExpressionException pe)
        {
            throw new InvalidArgumentException("invalid formula for new Blue values: " + pe.getMessage());
        }

    } // constructor

    /**
     * Get the name used to specify this filter on the command line.
     *
     * @return "colour"
     */
    public static String getOptionName()
    {
        // FilterSelection looks this up by reflection, together with getOptions, getName and
        // getSpecifierPanel(String). These must stay public static with exactly these signatures.
        return "colour";
    }

    /**
     * Get the filter-specific command-line options.
     *
     * @return the Options - in this case just the options for blue, green and red.
     */
    public static Options getOptions()
    {
        return OPTIONS;
    }

    /**
     * Get a Swing JPanel for use in graphical interfaces for specifying
     * filter-specific options.
     *
     * @param preferencesNodeName this SpecifierPanel will attempt
     *                            to retrieve default filter parameters from the node named with this variable.
     * @return a SpecifierPanel for the ColourImageFilter.
     */
    public static SpecifierPanel getSpecifierPanel(final String preferencesNodeName)
    {
        return new ColourImageFilterSpecifierPanel(preferencesNodeName);
    } // getSpecifierPanel

    /**
     * Get a name for this type of filter.
     *
     * @return "Colour image filter"
     */
    public static String getName()
    {
        return "Colour image filter";
    }

    /**
     * Filter a ReadableImage and return the filtered image.
     * <p>
     * Formulas are applied to the R, G and B values of the image. The formulae should generate values in the range
     * 0 <= n <= 1.
     *
     * @param sourceImage the image to filter.
     * @return the filter image. If the source is a colour image, then the returned image is also a colour image.
     * @throws InvalidImageException if the source image is not a colour image.
     */
    public WritableImage filter(final ReadableImage sourceImage) throws InvalidImageException, IOException
    {
        return this.filter(sourceImage, null, false);
    } // filter

    /**
     * Filter a ReadableImage and return the filtered image.
     * <p>
     * Formulas are applied to the R, G and B values of the image. The formulae should generate values in the range
     * 0 <= n <= 1.
     *
     * @param sourceImage the image to filter.
     * @param worker      MonitorWorker; not used by this filter.
     * @param verbose     verbosity flag; not used by this filter.
     * @return the filter image. If the source is a colour image, then the returned image is also a colour image.
     * @throws InvalidImageException if the source image is not a colour image.
     */
    public WritableImage filter(final ReadableImage sourceImage, MonitorWorker worker, boolean verbose)
            throws InvalidImageException, IOException
    {
        // Only stored colour pixel types are accepted. The check comes before getWritableImage is
        // called, so a grey-scale source fails at once.
        final PixelDataType dataType = sourceImage.getStoredPixelDataType();
        if (!dataType.isColourType())
            throw new InvalidImageException(this.getName() + " can only be used to filter colour images");
        // The pixel work is done on the returned image by filterInPlace, which repeats the
        // colour-type check.
        WritableImage filteredImage = ImageUtils.getWritableImage(sourceImage);

        // filter in place
        this.filterInPlace(filteredImage, worker, verbose);

        return filteredImage;
    } // filter

    /**
     * Filter a WritableImage and replace the pixel data with the filtered data.
     *
     * @param image the image to filter. This must be a colour image.
     * @throws InvalidImageException if the source image is not a colour image.
     */
    public void filterInPlace(final WritableImage image) throws InvalidImageException
    {
        this.filterInPlace(image, null, false);
    } // filterInPlace()

    /**
     * Filter a WritableImage and replace the pixel data with the filtered data.
     *
     * @param image   the image to filter. This must be a colour image.
     * @param worker  MonitorWorker; not used by this filter.
     * @param verbose verbosity flag; not used by this filter.
     * @throws InvalidImageException if the source image is not a colour image.
     */
    public void filterInPlace(final WritableImage image, MonitorWorker worker, boolean verbose)
            throws InvalidImageException
    {
        final PixelDataType dataType = image.getStoredPixelDataType();
        if (!dataType.isColourType())
            throw new InvalidImageException("can only be used to filter colour images");

        // get the current pixel values
        Object pixels = image.getPix(false);
        this.filterInPlace(pixels,
                dataType,
                image.getNCols(),
                image.getNRows(),
                image.getTotalNSlices());
        // The filtered array is passed back through putPix, so the image holds the new values
        // whether or not getPix handed out its own storage.
        image.putPix(pixels, false);
    } // filterInPlace()

    /**
     * Apply the filter in place to an array of colour pixels.
     *
     * @param pixels   the pixel data to filter.
     * @param dataType the type of the pixel data.
     * @param nCols    the number of pixels in the x direction.
     * @param nRows    the number of pixels in the y direction.
     * @param nSlices  the number of z slices, or time frames.
     */
    public void filterInPlace(final Object pixels,
                              final PixelDataType dataType,
                              final int nCols,
                              final int nRows,
                              final int nSlices)
    {
        this.filterInPlace(pixels, dataType, nCols, nRows, nSlices, null, false); // no progress monitor
    } // filterInPlace()

    /**
     * Apply the filter in place to an array of colour pixels.
     *
     * @param pixels   the pixel data to filter.
     * @param dataType the type of the pixel data.
     * @param nCols    the number of pixels in the x direction.
     * @param nRows    the number of pixels in the y direction.
     * @param nSlices  the number of z slices, or time frames.
     * @param worker   MonitorWorker; not used by this filter.
     * @param verbose  verbosity flag; not used by this filter.
     */
    public void filterInPlace(final Object pixels,
                              final PixelDataType dataType,
                              final int nCols,
                              final int nRows,
                              final int nSlices,
                              MonitorWorker worker,
                              boolean verbose)
    {
        // The index runs continuously across rows and slices, so pixel (ix, iy, iz) is at
        // (iz*nRows + iy)*nCols + ix. For example, with nCols=4 and nRows=3, pixel (1,2,1) is at
        // index 21. These overloads make no colour-type check: dataType must be a colour type
        // matching pixels, and pixels must hold at least nCols*nRows*nSlices values.
        int index = 0;
        for (int iz = 0; iz < nSlices; iz++)
        {
            for (int iy = 0; iy < nRows; iy++)
            {
                for (int ix = 0; ix < nCols; ix++, index++)
                {
                    final Color c = dataType.getColorValue(pixels, index);

                    // these variables will automatically be evaluated in the expressions
                    this.redVar.setValue(c.getRed() / 255.0d);
                    this.greenVar.setValue(c.getGreen() / 255.0d);
                    this.blueVar.setValue(c.getBlue() / 255.0d);

                    // evaluate the expressions
                    double r = this.redExpression.evaluate();
                    double g = this.greenExpression.evaluate();
                    double b = this.blueExpression.evaluate();

                    // Results are clamped to 0..1 before scaling back. For example, "exp(B)" gives
                    // 255 for every pixel, since exp of a value in 0..1 is at least 1, and "1-R-G"
                    // becomes 0 wherever R+G exceeds 1. A NaN result fails every comparison and
                    // passes through unclamped.
                    if (r < 0.0d)
                        r = 0.0d;
                    if (r > 1.0d)
                        r = 1.0d;
                    if (g < 0.0d)
                        g = 0.0d;
                    if (g > 1.0d)
                        g = 1.0d;
                    if (b < 0.0d)
                        b = 0.0d;
                    if (b > 1.0d)
                        b = 1.0d;

                    // Rounding maps back to 0..255. For example, "1-R" with R=51/255 gives 0.8, so
                    // 204, and 0.5*255 = 127.5 rounds up to 128. StrictMath.round of NaN is 0, so
                    // a NaN result becomes 0.
                    final Color d = new Color((int) StrictMath.round(r * 255.0d),
                            (int) StrictMath.round(g * 255.0d),
                            (int) StrictMath.round(b * 255.0d));
                    dataType.setColorValue(pixels, d, index);
                }

            }
        } // for each slice
    } // filterInPlace()

    /**
     * Checks only that sample formulae for all three channels parse. The exit status reports the
     * outcome.
     */
    public static void main(String[] args)
    {
        System.out.println("Testing " + ColourImageFilter.class.getName());

        try
        {
            System.out.println("Created new ColourImageFilter: " + new ColourImageFilter("1-R", "0.5*G", "exp(B)"));
            System.out.println(ColourImageFilter.class.getName() + " PASSED.");
            System.exit(ExitStatus.NORMAL.getStatus());
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage() + " *** FAILED ***.");
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        System.out.println(ColourImageFilter.class.getName() + " PASSED.");
        System.exit(ExitStatus.NORMAL.getStatus());
    } // main()

    /**
     * A JPanel which acts as a specifier for a ColourImageFilter.
     * <p>
     * The JPanel is designed to be included as part of a more
     * complex GUI to specify whatever is necessary to construct a
     * particular filter. It should provide all functionality
     * required to achieve this.
     *
     * @see ColourImageFilter
     */
    public static class ColourImageFilterSpecifierPanel extends SpecifierPanel
    {
        private final JTextField redFormulaTextField = new JTextField(15);
        private final JTextField greenFormulaTextField = new JTextField(15);
        private final JTextField blueFormulaTextField = new JTextField(15);

        /**
         * The name of the preferences node that was used.
         */
        private final String preferencesNodeName;

        /**
         * Constructs a new ColourImageFilterSpecifierPanel with the given string to tell which preferences node to search for specifier values.
         *
         * @param preferencesNodeName this panel will attempt
         *                            to retrieve default filter parameters from the node named with this variable.
         */
        ColourImageFilterSpecifierPanel(final String preferencesNodeName)
        {
            // set up the panel
            this.setLayout(new GridBagLayout());

            // Kept so that getFilter writes back to the node the defaults were read from.
            // FilterSelection.Panel builds every filter's panel from the same node name, so the
            // keys "red", "green" and "blue" must not clash with those of other filters.
            this.preferencesNodeName = preferencesNodeName;

            final Preferences prefs = Preferences.userRoot().node(preferencesNodeName);

            // Defaults to the identity formulae when nothing has been stored.
            this.redFormulaTextField.setText(prefs.get(ColourImageFilter.RED_PREFERENCE_NAME, "R"));
            this.greenFormulaTextField.setText(prefs.get(ColourImageFilter.GREEN_PREFERENCE_NAME, "G"));
            this.blueFormulaTextField.setText(prefs.get(ColourImageFilter.BLUE_PREFERENCE_NAME, "B"));

            this.redFormulaTextField.setToolTipText("Insert the formula to calculate the new red component values");
            this.greenFormulaTextField.setToolTipText("Insert the formula to calculate the new green component values");
            this.blueFormulaTextField.setToolTipText("Insert the formula to calculate the new blue component values");

            // create the filter details frame
            GridBagConstrainer.constrain(this,
                    new JLabel("New red component="),
                    0, 0,
                    1, 1,
                    GridBagConstraints.NONE,
                    GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 10,
                    0, 5);

            GridBagConstrainer.constrain(this,
                    this.redFormulaTextField,
                    1, 0,
                    1, 1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0,
                    0, 5);

            // The formula result on the 0..1 scale is multiplied by 255 to give the stored
            // component, as this label shows the user.
            GridBagConstrainer.constrain(this,
                    new JLabel("<html>&times;255"),
                    2, 0,
                    1, 1,
                    GridBagConstraints.NONE,
                    GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 0,
                    0, 0);


            GridBagConstrainer.constrain(this,
                    new JLabel("New green component="),
                    0, 1,
                    1, 1,
                    GridBagConstraints.NONE,
                    GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 10,
                    0, 5);

            GridBagConstrainer.constrain(this,
                    this.greenFormulaTextField,
                    1, 1,
                    1, 1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0,
                    0, 5);

            GridBagConstrainer.constrain(this,
                    new JLabel("<html>&times;255"),
                    2, 1,
                    1, 1,
                    GridBagConstraints.NONE,
                    GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 0,
                    0, 0);


            GridBagConstrainer.constrain(this,
                    new JLabel("New blue component="),
                    0, 2,
                    1, 1,
                    GridBagConstraints.NONE,
                    GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 10,
                    0, 5);

            GridBagConstrainer.constrain(this,
                    this.blueFormulaTextField,
                    1, 2,
                    1, 1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST,
                    1.0, 0.0,
                    0, 0,
                    0, 5);

            GridBagConstrainer.constrain(this,
                    new JLabel("<html>&times;255"),
                    2, 2,
                    1, 1,
                    GridBagConstraints.NONE,
                    GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 0,
                    0, 0);


            // add a dummy JPanel to suck up spare space
            GridBagConstrainer.constrain(this,
                    new JPanel(),
                    0, 3,
                    3, 1,
                    GridBagConstraints.BOTH,
                    GridBagConstraints.WEST,
                    1.0, 1.0,
                    0, 0,
                    0, 0);

        } // ColourImageFilterSpecifierPanel()


        /**
         * Return a new ColourImageFilter according to the contents of this SpecifierPanel.
         * @param image the image that the filter will eventually be applied to.
         *            Not because the image itself is needed, but because the
         *            size of the image is often needed in order to
         *            relate sizes of filter elements specified in mm (for
         *            example) to the number of image pixels.
         * @return a new ColourImageFilter according to the contents of
         * this SpecifierPanel.
         */
        public SpatialFilter getFilter(final ReadableImage image)
        {
            // A blank field falls back to that channel's identity formula rather than failing to
            // parse.
            String redFormula = this.redFormulaTextField.getText().trim();
            if (redFormula.length() == 0)
                redFormula = "R";

            String greenFormula = this.greenFormulaTextField.getText().trim();
            if (greenFormula.length() == 0)
                greenFormula = "G";

            String blueFormula = this.blueFormulaTextField.getText().trim();
            if (blueFormula.length() == 0)
                blueFormula = "B";

            // The filter is built before anything is saved, so a formula that fails to parse
            // throws here and is not stored as a default.
            final ColourImageFilter filter = new ColourImageFilter(redFormula, greenFormula, blueFormula);

            final Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
            prefs.put(ColourImageFilter.RED_PREFERENCE_NAME, redFormula);
            prefs.put(ColourImageFilter.GREEN_PREFERENCE_NAME, greenFormula);
            prefs.put(ColourImageFilter.BLUE_PREFERENCE_NAME, blueFormula);
            
            return filter;
        } // getFilter()

    } // class ColourImageFilterSpecifierPanel

} // class ColourImageFilter
