package com.velsavia.geom3d;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.velsavia.cinerecorder.VideoRecorderDialog;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PictureWriterThread;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * A Frame for 3-D display. This Frame has a menu with items to allow 3-D objects to be loaded,
 * and a status field at the bottom.
 */
public class ImageDisplayFrame3D extends JFrame implements MessageShower {
    /**
     * Set to true when the frame has been made invisible.
     */
    public boolean quitMe;

    /**
     * This string is both the menu label and the action command compared in MenuActionListener, so
     * changing it here keeps the two in step.
     */
    private static final String SET_VIEW_MENU_STRING = "Set view ...";

    // fields
    private final ImageViewer displayer;
    private final JPanel displayPanel = new JPanel();
    ImageDisplayCanvas3D imageDisplayCanvas3D;
    ControlPanel3D controlPanel3D;
    public final JPanel userPanel;
    /**
     * The JTextField in which a status message will be displayed.
     */
    protected final JTextField statusText = new JTextField();

    private final JButton resetViewButton = new JButton("Reset View");

    /**
     * The JButton which is used to signal that the ImageDisplay3D is no longer required.
     */
    public final DoneButton doneButton;

    SetViewDialog setViewDialog = null;
    final List<ThreeDObjectDialog> imageSelectionDialogs = new LinkedList<ThreeDObjectDialog>();
    VideoRecorderDialog cineDialog = null;

    // constructor

    /**
     * Creates a new, empty ImageDisplayFrame3D.
     */
    public ImageDisplayFrame3D() {
        this(null);
    }

    /**
     * Creates a new, empty ImageDisplayFrame3D.
     */
    public ImageDisplayFrame3D(ImageViewer theDisplayer) {
        this(theDisplayer, "3-D Image Viewer", false);
    }

    /**
     * Creates a new, empty ImageDisplayFrame3D.
     *
     * @param theDisplayer     the displayer which launched the ImageDisplayFrame3D (may be null).
     * @param title            the Frame title.
     * @param addButtonPressed whether to add a user panel beside the display.
     */
    public ImageDisplayFrame3D(ImageViewer theDisplayer,
                               String title,
                               boolean addButtonPressed) {
        // call the JFrame constructor with the given title
        super(title);

        // Set the icon for the frame:
        this.setIconImages(Jim3DIcon.getIconImages());

        // stash the displayer
        this.displayer = theDisplayer;

        // add the menu bar
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenu viewMenu = new JMenu("View");

        MenuActionListener menuListener = new MenuActionListener(this);

        // set up the file menu
        JMenuItem menuItem = new JMenuItem("Load Orthogonal Planes ...");
        // Action commands set here must match the strings tested in
        // MenuActionListener.actionPerformed. Items without setActionCommand use their label text
        // as the command.
        menuItem.setActionCommand("Orthogonal Planes");
        menuItem.addActionListener(menuListener);
        fileMenu.add(menuItem);

        menuItem = new JMenuItem("Load Iso-Surface ...");
        menuItem.setActionCommand("Iso-Surface");
        menuItem.addActionListener(menuListener);
        fileMenu.add(menuItem);

        menuItem = new JMenuItem("Load from ROIs ...");
        menuItem.setActionCommand("from ROIs");
        menuItem.addActionListener(menuListener);
        fileMenu.add(menuItem);

        menuItem = new JMenuItem("Load from 3D file ...");
        menuItem.setActionCommand("from 3D file");
        menuItem.addActionListener(menuListener);
        fileMenu.add(menuItem);

        fileMenu.add(new JSeparator());

        menuItem = new JMenuItem("Screen shot ...");
        // Ctrl+PrintScreen triggers the screen shot item.
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PRINTSCREEN, KeyEvent.CTRL_DOWN_MASK));
        menuItem.addActionListener(menuListener);
        fileMenu.add(menuItem);

        menuItem = new JMenuItem("Record cine ...");
        menuItem.addActionListener(menuListener);
        fileMenu.add(menuItem);

        // set up the view menu
        menuItem = new JMenuItem(SET_VIEW_MENU_STRING);
        menuItem.addActionListener(menuListener);
        viewMenu.add(menuItem);

        // add the menus to the menu bar
        menuBar.add(fileMenu);
        menuBar.add(viewMenu);

        // finally, add the menu bar to the frame
        this.setJMenuBar(menuBar);

        // now let's do the main display panel
        this.displayPanel.setLayout(new GridBagLayout());

        GLProfile glProfile = GLProfile.getGL2ES1();
        GLCapabilities capabilities = new GLCapabilities(glProfile);
        capabilities.setDoubleBuffered(true);
        try {
            // The canvas constructor is where a missing or broken JOGL install shows up, as a
            // link, class-loading or other Error. Each handler below stores a message in the
            // static joglErrorMessage and leaves the canvas null, so every later use of
            // imageDisplayCanvas3D must check for null. Only the unsatisfied-link case also pops
            // up a dialog.
            this.imageDisplayCanvas3D = new ImageDisplayCanvas3D(this, capabilities);
        } catch (UnsatisfiedLinkError ule) {
            if (ule.getMessage().toLowerCase().contains("ogl")) {
                ImageDisplayFrame3D.joglErrorMessage = "OpenGL (jogl) is not installed correctly (unsatisfied link)";
            } else {
                ImageDisplayFrame3D.joglErrorMessage = "3-D graphics environment is not installed: " +
                        ule.getMessage() + " (unsatisfied link)";
            }
            this.showError(ImageDisplayFrame3D.joglErrorMessage);
            this.imageDisplayCanvas3D = null;
        } catch (NullPointerException npe) {
            ImageDisplayFrame3D.joglErrorMessage = "3-D graphics card not detected";
        } catch (NoClassDefFoundError ncdfe) {
            if (ncdfe.getMessage().toLowerCase().contains("opengl")) {
                ImageDisplayFrame3D.joglErrorMessage = "OpenGL (jogl) is not installed correctly (OpenGL class not found)";
            } else {
                ImageDisplayFrame3D.joglErrorMessage = "3-D graphics environment is not installed: " +
                        ncdfe.getMessage() + " (class not found)";
            }
            this.imageDisplayCanvas3D = null;
        } catch (java.lang.SecurityException se) {
            se.getMessage().toLowerCase();
            ImageDisplayFrame3D.joglErrorMessage = "Incorrect version of jogl has been found. Please install from Jim distribution.";
            this.imageDisplayCanvas3D = null;
        } catch (java.lang.Error e) {
            if (e.getMessage().toLowerCase().contains("ogl")) {
                ImageDisplayFrame3D.joglErrorMessage = "OpenGL (jogl) is not installed correctly (" +
                        e.getClass().getSimpleName() + ")";
            } else {
                ImageDisplayFrame3D.joglErrorMessage = "3-D graphics environment is not installed: " +
                        e.getMessage() + " (" + e.getClass().getSimpleName() + ")";
            }
            this.imageDisplayCanvas3D = null;
        }
        // The canvas passed here may be null.
        this.controlPanel3D = new ControlPanel3D(this.imageDisplayCanvas3D);
        GridBagConstrainer.constrain(this.displayPanel,
                this.controlPanel3D,
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0, 0, 0);
        if (this.imageDisplayCanvas3D != null) {    // may be null if a JOGL error!
            GridBagConstrainer.constrain(this.displayPanel,
                    this.imageDisplayCanvas3D,
                    0, GridBagConstraints.RELATIVE,
                    1, 1,
                    GridBagConstraints.BOTH,
                    GridBagConstraints.CENTER,
                    1.0, 1.0,
                    0, 0, 0, 0);
        } else {
            // The ErrorPanel takes the same grid cell and weights as the canvas, so the frame lays
            // out the same either way.
            GridBagConstrainer.constrain(this.displayPanel,
                    new ErrorPanel(ImageDisplayFrame3D.joglErrorMessage),
                    0, GridBagConstraints.RELATIVE,
                    1, 1,
                    GridBagConstraints.BOTH,
                    GridBagConstraints.CENTER,
                    1.0, 1.0,
                    0, 0, 0, 0);
        }

        // set up a status text field
        this.statusText.setEditable(false);
        this.statusText.setBackground(Color.white);

        // add button to reset view:
        this.resetViewButton.setMargin(ComponentUtils.NULL_INSETS);
        this.resetViewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reset View does nothing when no canvas could be created.
                if (imageDisplayCanvas3D != null) {
                    imageDisplayCanvas3D.resetCamera();
                }
            }
        });
        this.resetViewButton.setToolTipText("Reset to a standard view");

        // add the done button
        this.doneButton = new DoneButton(this,
                "Done",
                "Finish with 3-D viewer");

        // now make a panel for the status/done button bits, and constrain it in the main frame
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(statusPanel,
                this.statusText,
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        GridBagConstrainer.constrain(statusPanel,
                this.resetViewButton,
                1, 0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.EAST,
                0.0, 0.0,
                0, 0, 0, 0);

        GridBagConstrainer.constrain(statusPanel,
                this.doneButton,
                2, 0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.EAST,
                0.0, 0.0,
                0, 0, 0, 2);

        // now set up the frame's content pane

        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(contentPane,
                this.displayPanel,
                0, 0,
                1, 1,
                GridBagConstraints.BOTH,
                GridBagConstraints.CENTER,
                1.0, 1.0,
                0, 0, 0, 0);

        // The user panel sits in column 1 with weightx 0.5 against the display's 1.0, so extra
        // width is split 2:1 between them. Without addButtonPressed, userPanel stays null.
        if (addButtonPressed) {
            this.userPanel = new JPanel();
            this.userPanel.setLayout(new GridBagLayout());

            GridBagConstrainer.constrain(contentPane,
                    this.userPanel,
                    1, 0,
                    1, 1,
                    GridBagConstraints.BOTH,
                    GridBagConstraints.CENTER,
                    0.5, 1.0,
                    0, 0, 0, 0);
        } else {
            this.userPanel = null;
        }

        // REMAINDER makes the status row span every column, including the user panel's when
        // present.
        GridBagConstrainer.constrain(contentPane,
                statusPanel,
                0, GridBagConstraints.RELATIVE,
                GridBagConstraints.REMAINDER, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0, 0, 0);

        // resize the whole display
        this.pack();

        // display a message
        this.showStatus("");

        // now set the position of the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // This is read after pack(), so it holds the packed size. For example, a 1920x1080 screen
        // and an 800x600 frame centre at (560, 240). When a displayer is given, the frame goes to
        // the top-left instead. Either way makeFullyVisible then keeps it on screen.
        Dimension frameSize = this.getSize();

        if (theDisplayer == null) {
            this.setLocation((screenSize.width - frameSize.width) / 2,
                    (screenSize.height - frameSize.height) / 2);
        } else {
            this.setLocation(0, 0);
        }

        // make sure the frame is fully on screen
        FrameUtils.makeFullyVisible(this);
    }

    // methods

    /**
     * Returns a reference to the window that this MessageShower is bouncing messages off.
     */
    public Window getParentWindow() {
        return this;
    }

    /**
     * Displays a message in the status field.
     */
    public synchronized void showStatus(String message) {
        // display it
        this.statusText.setText("3-D: " + message);
    }

    /**
     * Displays an error message in a dialog.
     */
    public void showError(String message) {
        Beep.boop();

        JOptionPane.showMessageDialog(this,
                "Error: " + message + ".",
                "Error!",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Displays an error message in a dialog.
     *
     * @param message the (multi-line) message.
     */
    public void showError(String[] message) {
        Beep.boop();

        // This rewrites the caller's array in place. The first line gains "Error: " and the last
        // gains ".", so a one-element array gets both. The array must have at least one element.
        message[0] = "Error: " + message[0];
        message[message.length - 1] = message[message.length - 1] + ".";

        JOptionPane.showMessageDialog(this,
                message,
                "Error!",
                JOptionPane.ERROR_MESSAGE);
        // The status line shows the already-prefixed first line.
        this.showStatus("ERROR: " + message[0] + " ...");
    }

    /**
     * Displays an error message in a dialog window which can be suppressed.
     *
     * @param message the message.
     */
    public boolean showSuppressibleError(String message)
    {
       return ImageOrganiserFrame.showSuppressibleError(this, message);
    }

    /**
     * Switches cursors to "please wait".
     */
    public void busyCursors() {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * Switches cursors to "go ahead".
     */
    public void readyCursors() {
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }


    /**
     * Makes the frame visible or invisible.
     * <p>
     * If this makes the frame invisible and images are loaded, the user is asked whether to
     * unload them; quitMe is then set.
     *
     * @param visible true if the frame is to be made visible, false if it is to be made invisible.
     */
    public void setVisible(boolean visible) {
        // Answering anything but Yes returns early. The frame then stays visible and quitMe is
        // left unchanged. The question is only asked when there is a displayer and at least one
        // load dialog is registered.
        if (!visible) { // about to be closed
            if (this.displayer != null) {  // we can only ask this question if we have a displayer
                if (this.imageSelectionDialogs.size() > 0) {  // there's something in there
                    int answer = JOptionPane.showConfirmDialog(this,
                            "Do you want to unload the images?",
                            "Unload images from 3-D display?",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                    if (answer != JOptionPane.YES_OPTION)
                        return;
                    for (ThreeDObjectDialog dialog : imageSelectionDialogs) {
                        dialog.unloadImage();
                    }
                }
            }

        }
        super.setVisible(visible); // do the normal Frame thing
        // quitMe is set only after the frame has actually been hidden.
        if (!visible)   // mark as quit
        {
            this.quitMe = true;
        }
    }

    /**
     * Disposes of this frame, and releases any other resources which it may be using.
     */
    public void dispose() {
        // The canvas is destroyed after the frame itself is disposed. With no canvas, only the
        // frame is released.
        super.dispose();
        if (this.imageDisplayCanvas3D != null) {
            this.imageDisplayCanvas3D.destroy();
        }
    }

    /**
     * Action Listener for Menu system.
     */
    final class MenuActionListener implements ActionListener {
        // fields
        final ImageDisplayFrame3D frame;

        /**
         * Constructor.
         */
        MenuActionListener(ImageDisplayFrame3D theFrame) {
            this.frame = theFrame;    // for error messages
        }

        /**
         * The actionListener method.
         */
        public void actionPerformed(ActionEvent event) {
            String menuChoice = event.getActionCommand();

            // Screen shot menu item
            if (menuChoice.equals("Screen shot ...")) {
                if (this.frame.imageDisplayCanvas3D != null) {
                    try {
                        Robot robot = new Robot();
                        // The screen location is used rather than the bounds' x and y, because
                        // those are relative to the parent. The result is the canvas's area in
                        // screen coordinates, width and height from its bounds.
                        Point p = this.frame.imageDisplayCanvas3D.getLocationOnScreen();
                        Rectangle bounds = this.frame.imageDisplayCanvas3D.getBounds();
                        int left = (int) p.getX();
                        int top = (int) p.getY();
                        int width = bounds.width;
                        int height = bounds.height;
                        Rectangle screenRect = new Rectangle(left, top, width, height);
                        BufferedImage im = robot.createScreenCapture(screenRect);
                        // Building the writer may throw CancelledException or IOException, as
                        // caught below. The writing itself runs on a separate minimum-priority
                        // thread.
                        PictureWriterThread w = new PictureWriterThread(this.frame,
                                im, "ThreeDScreenCapture");
                        w.setPriority(Thread.MIN_PRIORITY);
                        w.start();
                    } catch (CancelledException c) {
                        this.frame.showStatus("cancelled");
                    } catch (AWTException | IOException e) {
                        this.frame.showStatus(e.getMessage());
                        this.frame.showError("screen capture failed: " + e.getMessage());
                    }
                } else {
                    this.frame.showError("3-D display support is not installed");
                }
            }

            // Record cine menu item
            if (menuChoice.equals("Record cine ...")) {
                if (this.frame.imageDisplayCanvas3D != null) {
                    // The cine dialog is created once and reused on later selections.
                    if (this.frame.cineDialog == null) {
                        this.frame.cineDialog = new VideoRecorderDialog(this.frame);
                    }
                    this.frame.cineDialog.setVisible(true);
                } else {
                    this.frame.showError("3-D display support is not installed");
                }
            }

            // This chain is separate from the checks above. Each command matches at most one
            // branch, and the set-view branch leaves selectionDialog null, so nothing is registered for
            // it.
            ThreeDObjectDialog selectionDialog = null;

            // A request to load orthogonal planes has been made
            if (menuChoice.equals("Orthogonal Planes")) {
                selectionDialog = new OrthoPlanesSelectionDialog(this.frame);
            } else if (menuChoice.equals("Iso-Surface")) {
                selectionDialog = new IsoSurfaceSelectionDialog(this.frame);
            } else if (menuChoice.equals("from ROIs")) {
                selectionDialog = new ROISelectionDialog(this.frame);
            } else if (menuChoice.equals("from 3D file")) {
                selectionDialog = new ThreeDGeometrySelectionDialog(this.frame);
            } else if (menuChoice.equals(SET_VIEW_MENU_STRING)) {
                frame.showSetViewDialog();
            }
            if (selectionDialog != null) {
                // Every load dialog is added to the list before it is shown. It stays there until
                // removeDialog takes it out, and setVisible(false) unloads each listed dialog.
                synchronized (this.frame.imageSelectionDialogs) {
                    this.frame.imageSelectionDialogs.add(selectionDialog);
                }

                selectionDialog.setVisible(true);
            }
        } // actionPerformed() method
    } // MenuActionListener inner class

    /**
     * Removes the given dialog from the list of image selection dialogs.
     */
    void removeDialog(ThreeDObjectDialog dialog) {
        // Dialogs are matched by identity, and only the first match is removed. A dialog not in
        // the list leaves it unchanged.
        synchronized (this.imageSelectionDialogs) {
            Iterator iterator = this.imageSelectionDialogs.iterator();
            while (iterator.hasNext()) {
                ThreeDObjectDialog selectionDialog = (ThreeDObjectDialog) iterator.next();
                if (selectionDialog == dialog) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Sets the size of the canvas.
     *
     * @param width  the new width in pixels.
     * @param height the new height in pixels.
     */
    public void setCanvasSize(int width, int height) {
        // The control panel's current height is added so the canvas area gets the requested
        // height. For example, 512x512 with a 40-pixel control panel makes the display panel
        // 512x552. pack() then resizes the frame around it.
        int canvasHeight = height + this.controlPanel3D.getSize().height;
        this.displayPanel.setSize(width, canvasHeight);
        this.displayPanel.setPreferredSize(new Dimension(width, canvasHeight));
        this.pack();
    }

    /**
     * This default is shared by all frames and is overwritten by whichever construction last
     * failed to create a canvas.
     */
    static private String joglErrorMessage = "No suitable 3-D graphics environment found";

    void showSetViewDialog() {
        // One SetViewDialog is created lazily and reused.
        if (this.setViewDialog == null) {
            this.setViewDialog = new SetViewDialog(this);
        }
        this.setViewDialog.setVisible(true);
    }

    public ImageDisplayCanvas3D getCanvas3D() {
        return this.imageDisplayCanvas3D;
    }

    /**
     * Tells the canvas to update the cut-out data.
     */
    void setCutOut() {
        // This does nothing when no canvas could be created.
        if (this.imageDisplayCanvas3D != null) {
            this.imageDisplayCanvas3D.setCutOut(this.controlPanel3D.getCutOutPoint(),
                    this.controlPanel3D.getCutOutType());
        }
    }
}
