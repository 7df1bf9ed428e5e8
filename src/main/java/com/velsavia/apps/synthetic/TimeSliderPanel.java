package com.velsavia.apps.synthetic;

import com.velsavia.dicom.ScanningSequence;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * A <code>JPanel</code> with a slider and text field for one of the sequence times.
 */
class TimeSliderPanel extends JPanel {
    /**
     * Constructor for a panel with a slider and text field associated with an image time.
     *
     * @param parent the parent {@link ImageSynthesisFrame}.
     * @param label  used to describe the slider, e.g. TR, TE, etc.
     * @param max    the maximum value allowed in the slider, in milliseconds
     * @param curr   the current value of the slider, in milliseconds.
     */
    TimeSliderPanel(ImageSynthesisFrame parent, String label, int max, int curr) {
        this.owner = parent;
        this.label = label;
        // The slider works in whole milliseconds, from 0 to max.
        this.slider = new JSlider(0, max, curr);
        // For example, max = 10000 puts major ticks at 0, 5000 and 10000.
        this.slider.setMajorTickSpacing(max / 2);
        this.slider.setPaintTicks(true);
        this.slider.setPaintLabels(true);
        this.unitLabel = new JLabel(label + " (ms):");
        this.valueField = new JTextField(Integer.toString(curr), 4);

        // lay it all out
        this.setLayout(new GridBagLayout());
        // This is the only cell with horizontal weight 1.0, so the slider takes up all the extra
        // width.
        GridBagConstrainer.constrain(this,
                this.slider,
                0,
                0,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTH,
                1.0,
                0.0,
                0,
                0,
                0,
                0);
        GridBagConstrainer.constrain(this,
                this.unitLabel,
                1,
                0,
                1,
                1,
                GridBagConstraints.NONE,
                GridBagConstraints.NORTH,
                0.0,
                0.0,
                0,
                0,
                0,
                UIScaling.scaleInt(3));
        GridBagConstrainer.constrain(this,
                this.valueField,
                2,
                0,
                1,
                1,
                GridBagConstraints.NONE,
                GridBagConstraints.NORTH,
                0.0,
                0.0,
                0,
                0,
                0,
                0);

        // listen out for slider movement
        TimeSliderChangeListener sl = new TimeSliderChangeListener(this, label, parent);
        slider.addChangeListener(sl);
        // The change listener follows movement, while this listener triggers synthesis when the
        // slider is released.
        slider.addMouseListener(new SynthesiserMouseListener(parent)); // handle mouse releases
        // Fires when Enter is pressed in the text field.
        this.valueField.addActionListener(new TimeFieldListener(this));
    }

    /**
     * Adjusts all the nominal times to make sense with the newly adjusted one.
     *
     * @param label the label of the time that was changed.
     */
    void adjustTimes(String label) {
        // All four times are handled in milliseconds inside this method.
        float tr = this.owner.trField.getSeconds() * 1000.0f; // ms
        float te = this.owner.teField.getSeconds() * 1000.0f; // ms
        float ti = this.owner.tiField.getSeconds() * 1000.0f; // ms
        float ti2 = this.owner.ti2Field.getSeconds() * 1000.0f; // ms
        ScanningSequence scanSeq = this.owner.getSelectedSequenceType();

        // When TR is made shorter, TE is capped at TR first. For IR and DIR, TI2 is shrunk next,
        // and TI only if the sum still does not fit. Example with DIR: tr=1000, te=100, ti=800,
        // ti2=300 gives ti2 = 1000-100-800 = 100, so the sum is exactly 1000.
        if (label.equals("TR")) {
            if (te > tr)
                te = tr;

            if (ti + ti2 + te > tr) {
                if (scanSeq == ScanningSequence.IR || scanSeq == ScanningSequence.DIR) {
                    // ti2 = tr - te - ti
                    ti2 = Math.max(tr - te - ti, 0.0f);
                }

                if (ti + ti2 + te > tr) {
                    // if it is still too big, knock back ti
                    // ti = tr - te
                    ti = Math.max(tr - te, 0.0f);
                }
            }
        }

        // TR is raised to fit the other times, but never above 10000 ms. If that cap is hit, TE is
        // cut instead. Example with IR: te=200, ti=9900 gives tr = 10000 and te = 10000-9900 =
        // 100.
        if (label.equals("TE")) {
            switch (scanSeq) {
                case SE:
                    if (tr < te)
                        tr = Math.min(te, 10000.0f);
                    break;

                case IR:
                    if (tr < te + ti)
                        tr = Math.min(te + ti, 10000.0f);
                    if (tr < te + ti)
                        te = tr - ti;
                    break;

                case DIR:
                    if (tr < te + ti + ti2)
                        tr = Math.min(te + ti + ti2, 10000.0f);
                    if (tr < te + ti + ti2)
                        te = tr - ti - ti2;
                    break;

                default:
                    break;
            }
        }

        // Same scheme as TE: stretch TR up to 10000 ms, then shrink TI if it still does not fit.
        if (label.equals("TI")) {
            switch (scanSeq) {
                case IR:
                    if (tr < te + ti)
                        tr = Math.min(te + ti, 10000.0f);
                    if (tr < te + ti)
                        ti = tr - te;
                    break;

                case DIR:
                    if (tr < te + ti + ti2)
                        tr = Math.min(te + ti + ti2, 10000.0f);
                    if (tr < te + ti + ti2)
                        ti = tr - te - ti2;
                    break;

                default:
                    break;
            }
        }

        // Applied whatever the sequence type is.
        if (label.equals("TI2")) {
            if (tr < te + ti + ti2)
                tr = Math.min(te + ti + ti2, 10000.0f);
            if (tr < te + ti + ti2)
                ti2 = tr - te - ti;
        }

        // The subtractions above can go below zero, so every time is floored at 0.
        if (tr < 0.0f)
            tr = 0.0f;
        if (te < 0.0f)
            te = 0.0f;
        if (ti < 0.0f)
            ti = 0.0f;
        if (ti2 < 0.0f)
            ti2 = 0.0f;

        // These values are in milliseconds. setValue fires each slider's change listeners whenever
        // the value actually changes.
        this.owner.trField.setSeconds(tr);
        this.owner.teField.setSeconds(te);
        this.owner.tiField.setSeconds(ti);
        this.owner.ti2Field.setSeconds(ti2);
    } // adjustTimes

    /**
     * Returns the slider value in seconds.
     */
    final float getSeconds() {
        // Milliseconds to seconds, e.g. 2500 becomes 2.5f.
        return (float) (this.slider.getValue()) / 1000.0f;
    }

    /**
     * Sets the slider value.
     *
     * @param seconds the slider value to set, in milliseconds.
     */
    private void setSeconds(float seconds) {
        // The argument is in milliseconds, despite its name. For example, 99.6 rounds to 100.
        int newValue = Math.round(seconds);
        this.slider.setValue(newValue);
        // The text is read back from the slider, so it shows the value after the slider has
        // clamped it to its range.
        this.valueField.setText(Integer.toString(this.slider.getValue()));
    }

    @Override
    public void setEnabled(boolean newState) {
        // Only the three child components change state.
        this.slider.setEnabled(newState);
        this.unitLabel.setEnabled(newState);
        this.valueField.setEnabled(newState);
    }
    final JSlider slider;
    /**
     * Text field showing the value of the slider.
     */
    final JTextField valueField;
    private final String label; // used to describe the slider - e.g. TR, TE, etc.
    /**
     * Label to show 'ms'.
     */
    private final JLabel unitLabel;
    /**
     * The parent frame.
     */
    private final ImageSynthesisFrame owner;

}
