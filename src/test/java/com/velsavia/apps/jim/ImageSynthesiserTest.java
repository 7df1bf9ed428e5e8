/*
 * Drives the image synthesiser window end to end. Each test writes PD, T1 and T2 images and opens
 * the viewer on the PD file. It clicks the Process menu item that opens the synthesiser and finds
 * its controls by their labels and texts. It then sets times, images and a sequence type, and
 * polls the first pixel the viewer shows until it matches the formula. Widget changes run on the
 * event thread through invokeAndWait, and polling runs on the test thread.
 */
package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.velsavia.apps.synthetic.ImageSynthesisFrame;
import com.velsavia.image.InputImageSelectionPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image synthesiser, opened from the viewer's Process menu, with its PD, T1 (in s) and T2 (in ms)
 * images chosen: a spin-echo image follows PD (1 - exp(-TR/T1)) exp(-TE/T2), and a time typed into its
 * field is used once Enter is pressed. (The test lives with the viewer, whose window only its own
 * package can create.)
 */
class ImageSynthesiserTest
{
	@Test
	void aTimeTypedIntoItsFieldIsUsedOnEnter(@TempDir Path dir) throws Exception
	{
		// The values are PD 1000, T1 1 (read as seconds) and T2 50 (read as ms), and index i here
		// matches the i-th selection panel below.
		final String[] files = {write(dir, "pd", 1000), write(dir, "t1", 1), write(dir, "t2", 50)};

		// The body runs on another thread, so a hang or a modal dialog fails the test after 40 s
		// instead of blocking it.
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = ViewerFrames.open(files[0]);
			try
			{
				JMenuItem item = null;
				// The loop keeps the last menu item whose text matches, not the first.
				for (Component c : frame.processMenu.getMenuComponents())
					if (c instanceof JMenuItem && ((JMenuItem)c).getText().equals(MainDisplayFrame.SYNTHESISER_TEXT))
						item = (JMenuItem)c;
				// This waits on the event thread, so the synthesiser window exists before the
				// window search below.
				SwingUtilities.invokeAndWait(item::doClick);
				ImageSynthesisFrame synthesiser = null;
				for (Window window : Window.getWindows())
					if (window instanceof ImageSynthesisFrame)
						synthesiser = (ImageSynthesisFrame)window;
				final Container pane = synthesiser.getContentPane();
				final JTextField tr = timeField(pane, "TR"), te = timeField(pane, "TE");
				// The units box is cleared so the T1 value 1 counts as 1 s; TR 600 ms over it
				// gives the exp(-0.6) in the expected values.
				final JCheckBox unitsMs = ROIPropagationFrameTest.find(pane, JCheckBox.class, "Image intensity units are milliseconds");
				SwingUtilities.invokeAndWait(() -> {
					if (unitsMs.isSelected())
						unitsMs.doClick();
					tr.setText("600");
					// postActionEvent fires the field's action listeners as Enter does, which is
					// how a typed time takes effect.
					tr.postActionEvent();
					te.setText("10");
					te.postActionEvent();
				});
				final List<InputImageSelectionPanel> panels = new ArrayList<>();
				collect(pane, InputImageSelectionPanel.class, panels);
				for (int i = 0; i < 3; i++)
				{
					final int index = i;
					// The loop index is copied into a final local so the lambda can use it; each
					// file is set in its own event-thread task.
					SwingUtilities.invokeAndWait(() -> panels.get(index).setFile(new File(files[index])));
				}
				SwingUtilities.invokeAndWait(ROIPropagationFrameTest.find(pane, JRadioButton.class, "SE")::doClick);
				// Traced: (1 - 0.5488) x 0.8187 x 1000 gives about 369.4.
				waitFor(frame, 1000.0 * (1.0 - Math.exp(-0.6)) * Math.exp(-10.0 / 50.0));

				SwingUtilities.invokeAndWait(() -> {
					te.setText("20");
					// Only TE changes, so the image must move to (1 - 0.5488) x exp(-0.4) x 1000,
					// about 302.4.
					te.postActionEvent();   // Enter
				});
				waitFor(frame, 1000.0 * (1.0 - Math.exp(-0.6)) * Math.exp(-20.0 / 50.0));
			}
			finally
			{
				// Every window is disposed, synthesiser included, so none stays open into the next
				// test.
				SwingUtilities.invokeAndWait(() -> {
					for (Window window : Window.getWindows())
						window.dispose();
				});
			}
		});
	}

	/** A double inversion-recovery image also takes its T2 image in ms (TI 100 ms, TI2 50 ms). */
	@Test
	void aDoubleInversionRecoveryImageTakesT2InMs(@TempDir Path dir) throws Exception
	{
		final String[] files = {write(dir, "pd", 1000), write(dir, "t1", 1), write(dir, "t2", 50)};

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = ViewerFrames.open(files[0]);
			try
			{
				// Unlike the first test, the whole setup runs in one event-thread task.
				SwingUtilities.invokeAndWait(() -> {
					for (Component c : frame.processMenu.getMenuComponents())
						if (c instanceof JMenuItem && ((JMenuItem)c).getText().equals(MainDisplayFrame.SYNTHESISER_TEXT))
							((JMenuItem)c).doClick();
					Container pane = null;
					for (Window window : Window.getWindows())
						if (window instanceof ImageSynthesisFrame)
							pane = ((ImageSynthesisFrame)window).getContentPane();
					final JCheckBox unitsMs = ROIPropagationFrameTest.find(pane, JCheckBox.class, "Image intensity units are milliseconds");
					if (unitsMs.isSelected())
						unitsMs.doClick();
					for (String[] time : new String[][] {{"TI", "100"}, {"TI2", "50"}, {"TR", "600"}, {"TE", "10"}})
					{
						final JTextField field = timeField(pane, time[0]);
						field.setText(time[1]);
						field.postActionEvent();
					}
					final List<InputImageSelectionPanel> panels = new ArrayList<>();
					collect(pane, InputImageSelectionPanel.class, panels);
					for (int i = 0; i < 3; i++)
						panels.get(i).setFile(new File(files[i]));
					// DIR is chosen only after all four times and all three images are in place.
					ROIPropagationFrameTest.find(pane, JRadioButton.class, "DIR").doClick();
				});
				final double k1 = Math.exp(-0.1), k2 = Math.exp(-0.05), k3 = Math.exp(-0.58);
				// Traced: 1 - 1.9025 + 1.7214 - 0.5599 = 0.2591, and times exp(-0.2) and 1000 that
				// gives about 212.1.
				waitFor(frame, 1000.0 * (1.0 - 2.0 * k2 + 2.0 * k1 * k2 - k3) * Math.exp(-10.0 / 50.0));
			}
			finally
			{
				SwingUtilities.invokeAndWait(() -> {
					for (Window window : Window.getWindows())
						window.dispose();
				});
			}
		});
	}

	/**
	 * A time changed while the synthesis is still reading a newly chosen T1 image (images big
	 * enough to take longer than 100 ms) is used once that synthesis has stopped.
	 */
	@Test
	void aTimeChangedWhileANewImageIsReadIsUsed(@TempDir Path dir) throws Exception
	{
		// Each image holds 512 x 512 x 24 = 6,291,456 shorts, so each read takes a noticeable
		// time.
		final int[] size = {512, 512, 24};
		final String[] files = new String[4];
		// These are PD 1000, T1 1 s, T2 50 ms, and a second T1 of 2 s used for the later change.
		final int[] values = {1000, 1, 50, 2};
		for (int i = 0; i < files.length; i++)
		{
			final short[] pix = new short[size[0] * size[1] * size[2]];
			Arrays.fill(pix, (short)values[i]);
			files[i] = ViewerFrames.writeImage(dir.resolve("image" + i), size, pix);
		}

		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			final MasterMainDisplayFrame frame = ViewerFrames.open(files[0]);
			try
			{
				// A one-element array lets the event-thread lambda hand the pane back to this
				// thread.
				final Container[] pane = new Container[1];
				final List<InputImageSelectionPanel> panels = new ArrayList<>();
				SwingUtilities.invokeAndWait(() -> {
					for (Component c : frame.processMenu.getMenuComponents())
						if (c instanceof JMenuItem && ((JMenuItem)c).getText().equals(MainDisplayFrame.SYNTHESISER_TEXT))
							((JMenuItem)c).doClick();
					for (Window window : Window.getWindows())
						if (window instanceof ImageSynthesisFrame)
							pane[0] = ((ImageSynthesisFrame)window).getContentPane();
					final JCheckBox unitsMs = ROIPropagationFrameTest.find(pane[0], JCheckBox.class, "Image intensity units are milliseconds");
					if (unitsMs.isSelected())
						unitsMs.doClick();
					for (String[] time : new String[][] {{"TE", "10"}, {"TR", "600"}})
					{
						final JTextField field = timeField(pane[0], time[0]);
						field.setText(time[1]);
						field.postActionEvent();
					}
					collect(pane[0], InputImageSelectionPanel.class, panels);
					panels.get(0).setFile(new File(files[0]));   // the viewer now loads the image the synthesis is written to
					ROIPropagationFrameTest.find(pane[0], JRadioButton.class, "SE").doClick();
				});
				// The loop waits until the viewer has loaded the synthesis output, which it knows
				// from the float[] slice. Only then are the T1 and T2 images chosen.
				while (frame.isLoadInProgress() || frame.getViewableImage() == null || !(frame.getViewableImage().getSlice(0) instanceof float[]))
					Thread.sleep(20);
				SwingUtilities.invokeAndWait(() -> panels.get(1).setFile(new File(files[1])));
				SwingUtilities.invokeAndWait(() -> panels.get(2).setFile(new File(files[2])));
				waitFor(frame, 1000.0 * (1.0 - Math.exp(-0.6)) * Math.exp(-10.0 / 50.0));

				// The new T1 file and the new TE are set in the same event-thread task, so TE
				// changes while the T1 read is still under way.
				SwingUtilities.invokeAndWait(() -> {
					panels.get(1).setFile(new File(files[3]));   // T1 of 2 s, read anew
					final JTextField te = timeField(pane[0], "TE");
					te.setText("20");
					te.postActionEvent();
				});
				// TR 0.6 s over T1 2 s gives exp(-0.3): (1 - 0.7408) x 0.6703 x 1000 is about
				// 173.7.
				waitFor(frame, 1000.0 * (1.0 - Math.exp(-0.3)) * Math.exp(-20.0 / 50.0));
			}
			finally
			{
				SwingUtilities.invokeAndWait(() -> {
					for (Window window : Window.getWindows())
						window.dispose();
				});
			}
		});
	}

	/** Writes a 2x2 image of one value. */
	private static String write(final Path dir, final String name, final int value) throws Exception
	{
		// A 2x2 image of one slice needs four pixels.
		final short[] pix = new short[4];
		Arrays.fill(pix, (short)value);
		return ViewerFrames.writeImage(dir.resolve(name), new int[] {2, 2, 1}, pix);
	}

	/** Collects the components of a type, in the order they are laid out. */
	private static <T> void collect(final Container container, final Class<T> type, final List<T> found)
	{
		// The search is depth-first and adds a component before its children, so the list follows
		// the order of the component tree. The tests rely on this order to map panels 0, 1 and 2
		// to the PD, T1 and T2 files.
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component))
				found.add(type.cast(component));
			if (component instanceof Container)
				collect((Container)component, type, found);
		}
	}

	/** The text field beside the label of a time. */
	private static JTextField timeField(final Container pane, final String time)
	{
		// This looks for a label reading, for example, "TR (ms):". The field is looked up in the
		// label's own parent container, and the method returns null when no label matches.
		final List<JLabel> labels = new ArrayList<>();
		collect(pane, JLabel.class, labels);
		for (JLabel label : labels)
			if (label.getText().equals(time + " (ms):"))
				return ROIPropagationFrameTest.find(label.getParent(), JTextField.class, null);
		return null;
	}

	/** Waits up to 10 s for the viewer to show the synthetic image of the given value. */
	private static void waitFor(final MasterMainDisplayFrame frame, final double expected) throws Exception
	{
		// The value stays NaN while the shown slice is not float[], so a non-synthetic image never
		// matches.
		float value = Float.NaN;
		for (long deadline = System.currentTimeMillis() + 10000L; System.currentTimeMillis() < deadline; Thread.sleep(20))
		{
			final Object slice = frame.getViewableImage().getSlice(0);
			value = (slice instanceof float[]) ? ((float[])slice)[0] : Float.NaN;
			if (Math.abs(value - expected) < 1e-3)
				break;
		}
		// This runs whether the loop matched or the 10 s ran out, and on timeout it reports the
		// last value read.
		assertEquals(expected, value, 1e-3);
	}
}
