/*
 * Builds the Swing controls for a 3-D image view and forwards each setting to the
 * ImageDisplayCanvas3D given at construction. The settings are bounding box and axes visibility,
 * rotation constrained about one axis, directional and ambient light brightness, light direction,
 * a flip per axis and a cut plane. Listeners added in the constructor call the canvas setters
 * directly or through setAxisOfRotation and setCutOut. Those two methods rebuild the whole setting
 * from the current widget states rather than from the event. The canvas may be null, and every
 * push checks for that, so the panel still works as a bare form. The constructor ends by sending
 * the initial flip and cut-out so the canvas starts out matching the widgets.
 */
package com.velsavia.geom3d;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;
import org.jogamp.vecmath.Vector3d;

/**
  * The image/scene control panel for the 3D image display.
 * */
class ControlPanel3D extends JPanel
{
    /**
     * The label on the minus X cut-out button.
     */
    private static final String X_MINUS_LABEL = "X-";

    /**
     * The label on the plus X cut-out button.
     */
    private static final String X_PLUS_LABEL = "X+";

    /**
     * The label on the minus Y cut-out button.
     */
    private static final String Y_MINUS_LABEL = "Y-";

    /**
     * The label on the plus Y cut-out button.
     */
    private static final String Y_PLUS_LABEL = "Y+";

    /**
     * The label on the minus Z cut-out button.
     */
    private static final String Z_MINUS_LABEL = "Z-";

    /**
     * The label on the plus Z cut-out button.
     */
    private static final String Z_PLUS_LABEL = "Z+";

    /**
     * The default setting of the "constrained rotation" check box.
     */
    private static final boolean DEFAULT_CONSTRAINED_ROTATE = false;

    // x-axis.
    static final Vector3d X_AXIS = new Vector3d(1, 0, 0);
    // y-axis.
    static final Vector3d Y_AXIS = new Vector3d(0, 1, 0);
    // z-axis.
    static final Vector3d Z_AXIS = new Vector3d(0, 0, 1);

    // checkbox for display of bounding box.
    final JCheckBox showBoundingBoxCheckBox = new JCheckBox("Show bounding box");

    // checkbox for constrained rotation.
    final JCheckBox constrainedRotateCheckBox = new JCheckBox("Constrained rotation");

    // checkbox for display of axes.
    final JCheckBox showAxesCheckBox = new JCheckBox("Show axes");

    // about x, y, z for constrained rotation.
    private final JPanel constraintAxisPanel = new JPanel();

    // radio buttons for constrained rotation axis.
    final JRadioButton constrainedXButton = new JRadioButton("x-axis");
    /**
     * With constrainedXButton these join one button group in the constructor, so at most one axis
     * is selected at a time. The z button is preselected, and all three are enabled only while
     * constrainedRotateCheckBox is checked.
     */
    final JRadioButton constrainedYButton = new JRadioButton("y-axis");
    final JRadioButton constrainedZButton = new JRadioButton("z-axis");

    // the display canvas we are controlling.
    final ImageDisplayCanvas3D imageDisplayCanvas3D;

    // spinner for ambient light brightness.
    final JSpinner ambientLightSpinner = new JSpinner(new SpinnerNumberModel(0.5d, 0d, 1d, 0.05d));

    // spinner for diffuse light brightness.
    final JSpinner diffuseLightSpinner = new JSpinner(new SpinnerNumberModel(0.5d, 0d, 1d, 0.05d));

    // buttons for cut out.
    private final JToggleButton cutOutColMinusButton = new JToggleButton(X_MINUS_LABEL);
    /**
     * Each minus/plus pair shares a button group built in the constructor. A toggle in a group
     * cannot be cleared by clicking it again, so once the defaults are set exactly one button of
     * each pair stays selected. This is why getCutOutType reads only the plus buttons.
     */
    private final JToggleButton cutOutColPlusButton = new JToggleButton(X_PLUS_LABEL);
    private final JToggleButton cutOutRowMinusButton = new JToggleButton(Y_MINUS_LABEL);
    private final JToggleButton cutOutRowPlusButton = new JToggleButton(Y_PLUS_LABEL);
    private final JToggleButton cutOutSliceMinusButton = new JToggleButton(Z_MINUS_LABEL);
    private final JToggleButton cutOutSlicePlusButton = new JToggleButton(Z_PLUS_LABEL);

    // flip selectors.
    private final JCheckBox flipColCheckBox  = new JCheckBox("Flip");
    /**
     * One Flip box per axis, in column, row, slice order; getFlip turns each into -1 when checked
     * or +1 when not.
     */
    private final JCheckBox flipRowCheckBox  = new JCheckBox("Flip");
    private final JCheckBox flipSliceCheckBox  = new JCheckBox("Flip");

    // the maximum of the cut out slider range.
    private static final int CUTOUT_SLIDER_MAX = 128;

    // sliders for cut out.
    private final JSlider xSlider = new JSlider(-CUTOUT_SLIDER_MAX, CUTOUT_SLIDER_MAX, 0);
    /**
     * All three sliders run from -128 to +128 and start at 0. getCutOutPoint scales each value by
     * half the bounding-box extent on the same axis.
     */
    private final JSlider ySlider = new JSlider(-CUTOUT_SLIDER_MAX, CUTOUT_SLIDER_MAX, 0);
    private final JSlider zSlider = new JSlider(-CUTOUT_SLIDER_MAX, CUTOUT_SLIDER_MAX, 0);

    /**
     * Widget for representing light direction.
     */
    final LightDirectionWidget lightDirectionWidget = new LightDirectionWidget();

    /**
     * Constructor.
     *
     * @param imageDisplayCanvas3D the associated 3D image display canvas.
     */
    ControlPanel3D(ImageDisplayCanvas3D imageDisplayCanvas3D)
    {
        // Kept even when null; each push to the canvas below checks for null first.
        this.imageDisplayCanvas3D = imageDisplayCanvas3D;

        if (this.imageDisplayCanvas3D != null)
        {
            // Both check boxes start unselected, so these calls switch the box and the axes off on
            // the canvas to match the widgets.
            this.imageDisplayCanvas3D.setShowBoundingBox(this.showBoundingBoxCheckBox.isSelected());
            this.imageDisplayCanvas3D.setShowAxes(this.showAxesCheckBox.isSelected());
        }

        this.setLayout(new GridBagLayout());

        // do bounding box.
        this.showBoundingBoxCheckBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Sends the box's state after the click rather than toggling a flag, so the canvas
                // gets the value the box shows.
                if (imageDisplayCanvas3D != null)
                    imageDisplayCanvas3D.setShowBoundingBox(showBoundingBoxCheckBox.isSelected());
            }
        });
        this.showBoundingBoxCheckBox.setToolTipText("Select to show a box that encloses the 3-D objects");

        // do axes.
        this.showAxesCheckBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                if (imageDisplayCanvas3D != null)
                    imageDisplayCanvas3D.setShowAxes(showAxesCheckBox.isSelected());
            }
        });
        this.showAxesCheckBox.setToolTipText("Select to show a the coordinate axes");

        // do constrained rotate.
        this.constrainedRotateCheckBox.setSelected(DEFAULT_CONSTRAINED_ROTATE);
        // The axis buttons start disabled to agree with DEFAULT_CONSTRAINED_ROTATE being false.
        // Nothing ties these three lines to that constant, so changing it alone would leave the
        // buttons disabled while rotation is constrained.
        this.constrainedXButton.setEnabled(false);
        this.constrainedYButton.setEnabled(false);
        this.constrainedZButton.setEnabled(false);

        // Each axis button calls setAxisOfRotation, which reads the check box and all three
        // buttons itself, so the three listeners behave identically whichever one fires.
        this.constrainedXButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                setAxisOfRotation();
            }
        });
        this.constrainedYButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                setAxisOfRotation();
            }
        });
        this.constrainedZButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                setAxisOfRotation();
            }
        });

        // The axis buttons are enabled only while the box is checked, because their choice is
        // ignored by setAxisOfRotation otherwise.
        this.constrainedRotateCheckBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // This call comes before the enable/disable switch, but the order does not matter:
                // setAxisOfRotation reads only the selection, not whether the buttons are enabled.
                // Checking the box sends the currently selected axis (z unless changed);
                // unchecking it sends null.
                setAxisOfRotation();

                if (constrainedRotateCheckBox.isSelected())
                {
                    constrainedXButton.setEnabled(true);
                    constrainedYButton.setEnabled(true);
                    constrainedZButton.setEnabled(true);
                } else
                {
                    constrainedXButton.setEnabled(false);
                    constrainedYButton.setEnabled(false);
                    constrainedZButton.setEnabled(false);
                }
            }
        });
        this.constrainedRotateCheckBox.setToolTipText("Select to constrain rotation to be about the selected axis");

        // do constraint axis panel.
        this.constraintAxisPanel.setLayout(new GridBagLayout());

        // button group for constrained rotate axis buttons.
        final ButtonGroup axisButtonGroup = new ButtonGroup();
        // The group keeps at most one axis selected. setAxisOfRotation tests x, then y, then z.
        axisButtonGroup.add(this.constrainedXButton);
        axisButtonGroup.add(this.constrainedYButton);
        axisButtonGroup.add(this.constrainedZButton);
        // setSelected fires no ActionEvent, so the axis listeners do not run here. The explicit
        // setAxisOfRotation call after this layout reports the initial state, which is null
        // because rotation starts unconstrained.
        this.constrainedZButton.setSelected(true);

        this.constrainedXButton.setToolTipText("Select to constrain mouse rotation about the image x-axis");
        this.constrainedYButton.setToolTipText("Select to constrain mouse rotation about the image y-axis");
        this.constrainedZButton.setToolTipText("Select to constrain mouse rotation about the image z-axis");

        GridBagConstrainer.constrain(this.constraintAxisPanel,
                                     new JLabel("About"),
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0, 0,
                                     0, 20, 0, 0);
        GridBagConstrainer.constrain(this.constraintAxisPanel,
                                     new JLabel("About"),
                                     0, 1,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0, 0,
                                     0, 20, 0, 0);
        GridBagConstrainer.constrain(this.constraintAxisPanel,
                                     new JLabel("About"),
                                     0, 2,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0, 0,
                                     0, 20, 0, 0);
        GridBagConstrainer.constrain(this.constraintAxisPanel,
                                     this.constrainedXButton,
                                     1, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0, 0,
                                     0, 2, 0, 0);
        GridBagConstrainer.constrain(this.constraintAxisPanel,
                                     this.constrainedYButton,
                                     1, 1,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0, 0,
                                     0, 2, 0, 0);
        GridBagConstrainer.constrain(this.constraintAxisPanel,
                                     this.constrainedZButton,
                                     1, 2,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0, 0,
                                     0, 2, 0, 0);
        // An empty JPanel with BOTH fill and non-zero weights, used as filler after the axis rows
        // so spare space in constraintAxisPanel goes to it.
        GridBagConstrainer.constrain(this.constraintAxisPanel,
                                     new JPanel(),
                                     0, 3,
                                     2, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.WEST,
                                     1, 1,
                                     0, 0, 0, 0);

        // set the axis of rotation.
        this.setAxisOfRotation();

        // do light brightness.
        this.diffuseLightSpinner.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(final ChangeEvent e)
            {
                // The model was built from double arguments, so getValue returns a Double and the
                // cast holds. The value lies in 0..1 in steps of 0.05. The listener runs only on
                // change, so the starting 0.5 is not sent by this panel.
                if (imageDisplayCanvas3D != null)
                    imageDisplayCanvas3D.setDiffuseLightBrightness(((Double)diffuseLightSpinner.getValue()).floatValue());
            }
        });
        this.diffuseLightSpinner.setToolTipText("Sets the brightness of the directional light");

        // do ambient light brightness.
        this.ambientLightSpinner.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(final ChangeEvent e)
            {
                // Same conversion as the directional light: a Double from 0 to 1, passed to the
                // canvas as a float.
                if (imageDisplayCanvas3D != null)
                    imageDisplayCanvas3D.setAmbientLightBrightness(((Double)ambientLightSpinner.getValue()).floatValue());
            }
        });
        this.ambientLightSpinner.setToolTipText("Sets the brightness of the ambient light");

        // light direction.
        this.lightDirectionWidget.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(final ChangeEvent e)
            {
                // Forwards the widget's { x, y, z } array, the same value getLightDirection
                // returns.
                if (imageDisplayCanvas3D != null)
                    imageDisplayCanvas3D.setDiffuseLightDirection(lightDirectionWidget.getLightDirection());
            }
        });
        // Holds the "Light direction" label and the direction widget, and is itself added to this
        // panel near the end of the constructor.
        final JPanel lightPanel = new JPanel();
        lightPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(lightPanel,
                                     new JLabel("Light direction: "),
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0, 0,
                                     0, 5, 0, 0);
        GridBagConstrainer.constrain(lightPanel,
                                     this.lightDirectionWidget,
                                     1, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0, 0,
                                     0, 0, 0, 5);

        // One group per axis makes the minus and plus toggles exclusive, so each axis cuts out
        // only one side at a time.
        final ButtonGroup colButtonGroup = new ButtonGroup();
        colButtonGroup.add(this.cutOutColMinusButton);
        colButtonGroup.add(this.cutOutColPlusButton);

        final ButtonGroup rowButtonGroup = new ButtonGroup();
        rowButtonGroup.add(this.cutOutRowMinusButton);
        rowButtonGroup.add(this.cutOutRowPlusButton);

        final ButtonGroup sliceButtonGroup = new ButtonGroup();
        sliceButtonGroup.add(this.cutOutSliceMinusButton);
        sliceButtonGroup.add(this.cutOutSlicePlusButton);

        // A spacing of 256 over the range -128..128 puts major ticks only at the two ends. The
        // label tables set below then show X- and X+ at those positions instead of numbers.
        this.xSlider.setMajorTickSpacing(CUTOUT_SLIDER_MAX * 2);
        this.xSlider.setPaintLabels(true);
        this.xSlider.setToolTipText("Sets the column (x) location of the cut plane and cut-out");

        this.ySlider.setMajorTickSpacing(CUTOUT_SLIDER_MAX * 2);
        this.ySlider.setPaintLabels(true);
        this.ySlider.setToolTipText("Sets the row (y) location of the cut plane and cut-out");

        this.zSlider.setMajorTickSpacing(CUTOUT_SLIDER_MAX * 2);
        this.zSlider.setPaintLabels(true);
        this.zSlider.setToolTipText("Sets the slice (z) location of the cut plane and cut-out");

        final Hashtable<Integer, JLabel> xSliderLabels = new Hashtable<Integer, JLabel>();
        final Hashtable<Integer, JLabel> ySliderLabels = new Hashtable<Integer, JLabel>();
        final Hashtable<Integer, JLabel> zSliderLabels = new Hashtable<Integer, JLabel>();

        this.cutOutColMinusButton.setToolTipText("The low-numbered columns will be cut out of the volume");
        this.cutOutColPlusButton.setToolTipText("The high-numbered columns will be cut out of the volume");
        this.cutOutRowMinusButton.setToolTipText("The low-numbered rows will be cut out of the volume");
        this.cutOutRowPlusButton.setToolTipText("The high-numbered rows will be cut out of the volume");
        this.cutOutSliceMinusButton.setToolTipText("The low-numbered slices will be cut out of the volume");
        this.cutOutSlicePlusButton.setToolTipText("The high-numbered slices will be cut out of the volume");

        // The keys are Integer slider values. The ends -128 and +128 carry the same text as this
        // axis's minus and plus cut-out buttons.
        xSliderLabels.put(-CUTOUT_SLIDER_MAX, new JLabel(X_MINUS_LABEL));
        xSliderLabels.put(CUTOUT_SLIDER_MAX, new JLabel(X_PLUS_LABEL));
        this.xSlider.setLabelTable(xSliderLabels);

        ySliderLabels.put(-CUTOUT_SLIDER_MAX, new JLabel(Y_MINUS_LABEL));
        ySliderLabels.put(CUTOUT_SLIDER_MAX, new JLabel(Y_PLUS_LABEL));
        this.ySlider.setLabelTable(ySliderLabels);

        zSliderLabels.put(-CUTOUT_SLIDER_MAX, new JLabel(Z_MINUS_LABEL));
        zSliderLabels.put(CUTOUT_SLIDER_MAX, new JLabel(Z_PLUS_LABEL));
        this.zSlider.setLabelTable(zSliderLabels);

        // Shared by the three Flip boxes. getFlip reads all three, so a click on any one sends the
        // full (x, y, z) sign triple. The following setCutOut call also passes the canvas the
        // current cut-out point and type after the flip. Nothing is sent when there is no canvas.
        final ActionListener flipListener = new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                if (imageDisplayCanvas3D != null)
                {
                    imageDisplayCanvas3D.setFlip(getFlip());
                    setCutOut();
                }
            }
        };

        this.flipColCheckBox.addActionListener(flipListener);
        this.flipRowCheckBox.addActionListener(flipListener);
        this.flipSliceCheckBox.addActionListener(flipListener);

        this.flipColCheckBox.setToolTipText("Select to flip all objects in the column (x) direction");
        this.flipRowCheckBox.setToolTipText("Select to flip all objects in the row (y) direction");
        this.flipSliceCheckBox.setToolTipText("Select to flip all objects in the slice (z) direction");

        // build the cut plane panel.
        final JPanel cutOutPanel = new JPanel();
        // Groups the cut-out toggles, plane-position sliders and Flip boxes for the three axes
        // under one titled border.
        cutOutPanel.setBorder(new TitledBorder("Cut plane"));
        cutOutPanel.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(cutOutPanel,
                                     new JLabel("Cut out:"),
                                     0, 0,
                                     1, 3,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.NORTHWEST,
                                     0, 0,
                                     5, 0, 0, 10);
        GridBagConstrainer.constrain(cutOutPanel,
                                     this.cutOutColMinusButton,
                                     1, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(cutOutPanel,
                                     this.cutOutColPlusButton,
                                     2, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(cutOutPanel,
                                     this.cutOutRowMinusButton,
                                     1, 1,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(cutOutPanel,
                                     this.cutOutRowPlusButton,
                                     2, 1,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(cutOutPanel,
                                     this.cutOutSliceMinusButton,
                                     1, 2,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(cutOutPanel,
                                     this.cutOutSlicePlusButton,
                                     2, 2,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(cutOutPanel,
                                     new JLabel("Plane position:"),
                                     3, 0,
                                     1, 3,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.NORTHWEST,
                                     0, 0,
                                     5, 5, 0, 10);
        GridBagConstrainer.constrain(cutOutPanel,
                                     this.xSlider,
                                     4, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(cutOutPanel,
                                     this.ySlider,
                                     4, 1,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(cutOutPanel,
                                     this.zSlider,
                                     4, 2,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(cutOutPanel,
                                     this.flipColCheckBox,
                                     5, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.NORTHEAST,
                                     0, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(cutOutPanel,
                                     this.flipRowCheckBox,
                                     5, 1,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.NORTHEAST,
                                     0, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(cutOutPanel,
                                     this.flipSliceCheckBox,
                                     5, 2,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.NORTHEAST,
                                     0, 0,
                                     0, 0, 0, 0);

        // configure buttons.
        final Insets noInsets = ComponentUtils.NULL_INSETS;
        this.cutOutColMinusButton.setMargin(noInsets);
        this.cutOutRowMinusButton.setMargin(noInsets);
        this.cutOutSlicePlusButton.setMargin(noInsets);
        this.cutOutColPlusButton.setMargin(noInsets);
        this.cutOutRowPlusButton.setMargin(noInsets);
        this.cutOutSliceMinusButton.setMargin(noInsets);

        // The default cut-out sides are x plus, y minus and z plus, so getCutOutType starts as
        // getInstance(true, false, true). setSelected fires no ActionEvent, so the canvas learns
        // these defaults only through the setCutOut call at the end of the constructor.
        this.cutOutSlicePlusButton.setSelected(true);
        this.cutOutRowMinusButton.setSelected(true);
        this.cutOutColPlusButton.setSelected(true);

        // All six toggles share this listener. setCutOut re-reads every toggle and slider, so it
        // does not matter which one fired. Clicking an already selected toggle leaves it selected
        // and simply resends the same setting.
        final ActionListener cutOutActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                setCutOut();
            }
        };

        this.cutOutColMinusButton.addActionListener(cutOutActionListener);
        this.cutOutRowMinusButton.addActionListener(cutOutActionListener);
        this.cutOutSlicePlusButton.addActionListener(cutOutActionListener);
        this.cutOutColPlusButton.addActionListener(cutOutActionListener);
        this.cutOutRowPlusButton.addActionListener(cutOutActionListener);
        this.cutOutSliceMinusButton.addActionListener(cutOutActionListener);

        // JSlider fires ChangeEvents repeatedly while the knob is dragged, so the canvas receives
        // a new cut-out point for each intermediate value, not only on release.
        final ChangeListener sliderActionListener = new ChangeListener()
        {
            @Override
            public void stateChanged(final ChangeEvent changeEvent)
            {
                setCutOut();
            }
        };

        this.xSlider.addChangeListener(sliderActionListener);
        this.ySlider.addChangeListener(sliderActionListener);
        this.zSlider.addChangeListener(sliderActionListener);

        // add the components to the panel.
        GridBagConstrainer.constrain(this,
                                     this.showBoundingBoxCheckBox,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0, 0,
                                     0, 0, 0, 5);
        GridBagConstrainer.constrain(this,
                                     this.constrainedRotateCheckBox,
                                     0, 1,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0, 0,
                                     0, 0, 0, 5);
        GridBagConstrainer.constrain(this,
                                     this.constraintAxisPanel,
                                     0, 2,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.NORTHWEST,
                                     0, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                                     this.showAxesCheckBox,
                                     0, 3,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.NORTHWEST,
                                     0, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                                     new JLabel("Directional light level: "),
                                     1, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                                     this.diffuseLightSpinner,
                                     2, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                                     new JLabel("Ambient light level: "),
                                     1, 1,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                                     this.ambientLightSpinner,
                                     2, 1,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1, 0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                                     lightPanel,
                                     3, 0,
                                     1, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1, 1,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                                     cutOutPanel,
                                     1, 2,
                                     0, 0,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1, 0,
                                     0, 0, 0, 0);

        // tell the imageDisplayCanvas3D what our current settings are.
        if (this.imageDisplayCanvas3D != null)
            this.imageDisplayCanvas3D.setFlip(this.getFlip());
        // Sent after the flip, matching the order the flip listener uses. setCutOut does its own
        // null check, which is why this call sits outside the if.
        this.setCutOut();
    } // constructor.

    /**
     * Sets the required axis of rotation for constrained rotations.
     */
    void setAxisOfRotation()
    {
        // Null means unconstrained. The canvas receives it when the check box is off or if no axis
        // button is selected.
        Vector3d axisOfRotation = null;

        // The axis buttons are tested only when the box is on. Their selection survives while it
        // is off, so turning it back on restores the previous axis. The shared static X_AXIS,
        // Y_AXIS or Z_AXIS instance is what gets passed.
        if (this.constrainedRotateCheckBox.isSelected())
        {
            if (this.constrainedXButton.isSelected())
                axisOfRotation = X_AXIS;
            else if (this.constrainedYButton.isSelected())
                axisOfRotation = Y_AXIS;
            else if (this.constrainedZButton.isSelected())
                axisOfRotation = Z_AXIS;
        }

        // tell the imageDisplayCanvas3D what our current settings are.
        if (this.imageDisplayCanvas3D != null)
        {
            // Sent even when the value is null, so the canvas is told when the constraint is
            // turned off.
            this.imageDisplayCanvas3D.setConstrainedRotate(axisOfRotation);
        }
    }

    /**
     * Sets the cut out plane position.
     */
    void setCutOut()
    {
        // tell the imageDisplayCanvas3D what our current setting is.
        if (this.imageDisplayCanvas3D != null)
            this.imageDisplayCanvas3D.setCutOut(this.getCutOutPoint(),
                                                this.getCutOutType());
    }

    /**
     * Gets the flip option.
     *
     * @return a (3-D) point whose (x, y, z) coordinates are either +1 or -1, depending on whether each
     *         of the components are flipped.
     */
    Point3i getFlip()
    {
        // A checked box means flipped and gives -1. For example, only the row box checked yields
        // (1, -1, 1). setFlip reverses this for any point whose components are +1 or -1.
        return new Point3i(this.flipColCheckBox.isSelected() ? -1 : 1,
                           this.flipRowCheckBox.isSelected() ? -1 : 1,
                           this.flipSliceCheckBox.isSelected() ? -1 : 1);
    }

    /**
     * Sets the flip.
     *
     * @param flip a (3-D) point whose (x, y, z) coordinates are either +1 or -1, depending on whether each
     *             of the components are flipped.
     */
    void setFlip(final Point3i flip)
    {
        // Only the sign matters: a negative component checks its box, while zero or positive
        // clears it. A null argument throws a NullPointerException here.
        this.flipColCheckBox.setSelected(flip.x < 0);
        this.flipRowCheckBox.setSelected(flip.y < 0);
        this.flipSliceCheckBox.setSelected(flip.z < 0);

        // tell the imageDisplayCanvas3D what our current settings are.
        if (this.imageDisplayCanvas3D != null)
        {
            // setSelected does not fire the boxes' ActionListeners, so the flip listener does not
            // run and this method forwards the result itself. It sends getFlip() rather than the
            // argument, so a component of 5 or 0 reaches the canvas as +1 and -5 as -1.
            this.imageDisplayCanvas3D.setFlip(this.getFlip());
            this.setCutOut();
        }
    }

    /**
     * Gets the cut out point in image coordinates.
     *
     * @return a point that represents the cut out point in image coordinates.
     */
    Point3f getCutOutPoint()
    {
        // Falls back to the origin when there is no canvas or the canvas returns no bounding box.
        if (this.imageDisplayCanvas3D != null)
        {
            final Cuboid boundingBox = this.imageDisplayCanvas3D.getBoundingBox();
            if (boundingBox != null)
            {
                // The extent along each axis is voxel size times voxel count; for example, 256
                // columns of size 0.5 give an xExtent of 128.
                final float xExtent = boundingBox.getPixelXSize() * boundingBox.getNCols();
                final float yExtent = boundingBox.getPixelYSize() * boundingBox.getNRows();
                final float zExtent = boundingBox.getPixelZSize() * boundingBox.getNSlices();

                // slider value goes from -CUTOUT_SLIDER_MAX to CUTOUT_SLIDER_MAX, so dividing by
                // CUTOUT_SLIDER_MAX gives a fraction from -1 to +1; as we need half the bounding box
                // dimensions, we divide by 2 as well.
                final float x = xExtent * this.xSlider.getValue() / 2f / CUTOUT_SLIDER_MAX;
                // Each coordinate is extent * value / 2 / 128. For example, an extent of 128 with
                // a slider value of 64 gives 32, the slider ends give plus or minus half the
                // extent, and 0 gives 0. The product is a float before the divisions, so no
                // integer truncation occurs.
                final float y = yExtent * this.ySlider.getValue() / 2f / CUTOUT_SLIDER_MAX;
                final float z = zExtent * this.zSlider.getValue() / 2f / CUTOUT_SLIDER_MAX;

                // A new Point3f is built on each call.
                return new Point3f(x, y, z);
            }
        }

        // default return
        return new Point3f(0f, 0f, 0f);

    } // getCutOutPoint().

    /**
     * Gets the cut out type.
     *
     * @return a code that represents the cut plane x, y and z selections
     */
    CutOutType getCutOutType()
    {
        // Only the plus buttons are passed. Each pair is an exclusive group with one button
        // selected, so false on an axis means its minus button is selected.
        return CutOutType.getInstance(this.cutOutColPlusButton.isSelected(),
                                      this.cutOutRowPlusButton.isSelected(),
                                      this.cutOutSlicePlusButton.isSelected());
    }

    /**
     * Gets the light direction.
     *
     * @return the light direction, in the form of an array of floats: { x, y, z }.
     */
    public float[] getLightDirection()
    {
        // Delegates to lightDirectionWidget, the same source the light-direction listener forwards
        // to the canvas.
        return this.lightDirectionWidget.getLightDirection();
    }
} // class ControlPanel3D.
