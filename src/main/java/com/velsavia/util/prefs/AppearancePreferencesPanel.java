/*
 * Builds the appearance page of the preferences dialog and moves values between its widgets and
 * the static preference accessors of the classes that own each setting: FontSize, UIScaling,
 * Platform, the three frame classes, ImagePreview, PdfReportGenerator, and the layout and
 * link-state panels. The constructor builds each titled section as a local panel and stacks them
 * in one column. It then calls revert(), which reads every accessor into its widget. setDefaults()
 * writes constants into the same widgets instead. save() reads the widgets back, parses and checks
 * the six window sizes, and calls the matching save or set methods. Each of the three methods ends
 * by posting a status line to the owning dialog.
 */
package com.velsavia.util.prefs;

import com.velsavia.apps.jim.LayoutButtonsPanel;
import com.velsavia.apps.jim.LinkState;
import com.velsavia.apps.jim.MainDisplayFrame;
import com.velsavia.apps.jim.MasterMainDisplayFrame;
import com.velsavia.apps.jim.MovieFrame;
import com.velsavia.apps.jim.SelectedSlice;
import com.velsavia.image.ImagePreview;
import com.velsavia.platform.Platform;
import com.velsavia.platform.LookAndFeelPanel;
import com.velsavia.platform.Platform;
import com.velsavia.util.FontSize;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PDF;
import com.velsavia.util.PageOrientationComboBox;
import com.velsavia.util.PageSizeComboBox;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.UIScaling;
import com.velsavia.util.WindowGeometry;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.TitledBorder;

/**
 * Preferences page for look and feel, font size and UI scaling, startup window sizes, startup
 * display settings, image preview, mouse-wheel zoom direction and PDF page setup. The widgets hold
 * edits until save() stores them. revert() reloads the stored values, and setDefaults() fills in
 * defaults without storing anything.
 */
class AppearancePreferencesPanel extends JPanel {
  /**
   * Used only to post status text. revert(), setDefaults() and save() each end with a showStatus
   * call on it, and save() reaches that call only if nothing before it throws.
   */
  private final PreferencesDialog dialog;

  /**
   * Loaded from Platform.getPreferredLookAndFeel() in revert() and from
   * Platform.defaultLookAndFeel in setDefaults(). save() reads its selection and compares it with
   * the stored LookAndFeelInfo using equals.
   */
  private final LookAndFeelPanel lookAndFeelChooser = new LookAndFeelPanel();
  /**
   * Holds one button per FontSize constant, in FontSize.values() order. The array is filled once
   * in the constructor and is the only handle on these buttons, because their group and panel are
   * locals.
   */
  private final JRadioButton[] fontSizeButtons;
  /**
   * The constructor, revert() and save() go through UIScaling for this preference. setDefaults()
   * just ticks the box.
   */
  private final JCheckBox scaleUiCheckBox = new JCheckBox("Scale GUI components to screen resolution");
  /**
   * The six size fields accept any text, and nothing checks it until save() parses it. The
   * argument 6 is a column count: it sets the preferred width only and does not limit how many
   * characters can be typed.
   */
  private final JTextField mainWidthField = new JTextField(6);
  private final JTextField mainHeightField = new JTextField(6);
  private final JTextField slaveWidthField = new JTextField(6);
  private final JTextField slaveHeightField = new JTextField(6);
  private final JTextField movieWidthField = new JTextField(6);
  private final JTextField movieHeightField = new JTextField(6);
  /**
   * The cast only gives the null argument an explicit type. This layout chooser edits the startup
   * preference and is not attached to any display frame.
   */
  private final LayoutButtonsPanel layoutButtonsPanel = new LayoutButtonsPanel((MainDisplayFrame)null);
  /**
   * The four slice buttons map to SelectedSlice.NONE, FIRST, MIDDLE and LAST. This mapping is
   * written out by hand in revert(), setDefaults() and save(), so any change to the set of choices
   * must be made in all three places.
   */
  private final JRadioButton noneSliceButton = new JRadioButton("none");
  private final JRadioButton firstSliceButton = new JRadioButton("first");
  private final JRadioButton middleSliceButton = new JRadioButton("middle");
  private final JRadioButton lastSliceButton = new JRadioButton("last");
  /**
   * Keeps its own state. This panel only places it in the startup display section and forwards
   * revert(), setDefaults() and savePreferences() to it.
   */
  private final LinkState.LinkStatePanel linkStatePanel = new LinkState.LinkStatePanel();
  /**
   * Read from and written through ImagePreview. setDefaults() turns it on.
   */
  private final JCheckBox previewCheckBox = new JCheckBox("Preview images in image chooser");
  /**
   * Selected means scrolling down zooms out, and cleared means it zooms in. The stored value comes
   * from Platform, and setDefaults() clears the box.
   */
  private final JCheckBox scrollZoomCheckBox = new JCheckBox("Scroll down zooms out");
  /**
   * Page size and page orientation are both bound to the same preferences node, so both PDF
   * settings live under one path.
   */
  private final PageSizeComboBox pageSizeComboBox = new PageSizeComboBox(Preferences.userRoot().node("/com/velsavia/util/ReportGenerator"));
  private final PageOrientationComboBox pageOrientationComboBox = new PageOrientationComboBox(Preferences.userRoot().node("/com/velsavia/util/ReportGenerator"));

  /**
   * Constructor.
   *
   * @param dialog the PreferencesDialog which holds this panel.
   */
  AppearancePreferencesPanel(final PreferencesDialog dialog) {
    // Assigned before any widget work so that revert(), called at the end of this constructor, can
    // already post its status message.
    this.dialog = dialog;

    // This panel holds a single column of sections. The sub-panels built below are attached to it
    // only after all of them are complete.
    this.setLayout(new GridBagLayout());

    // The scaling section nests the font size row above the scaling check box. Both sub-panels and
    // the button group are locals, so later code reaches these widgets only through the fields.
    final JPanel scalingPanel = new JPanel();
    scalingPanel.setLayout(new GridBagLayout());
    scalingPanel.setBorder(new TitledBorder("User interface scaling"));

    final JPanel fontSizePanel = new JPanel();
    fontSizePanel.setLayout(new GridBagLayout());
    fontSizePanel.setBorder(new TitledBorder("Font size"));
    // The tooltip is set on the titled panel as well as on each button, so hovering over the panel
    // outside the buttons still explains that a restart is needed.
    fontSizePanel.setToolTipText("<html>Select the font size for text to aid readability<br>(requires a restart of <b>Jim</b> to take full effect)");
    // values() returns a new array on every call. Taking it once keeps the array length and the
    // loop working on the same copy.
    FontSize[] fontSizes = FontSize.values();
    // Sized from the constant count, so a FontSize constant added later gets its own button here
    // with no other change to this constructor.
    this.fontSizeButtons = new JRadioButton[fontSizes.length];
    final ButtonGroup fontSizeGroup = new ButtonGroup();
    // index is both the array slot and the grid column. The buttons therefore sit in one row in
    // FontSize.values() order, and fontSizeButtons stays parallel to that array.
    int index = 0;
    // Runs once per constant. With no constants the row would stay empty, and the lookups in
    // revert(), setDefaults() and save() would find nothing to select or save.
    for (FontSize size : fontSizes) {
      // The button text is the size's name. revert(), setDefaults() and save() all match on this
      // text, so changing the label would break the round trip.
      final JRadioButton button = new JRadioButton(size.getName());
      // The HTML tooltip breaks onto a second line. The size name appears both here and in the
      // button label.
      button.setToolTipText("<html>Set the font size for text to " + size.getName() + "<br>(requires a restart of <b>Jim</b> to take full effect)");
      this.fontSizeButtons[index] = button;
      // The group makes the font size buttons mutually exclusive. save() relies on at most one
      // being selected.
      fontSizeGroup.add(this.fontSizeButtons[index]);
      // Column index, row 0, one cell each with horizontal weight 1. Spare width is therefore
      // shared equally by the font size buttons instead of all going to the last one.
      GridBagConstrainer.constrain(fontSizePanel,
                                   this.fontSizeButtons[index],
                                   index,
                                   0,
                                   1,
                                   1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1,
                                   0,
                                   0,
                                   0,
                                   0,
                                   0);
      index++;
    }
    // revert() sets this box again at the end of the constructor, from the same preference.
    this.scaleUiCheckBox.setSelected(UIScaling.getPreferredScaleUIToScreenSize());
    // Like the panel tooltips, this uses HTML so that each sentence shows on its own line.
    this.scaleUiCheckBox.setToolTipText("<html>Scale the GUI components (fonts, buttons etc.) according to the screen resolution.<br>" +
                                        "Higher-resolution screens get scaled GUI components (measured in pixels) when selected.<br>" +
                                        "(Requires a restart of <b>Jim</b> to take full effect)");
    // The font size row spans the whole scaling panel, with the scaling check box on the row below
    // it.
    GridBagConstrainer.constrain(scalingPanel,
                                 fontSizePanel,
                                 0,
                                 0,
                                 GridBagConstraints.REMAINDER,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);
    // Row 1 of the scaling panel, below the font size row. It spans the remaining columns so the
    // check box lines up under the whole row.
    GridBagConstrainer.constrain(scalingPanel,
                                 this.scaleUiCheckBox,
                                 0,
                                 1,
                                 GridBagConstraints.REMAINDER,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);

    // Three rows of width and height fields, one each for the main, slave and movie windows.
    // save() parses all six back into WindowGeometry objects.
    final JPanel startupSizePanel = new JPanel();
    startupSizePanel.setLayout(new GridBagLayout());
    startupSizePanel.setBorder(new TitledBorder("Window sizes on startup"));
    // The tooltips give pixels as the unit. The numbers go into WindowGeometry unchanged, with no
    // conversion in this class.
    this.mainWidthField.setToolTipText("The width (in pixels) of the main window on startup");
    this.mainHeightField.setToolTipText("The height (in pixels) of the main window on startup");
    this.slaveWidthField.setToolTipText("The width (in pixels) of slave windows on startup");
    this.slaveHeightField.setToolTipText("The height (in pixels) of slave windows on startup");
    this.movieWidthField.setToolTipText("The width (in pixels) of movie windows on startup");
    this.movieHeightField.setToolTipText("The height (in pixels) of movie windows on startup");
    // Three rows (main, slave, movie) by five columns: row label, "width", width field, "height",
    // height field. Only the text fields use horizontal fill, so they take up any extra width.
    GridBagConstrainer.constrain(startupSizePanel,
                                 new JLabel("Main window"),
                                 0,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);
    // Each row gets new label instances because a Swing component can belong to only one parent.
    // Adding a shared "width" label again would move it to the last row it was added to.
    GridBagConstrainer.constrain(startupSizePanel,
                                 new JLabel("width"),
                                 1,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);
    GridBagConstrainer.constrain(startupSizePanel,
                                 this.mainWidthField,
                                 2,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);
    GridBagConstrainer.constrain(startupSizePanel,
                                 new JLabel("height"),
                                 3,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);
    GridBagConstrainer.constrain(startupSizePanel,
                                 this.mainHeightField,
                                 4,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);
    // Row 1 holds the slave windows and repeats the five-column pattern of row 0.
    GridBagConstrainer.constrain(startupSizePanel,
                                 new JLabel("Slave windows"),
                                 0,
                                 1,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);
    GridBagConstrainer.constrain(startupSizePanel,
                                 new JLabel("width"),
                                 1,
                                 1,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);
    GridBagConstrainer.constrain(startupSizePanel,
                                 this.slaveWidthField,
                                 2,
                                 1,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);
    GridBagConstrainer.constrain(startupSizePanel,
                                 new JLabel("height"),
                                 3,
                                 1,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);
    GridBagConstrainer.constrain(startupSizePanel,
                                 this.slaveHeightField,
                                 4,
                                 1,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);
    // Row 2 holds the movie windows and uses the same columns again.
    GridBagConstrainer.constrain(startupSizePanel,
                                 new JLabel("Movie windows"),
                                 0,
                                 2,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);
    GridBagConstrainer.constrain(startupSizePanel,
                                 new JLabel("width"),
                                 1,
                                 2,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);
    GridBagConstrainer.constrain(startupSizePanel,
                                 this.movieWidthField,
                                 2,
                                 2,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);
    GridBagConstrainer.constrain(startupSizePanel,
                                 new JLabel("height"),
                                 3,
                                 2,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);
    GridBagConstrainer.constrain(startupSizePanel,
                                 this.movieHeightField,
                                 4,
                                 2,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 5);

    // Holds the settings that apply when display windows open: the layout choice and the selected
    // slice side by side, with the link state underneath.
    final JPanel startupDisplayPanel = new JPanel();
    startupDisplayPanel.setLayout(new GridBagLayout());
    startupDisplayPanel.setBorder(new TitledBorder("Display settings on startup"));

    // The four slice buttons form a two-by-two grid: none and first in row 0, middle and last in
    // row 1. Each is anchored to the top left of its cell.
    final JPanel selectedSlicePanel = new JPanel();
    selectedSlicePanel.setLayout(new GridBagLayout());
    selectedSlicePanel.setBorder(new TitledBorder("Selected slice"));
    GridBagConstrainer.constrain(selectedSlicePanel,
                                 this.noneSliceButton,
                                 0,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.NORTHWEST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(selectedSlicePanel,
                                 this.firstSliceButton,
                                 1,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.NORTHWEST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(selectedSlicePanel,
                                 this.middleSliceButton,
                                 0,
                                 1,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.NORTHWEST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(selectedSlicePanel,
                                 this.lastSliceButton,
                                 1,
                                 1,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.NORTHWEST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);
    // An empty filler in row 2 spans both columns and fills both ways. It soaks up spare height so
    // the four radio buttons stay packed at the top left.
    GridBagConstrainer.constrain(selectedSlicePanel,
                                 new JPanel(),
                                 0,
                                 2,
                                 2,
                                 1,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.CENTER,
                                 1,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0);
    // The group allows only one slice choice at a time. revert() and setDefaults() always select
    // exactly one of the four, so save() always finds a selection or falls back to NONE.
    final ButtonGroup sliceButtonGroup = new ButtonGroup();
    sliceButtonGroup.add(this.noneSliceButton);
    sliceButtonGroup.add(this.firstSliceButton);
    sliceButtonGroup.add(this.middleSliceButton);
    sliceButtonGroup.add(this.lastSliceButton);
    // Each tooltip says what its choice does at startup. The chosen value is stored through
    // MainDisplayFrame.setInitialSlice in save().
    this.noneSliceButton.setToolTipText("Do not select a slice on startup");
    this.firstSliceButton.setToolTipText("Select the first slice on startup");
    this.middleSliceButton.setToolTipText("Select the middle slice on startup");
    this.lastSliceButton.setToolTipText("Select the last slice on startup");

    // Layout buttons and the selected-slice panel share the top row. The link-state panel spans
    // both columns beneath them.
    GridBagConstrainer.constrain(startupDisplayPanel,
                                 this.layoutButtonsPanel,
                                 0,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.NORTHWEST,
                                 1,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0);
    // Column 1, beside the layout buttons. Both cells have weight 1 in each direction, so they
    // split extra space evenly.
    GridBagConstrainer.constrain(startupDisplayPanel,
                                 selectedSlicePanel,
                                 1,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.NORTHWEST,
                                 1,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0);
    // Spans both columns of row 1, under the layout and slice choices, and takes a share of any
    // extra height.
    GridBagConstrainer.constrain(startupDisplayPanel,
                                 this.linkStatePanel,
                                 0,
                                 1,
                                 2,
                                 1,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.NORTHWEST,
                                 1,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0);

    // Holds only the image preview check box, which is read and stored through ImagePreview.
    final JPanel previewPanel = new JPanel();
    previewPanel.setLayout(new GridBagLayout());
    previewPanel.setBorder(new TitledBorder("Image preview"));
    GridBagConstrainer.constrain(previewPanel,
                                 this.previewCheckBox,
                                 0,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 20);
    this.previewCheckBox.setToolTipText("<html>If selected, a thumnail preview is generated when selecting<br>" +
                                        "images from Image File Choosers.<br>" +
                                        "(<b>Note:</b> this can be slow when selecting images from a network drive.)");

    // The tooltip can be set before the gestures panel exists because the check box is a field,
    // created along with the instance.
    this.scrollZoomCheckBox.setToolTipText("<html>If selected, doing a scroll down using the mouse scroll wheel<br>" +
                                           "zooms out, otherwise doing a scroll down zooms in.<br>" +
                                           "Change only comes into effect after a restart.");

    // Holds only the scroll direction check box, laid out the same way as the preview check box.
    final JPanel gesturesPanel = new JPanel();
    gesturesPanel.setLayout(new GridBagLayout());
    gesturesPanel.setBorder(new TitledBorder("Mouse gestures"));
    GridBagConstrainer.constrain(gesturesPanel,
                                 this.scrollZoomCheckBox,
                                 0,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 20);

    // Two label-and-combo rows, for page size and for page orientation. The combo boxes are fields
    // built on the report generator preferences node.
    final JPanel pdfPanel = new JPanel();
    pdfPanel.setLayout(new GridBagLayout());
    pdfPanel.setBorder(new TitledBorder("PDF Reports"));
    this.pageSizeComboBox.setToolTipText("Select the page size for PDF reports");
    this.pageOrientationComboBox.setToolTipText("Select the page orientation PDF reports");
    GridBagConstrainer.constrain(pdfPanel,
                                 new JLabel("PDF page size: "),
                                 0,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0,
                                 20);
    // The combo boxes sit in column 1 with horizontal weight, so they widen with the dialog while
    // the labels in column 0 keep their preferred width.
    GridBagConstrainer.constrain(pdfPanel,
                                 this.pageSizeComboBox,
                                 1,
                                 0,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.EAST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(pdfPanel,
                                 new JLabel("PDF page orientation: "),
                                 0,
                                 1,
                                 1,
                                 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0,
                                 20);
    GridBagConstrainer.constrain(pdfPanel,
                                 this.pageOrientationComboBox,
                                 1,
                                 1,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.EAST,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);

    // With gridy RELATIVE, each section goes below the previous one in call order. Reordering
    // these calls reorders the sections on screen.
    GridBagConstrainer.constrain(this,
                                 this.lookAndFeelChooser,
                                 0,
                                 GridBagConstraints.RELATIVE,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);
    // The scaling section sits directly under the look-and-feel chooser, which is added first.
    GridBagConstrainer.constrain(this,
                                 scalingPanel,
                                 0,
                                 GridBagConstraints.RELATIVE,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(this,
                                 startupSizePanel,
                                 0,
                                 GridBagConstraints.RELATIVE,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(this,
                                 startupDisplayPanel,
                                 0,
                                 GridBagConstraints.RELATIVE,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(this,
                                 previewPanel,
                                 0,
                                 GridBagConstraints.RELATIVE,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);
    // The gestures and PDF sections are the last real sections. Like the others, they get no
    // vertical weight, so they keep their preferred height.
    GridBagConstrainer.constrain(this,
                                 gesturesPanel,
                                 0,
                                 GridBagConstraints.RELATIVE,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);
    GridBagConstrainer.constrain(this,
                                 pdfPanel,
                                 0,
                                 GridBagConstraints.RELATIVE,
                                 1,
                                 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.CENTER,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0,
                                 0);
    // A final empty panel with vertical weight takes up the leftover height, so the sections above
    // stay at the top instead of spreading out.
    GridBagConstrainer.constrain(this,
                                 new JPanel(),
                                 0,
                                 GridBagConstraints.RELATIVE,
                                 1,
                                 1,
                                 GridBagConstraints.BOTH,
                                 GridBagConstraints.CENTER,
                                 1,
                                 1,
                                 0,
                                 0,
                                 0,
                                 0);

    // This must run last, after every widget has been created and added. It also calls
    // dialog.showStatus, so the dialog passed in must already accept status calls while it is
    // still building this panel.
    this.revert();  // set current settings
  }

  /**
   * Revert to saved settings.
   */
  void revert() {
    // Without a display the look-and-feel chooser cannot be updated. That step is skipped and the
    // rest of the widgets are still reloaded.
    try {
      // The chooser receives the stored LookAndFeelInfo, the same value save() compares against.
      // After a revert, an untouched choice therefore compares equal and is not applied again.
      this.lookAndFeelChooser.selectLookAndFeel(Platform.getPreferredLookAndFeel());
    } catch (HeadlessException ignored) {
    }
    // Read from storage on every call, so revert() discards any unsaved change to the font size
    // buttons.
    FontSize preferredFontSize = FontSize.getPreferredFontSize();
    // Buttons are matched by name, ignoring case. If no button matches, the previous selection is
    // left as it was.
    for (JRadioButton button : this.fontSizeButtons) {
      // Every button is checked and the loop does not stop at the first match. Because the group
      // is exclusive, a later match would replace an earlier one. Case is ignored, so a stored
      // "Large" also selects a button labelled "large".
      if (preferredFontSize.getName().equalsIgnoreCase(button.getText()))
        button.setSelected(true);
    }
    // Reading UIScaling again restores the stored value even if the user has changed the box since
    // the panel was built.
    this.scaleUiCheckBox.setSelected(UIScaling.getPreferredScaleUIToScreenSize());
    // Each frame class supplies its stored geometry through a static getter, and only the width
    // and height are copied into the fields.
    final WindowGeometry masterGeometry = MasterMainDisplayFrame.getWindowGeometry();
    final WindowGeometry slaveGeometry = MainDisplayFrame.getSlaveGeometry();
    final WindowGeometry movieGeometry = MovieFrame.getWindowGeometry();
    // Integer.toString writes plain decimal digits with no grouping, so save() parses the same
    // text back. For example, 1024 becomes "1024", which parses to 1024.
    this.mainWidthField.setText(Integer.toString(masterGeometry.getWidth()));
    this.mainHeightField.setText(Integer.toString(masterGeometry.getHeight()));
    this.slaveWidthField.setText(Integer.toString(slaveGeometry.getWidth()));
    this.slaveHeightField.setText(Integer.toString(slaveGeometry.getHeight()));
    this.movieWidthField.setText(Integer.toString(movieGeometry.getWidth()));
    this.movieHeightField.setText(Integer.toString(movieGeometry.getHeight()));
    // The layout panel loads the stored layout itself through selectSavedLayout instead of being
    // handed a value here.
    this.layoutButtonsPanel.selectSavedLayout();
    // Any value other than FIRST, MIDDLE or LAST, including NONE, selects the "none" button.
    final SelectedSlice slice = MainDisplayFrame.getInitialSlice();
    // Enum constants are compared with ==. A null from getInitialSlice also falls through to the
    // final branch and selects "none".
    if (slice == SelectedSlice.FIRST)
      this.firstSliceButton.setSelected(true);
    else if (slice == SelectedSlice.MIDDLE)
      this.middleSliceButton.setSelected(true);
    else if (slice == SelectedSlice.LAST)
      this.lastSliceButton.setSelected(true);
    else
      this.noneSliceButton.setSelected(true);
    // The link-state panel reloads its own stored settings.
    this.linkStatePanel.revert();
    // Both check boxes are set from stored booleans, read through ImagePreview and Platform.
    this.previewCheckBox.setSelected(ImagePreview.getPreferredImagePreview());
    this.scrollZoomCheckBox.setSelected(Platform.getPreferredScrollDownZoomsOut());
    // The page size and orientation come from PdfReportGenerator. This method only changes the
    // combo boxes' selections.
    this.pageSizeComboBox.setSelectedPageSize(PdfReportGenerator.getPreferredPageSize());
    this.pageOrientationComboBox.setSelectedPageOrientation(PdfReportGenerator.getPreferredPageOrientation());

    // Also runs for the constructor's call, so building the panel posts this text to the dialog
    // too.
    this.dialog.showStatus("Appearance settings reverted");
  }

  /**
   * Set to the default values.
   */
  void setDefaults() {
    // Unlike in revert(), this call has no HeadlessException handler. If selectLookAndFeel throws
    // one, setDefaults() exits before any other widget changes.
    this.lookAndFeelChooser.selectLookAndFeel(Platform.defaultLookAndFeel);
    // FontSize.DEFAULT is matched to its button by name, ignoring case, in the same way revert()
    // matches the stored size.
    FontSize defaultFontSize = FontSize.DEFAULT;
    for (JRadioButton button : this.fontSizeButtons) {
      if (defaultFontSize.getName().equalsIgnoreCase(button.getText()))
        button.setSelected(true);
    }
    // Defaults set here: scaling on, image preview on, scroll down zooms in, automatic layout,
    // link state from the link panel's own defaults.
    this.scaleUiCheckBox.setSelected(true);
    // The default sizes come from static defaultGeometry fields on each frame class, not from
    // storage, so nothing is read from preferences here.
    final WindowGeometry masterDefault = MasterMainDisplayFrame.defaultGeometry;
    final WindowGeometry slaveDefault = MainDisplayFrame.defaultGeometry;
    final WindowGeometry movieDefault = MovieFrame.defaultGeometry;
    // The fields get the same plain decimal text as in revert(), so they parse back to exactly
    // these default sizes when saved.
    this.mainWidthField.setText(Integer.toString(masterDefault.getWidth()));
    this.mainHeightField.setText(Integer.toString(masterDefault.getHeight()));
    this.slaveWidthField.setText(Integer.toString(slaveDefault.getWidth()));
    this.slaveHeightField.setText(Integer.toString(slaveDefault.getHeight()));
    this.movieWidthField.setText(Integer.toString(movieDefault.getWidth()));
    this.movieHeightField.setText(Integer.toString(movieDefault.getHeight()));
    // Selects automatic layout rather than the stored one.
    this.layoutButtonsPanel.selectAutoLayout();
    // MainDisplayFrame.defaultSlice goes through the same four-way mapping that revert() applies
    // to the stored slice.
    final SelectedSlice defaultSlice = MainDisplayFrame.defaultSlice;
    if (defaultSlice == SelectedSlice.FIRST)
      this.firstSliceButton.setSelected(true);
    else if (defaultSlice == SelectedSlice.MIDDLE)
      this.middleSliceButton.setSelected(true);
    else if (defaultSlice == SelectedSlice.LAST)
      this.lastSliceButton.setSelected(true);
    else
      this.noneSliceButton.setSelected(true);
    // The link-state panel fills in its own defaults.
    this.linkStatePanel.setDefaults();
    this.previewCheckBox.setSelected(true);
    this.scrollZoomCheckBox.setSelected(false);
    // The PDF defaults come from PDF constants, while revert() reads PdfReportGenerator. Both go
    // through the same two setters.
    this.pageSizeComboBox.setSelectedPageSize(PDF.DEFAULT_PAGE_SIZE);
    this.pageOrientationComboBox.setSelectedPageOrientation(PDF.DEFAULT_PAGE_ORIENTATION);

    // Unlike save(), this shows no dialog, so the status text is the only confirmation.
    this.dialog.showStatus("Appearance defaults set");
  }

  /**
   * Save preferences.
   *
   * @throws InvalidArgumentException if a window size field is not a positive integer.
   */
  void save() throws InvalidArgumentException {
    try {
      // The stored look and feel is read fresh on each save, and the chooser's selection is
      // compared with it.
      UIManager.LookAndFeelInfo info = Platform.getPreferredLookAndFeel();
      // The look and feel is set only when the chooser differs from the stored preference. Saving
      // with an unchanged choice does not re-apply it.
      if (!this.lookAndFeelChooser.getSelectedLookAndFeel().equals(info)) {  // user has changed look & feel
        // Set only by the inner catch. The warning is shown after the try block, once the failed
        // call has returned.
        boolean lookAndFeelFailed = false;
        try {
          // A look and feel that cannot be loaded is not fatal. The user gets a warning naming the
          // fallback, and the rest of the save continues.
          Platform.setLookAndFeel(this.lookAndFeelChooser.getSelectedLookAndFeel().getName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
          lookAndFeelFailed = true;
        }
        if (lookAndFeelFailed) {
          // A String array given as the message shows each element on its own line: first the
          // rejected look-and-feel name with the operating system name, then the default look and
          // feel's name.
          JOptionPane.showMessageDialog(this,
                                        new String[]{this.lookAndFeelChooser.getSelectedLookAndFeel().getName() + " Look & Feel is not supported on " + Platform.CURRENT.getOsName() + ".",
                                                     Platform.defaultLookAndFeel.getName() + " will be used in future sessions."},
                                        "Cannot set Look & Feel",
                                        JOptionPane.WARNING_MESSAGE);
        }
      }
    } catch (HeadlessException ignored) {  // we can get here if there is no screen for example
    }
    // Only the selected button's text is stored. If no button is selected, the stored font size is
    // left unchanged.
    for (JRadioButton button : this.fontSizeButtons) {
      // The button text is the FontSize name, so the stored value is the selected constant's name.
      // This setting and the scaling flag are written before the size fields are checked, so a
      // later InvalidArgumentException does not undo them.
      if (button.isSelected())
        FontSize.savePreferredFontSize(button.getText());
    }
    // Stored straight from the check box. The tooltip tells the user a restart is needed.
    UIScaling.savePreferredScaleUIToScreenSize(this.scaleUiCheckBox.isSelected());
    // Each size is trimmed and then parsed as a decimal int. For example, " 800 " gives 800. Empty
    // text, "800px", "1e3" and values beyond the int range fail parsing. "0" and "-5" fail the
    // check below. Every failure surfaces as InvalidArgumentException with a message naming the
    // pane and dimension.
    final int mainWidth;
    // The fields are checked in a fixed order, from main width to movie height. Only the first bad
    // field is reported, even if several are wrong.
    try {
      mainWidth = Integer.parseInt(this.mainWidthField.getText().trim());
    } catch (NumberFormatException e) {
      throw new InvalidArgumentException("invalid width for Master display pane");
    }
    if (mainWidth < 1)
      throw new InvalidArgumentException("invalid width for Master display pane");
    // The main height is checked only after the main width has passed.
    final int mainHeight;
    try {
      mainHeight = Integer.parseInt(this.mainHeightField.getText().trim());
    } catch (NumberFormatException e) {
      throw new InvalidArgumentException("invalid height for Master display pane");
    }
    if (mainHeight < 1)
      throw new InvalidArgumentException("invalid height for Master display pane");
    // The slave sizes go through the same parse-then-range steps as the main window.
    final int slaveWidth;
    try {
      slaveWidth = Integer.parseInt(this.slaveWidthField.getText().trim());
    } catch (NumberFormatException e) {
      throw new InvalidArgumentException("invalid width for Slave display pane");
    }
    if (slaveWidth < 1)
      throw new InvalidArgumentException("invalid width for Slave display pane");
    final int slaveHeight;
    try {
      slaveHeight = Integer.parseInt(this.slaveHeightField.getText().trim());
    } catch (NumberFormatException e) {
      throw new InvalidArgumentException("invalid height for Slave display pane");
    }
    if (slaveHeight < 1)
      throw new InvalidArgumentException("invalid height for Slave display pane");
    // The movie sizes are the last two of the six checks.
    final int movieWidth;
    try {
      movieWidth = Integer.parseInt(this.movieWidthField.getText().trim());
    } catch (NumberFormatException e) {
      throw new InvalidArgumentException("invalid width for Movie display pane");
    }
    if (movieWidth < 1)
      throw new InvalidArgumentException("invalid width for Movie display pane");
    final int movieHeight;
    try {
      movieHeight = Integer.parseInt(this.movieHeightField.getText().trim());
    } catch (NumberFormatException e) {
      throw new InvalidArgumentException("invalid height for Movie display pane");
    }
    if (movieHeight < 1)
      throw new InvalidArgumentException("invalid height for Movie display pane");
    // Reached only after all six sizes have passed validation, so everything from here on is
    // stored together or not at all.
    LayoutButtonsPanel.setSavedLayout(this.layoutButtonsPanel.getSelectedLayout());
    // NONE is the fallback when none of the other three buttons is selected.
    SelectedSlice slice = SelectedSlice.NONE;
    // The first selected button in this order sets the value. The exclusive group allows at most
    // one to be selected.
    if (this.firstSliceButton.isSelected())
      slice = SelectedSlice.FIRST;
    else if (this.middleSliceButton.isSelected())
      slice = SelectedSlice.MIDDLE;
    else if (this.lastSliceButton.isSelected())
      slice = SelectedSlice.LAST;
    // Geometry objects are built only from values already known to be at least 1.
    MasterMainDisplayFrame.setWindowGeometry(new WindowGeometry(mainWidth, mainHeight));
    // The slave geometry goes through MainDisplayFrame and the main window's through
    // MasterMainDisplayFrame, the same classes revert() reads them from.
    MainDisplayFrame.setSlaveGeometry(new WindowGeometry(slaveWidth, slaveHeight));
    // The movie geometry is stored through MovieFrame, mirroring MovieFrame.getWindowGeometry() in
    // revert().
    MovieFrame.setWindowGeometry(new WindowGeometry(movieWidth, movieHeight));
    // The slice chosen above is stored after the three geometries.
    MainDisplayFrame.setInitialSlice(slice);
    // The link-state panel writes its own preferences.
    this.linkStatePanel.savePreferences();
    // Stored from the preview check box, which revert() reads back through
    // ImagePreview.getPreferredImagePreview().
    ImagePreview.savePreferredImagePreview(this.previewCheckBox.isSelected());
    // The scroll direction is stored now but only affects new sessions, as the check box tooltip
    // tells the user.
    Platform.savePreferredScrollDownZoomsOut(this.scrollZoomCheckBox.isSelected());  // change only comes into effect after a restart
    // The page settings go through PdfReportGenerator, the same class revert() reads them from.
    PdfReportGenerator.savePreferredPageSize(this.pageSizeComboBox.getSelectedPageSize());
    PdfReportGenerator.savePreferredPageOrientation(this.pageOrientationComboBox.getSelectedPageOrientation());

    // The message dialog is modal, so the status line below updates only after the user dismisses
    // it.
    JOptionPane.showMessageDialog(this,
                                  "Appearance & GUI preferences saved.",
                                  "Saved",
                                  JOptionPane.INFORMATION_MESSAGE);
    // If a size check threw earlier, neither the confirmation dialog nor this status line appears.
    this.dialog.showStatus("Appearance & GUI settings saved");
  }
}
