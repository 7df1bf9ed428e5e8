package com.velsavia.geom3d;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.FPSAnimator;
import com.velsavia.math.MatrixUtils;
import com.velsavia.math.NotFittedException;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point2i;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;
import org.jogamp.vecmath.Vector2d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * A {@link GLCanvas} extension in which to display 3D objects, which update with a steady frame-rate.
 * Mouse movements on the canvas result in rotation, translation and zoom, but on no other part of the
 * GUI interface.
 *
 * @see ImageDisplayFrame3D
 */
public class ImageDisplayCanvas3D extends GLCanvas implements GLEventListener {
    private static final int FPS = 60; // animator's target frames per second
    private static final float VIEW_ANGLE_DEGREES = 45.0f;
    private static final float MIN_Z_NEAR = 0.01f;
    private static final float DEFAULT_Z_FAR = (float) 1E6;
    /**
     * A drag of 100 pixels rotates by 1 radian.
     */
    private static final float ROTATION_SCALE = 1.0f / 100.0f;
    /**
     * Each pixel of vertical drag changes the camera distance by a factor of 1 + 1/50.
     */
    private static final float ZOOM_FACTOR = 1.0f / 50.0f;
    /**
     * 1.0e-3 * sin(45 degrees) ~ 7.07e-4 scene units per pixel per unit of camera distance.
     */
    private static final float PAN_FACTOR = 1.0e-3f * (float) Math.sin(Math.PI / 4.0);
    private static final Color X_AXIS_COLOR = Color.RED;
    private static final Color Y_AXIS_COLOR = Color.GREEN;
    private static final Color Z_AXIS_COLOR = Color.BLUE;
    private static final Color AXIS_LABEL_COLOR = Color.YELLOW;

    final static int DESIGN_DEFAULT_SIZE = 512;
    final static int DEFAULT_SIZE = UIScaling.scaleInt(DESIGN_DEFAULT_SIZE);
    final static float DEFAULT_AMBIENT_LIGHT_BRIGHTNESS = 0.5f;
    final static float DEFAULT_DIFFUSE_LIGHT_BRIGHTNESS = 0.5f;
    final float[] ambientLight = {DEFAULT_AMBIENT_LIGHT_BRIGHTNESS,
            DEFAULT_AMBIENT_LIGHT_BRIGHTNESS,
            DEFAULT_AMBIENT_LIGHT_BRIGHTNESS,
            1.0f};   // ambient light brightness
    private final float[] diffuseLightBrightness = {DEFAULT_DIFFUSE_LIGHT_BRIGHTNESS,
            DEFAULT_DIFFUSE_LIGHT_BRIGHTNESS,
            DEFAULT_DIFFUSE_LIGHT_BRIGHTNESS,
            1.0f};    // diffuse light brightness
    private final float[] diffuseLightDirection = LightDirectionWidget.getDefaultLightDirection();
    final ImageDisplayFrame3D parentFrame;

    private LetterX xAxisLabel;
    private LetterY yAxisLabel;
    private LetterZ zAxisLabel;
    private Cone xAxisCone;
    private Cone yAxisCone;
    private Cone zAxisCone;

    private final GLU glu = new GLU();   // required to set the camera

    /**
     * true means the two transforms below match the last frame's model-view matrix.
     */
    private final AtomicBoolean validModelViewTransform = new AtomicBoolean(true);
    private final double[][] viewportModelTransform = new double[4][4];  // the transform from viewport to model
    private final double[][] modelViewportTransform = new double[4][4];  // the transform from model to viewport

    /**
     * This holds the rotation accumulated from mouse drags, applied on top of theta, phi and psi.
     * setCamera(double...) and resetCamera() reset it to the identity.
     */
    private double[][] mouseRotationTransform = new double[3][3];
    private Vector2d mouseTranslation = new Vector2d();

    final List<GeometryGenerator> geometryGenerators;   // the geometry generators we are rendering here
    private Vector3d constrainedRotationAxis;   // axis of constrained rotation

    private final Object boundingBoxLock;
    private Cuboid boundingBox;    // the enclosing bounding box for all image display
    private boolean showBoundingBox;
    private boolean showAxes;

    private CutOutUpdaterThread cutOutUpdaterThread;

    /*
      The {@link #cameraDistance}, {@link #theta}, {@link #phi}, and {@link #psi} fields define where
      the camera is. The {@link #theta}, {@link #phi}, and {@link #psi} values are used as a base orientation,
      then rotations from mouse movements are added.
     */

    private double cameraDistance = DEFAULT_Z_FAR;  // the distance of the camera from the origin, which will be the centre of the FOV
    private double theta; // rotation of the camera around the z-axis, the angle in the x-y plane from the x-axis
    private double phi;   // the elevation of the camera from the x-y plane
    private double psi;   // the angle of rotation around the line through the points (0,0,0) and (cos(theta)cos(phi), sin(theta)cos(phi), sin(phi))
    Point2i lastMousePosition = null;

    boolean doNotWarnAboutHandedness = false;


    /**
     * Constructor - registers this canvas for OpenGL events, resets the camera and arranges for the
     * animator and mouse listeners to be set up in the GUI thread.
     *
     * @param parentFrame  parent frame for this canvas.
     * @param capabilities the OpenGL capabilities for this canvas.
     */
    public ImageDisplayCanvas3D(final ImageDisplayFrame3D parentFrame,
                                final GLCapabilities capabilities) {
        super(capabilities);

        OpenGLTransform.setToIdentity(viewportModelTransform);
        OpenGLTransform.setToIdentity(modelViewportTransform);
        OpenGLTransform.setToIdentity(mouseRotationTransform);
        this.geometryGenerators = new LinkedList<>();
        this.boundingBoxLock = new Object();
        this.boundingBox = null;
        this.showBoundingBox = false;
        this.showAxes = false;
        this.cutOutUpdaterThread = null;
        this.cameraDistance = DEFAULT_Z_FAR;
        this.lastMousePosition = null;
        this.doNotWarnAboutHandedness = false;

        this.parentFrame = parentFrame;

        addGLEventListener(this);
        resetCamera();

        // wait for this to initiate in the GUI thread to make sure the final objects are constructed first
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The animator and listeners are created on the GUI thread after the constructor
                // has returned, so all final fields are set before the first frame or mouse event.
                // The animator redraws at 60 frames per second.
                final FPSAnimator animator = new FPSAnimator(ImageDisplayCanvas3D.this, FPS, true);

                parentFrame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Run this on another thread than the AWT event queue
                        new Thread(new Runnable() {
                            public void run() {
                                if (animator.isStarted())
                                    animator.stop();
                            }
                        }).start();
                    }
                });

                addMouseListener(new MouseAdapter() {
                    public void mousePressed(final MouseEvent e) {
                        lastMousePosition = new Point2i(e.getX(), e.getY());
                    }

                    public void mouseReleased(final MouseEvent e) {
                        lastMousePosition = null;
                    }
                });

                addMouseMotionListener(new MouseAdapter() {
                    public void mouseDragged(final MouseEvent e) {
                        if (lastMousePosition != null) {
                            final int dx = e.getX() - lastMousePosition.getX();
                            final int dy = e.getY() - lastMousePosition.getY();
                            // The button tests are independent, so dragging with several buttons
                            // held can rotate, zoom and pan in one event.
                            if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0) {  // rotate
                                rotate(dx, dy);
                            }
                            if ((e.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) != 0) {  // zoom
                                zoom(dy);
                            }
                            if ((e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0) {  // translate
                                pan(dx, dy);
                            }
                            lastMousePosition = new Point2i(e.getX(), e.getY());
                        }
                    }
                });

                addMouseWheelListener(new MouseWheelListener() {
                    @Override
                    public void mouseWheelMoved(MouseWheelEvent e) {
                        int steps = e.getWheelRotation();
                        int sign = 1;
                        // With natural scrolling the wheel direction is reversed. One wheel step
                        // counts as one pixel of dy in zoom(), a factor of 1.02.
                        if (Platform.getPreferredScrollDownZoomsOut())
                            sign = -1;
                        zoom(sign * steps);
                    }
                });

                animator.start();
            }
        });
    } // ImageDisplayCanvas3D constructor

    /**
     * Called when the canvas is created.  Used to set up OpenGL.
     *
     * @param drawable the GLAutoDrawable that is being initialised.
     */
    public void init(final GLAutoDrawable drawable) {
        final GL2 gl = drawable.getGL().getGL2();

        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);        // This Will Clear The Background To Black
        gl.glClearDepth(1.0);                          // The value to which the depth buffer is cleared
        // LEQUAL lets a later primitive at exactly the same depth still be drawn.
        gl.glEnable(GL2.GL_DEPTH_TEST);                     // Enables Depth Testing
        gl.glDepthFunc(GL2.GL_LEQUAL);                      // The Type Of Depth Test To Do
        gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL2.GL_NICEST);  // Really Nice Perspective Calculations
        gl.glShadeModel(GL2.GL_SMOOTH);
        gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL2.GL_BLEND);
    } // init()


    /**
     * Called when the canvas is resized.
     *
     * @param drawable the GLAutoDrawable that has been resized.
     * @param x        left horizontal coordinate of resized window.
     * @param y        bottom or top vertical coordinate of resized window.
     * @param width    width of resized window in pixels.
     * @param height   height of resized window in pixels.
     */
    public void reshape(final GLAutoDrawable drawable,
                        final int x,
                        final int y,
                        final int width,
                        int height) {
        final GL2 gl = drawable.getGL().getGL2();

        // Without this clamp a zero-height window would make the aspect ratio infinite.
        if (height == 0)
            height = 1;   // prevent divide by zero

        float aspectRatio = (float) width / (float) height;

        gl.glViewport(0, 0, width, height);  // reset the current viewport

        this.setCamera(gl);
    } // reshape()


    /**
     * The central drawing routine.      Orientates the object, and renders the current
     * OpenGL list.
     *
     * @param drawable The GLAutoDrawable that is being initialised.
     */
    public void display(final GLAutoDrawable drawable) {
        final GL2 gl = drawable.getGL().getGL2();

        gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);

        ////////////////////////
        // set up the lighting
        ////////////////////////
        gl.glEnable(GL2.GL_RESCALE_NORMAL); // rescale normals affected by the model-view matrix
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();  // reset the model-view matrix

        // enable light source 0
        gl.glEnable(GL2.GL_LIGHT0);

        // set the intensity of the ambient light
        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, this.ambientLight, 0);

        // set the intensity of the diffuse light
        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, FloatBuffer.wrap(this.diffuseLightBrightness));

        // set the position/direction of the  diffuse source
        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, FloatBuffer.wrap(this.diffuseLightDirection));

        // modelViewMatrix is read back after setCamera(gl) so that every renderer gets the full
        // camera transform, including the mouse rotation.
        this.setCamera(gl);

        ///////////////////////////////////
        // Render all the geometry objects
        ///////////////////////////////////

        // the model-view matrix which renderers are to use.
        final FloatBuffer modelViewMatrix = FloatBuffer.wrap(new float[16]);
        gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, modelViewMatrix);
        gl.glDisable(GL2.GL_LIGHTING);  // lighting not required for bounding box and axis lines

        // The box and axes are drawn before the generators, with lighting off. This lock is
        // released before the generator lock is taken, so the two are never held together here.
        synchronized (this.boundingBoxLock) {
            if (this.boundingBox != null) {
                if (this.showBoundingBox)
                    this.boundingBox.render(gl);
                this.renderAxes(gl, modelViewMatrix);
            }
        } // enable access to the bounding box whilst rendering

        synchronized (this.geometryGenerators) {
            // render all the display objects
            // sort by descending order of opacity - this means that we render the most transparent objects
            // (which have the lowest opacity) last
            this.geometryGenerators.sort(new Comparator<GeometryGenerator>() {
                public int compare(final GeometryGenerator a, final GeometryGenerator b) {
                    if (a.getGeometryOpacity() > b.getGeometryOpacity())
                        return -1; // Neg value means smaller
                    else if (a.getGeometryOpacity() < b.getGeometryOpacity())
                        return 1;  // Pos value means bigger
                    else
                        return 0;                     // Equal
                } // compare()
            }); // anonymous inner Comparator class

            // rendering the objects
            for (GeometryGenerator generator : geometryGenerators) {
                generator.render(gl, modelViewMatrix);
            }
        } // enable access to the display objects whilst rendering

        gl.glFlush();
    } // display


    /**
     * Called when the canvas is destroyed. Requests all objects to tidy up.
     *
     * @param drawable the GLAutoDrawable used to display the image.
     */
    public void dispose(final GLAutoDrawable drawable) {
        // Each removal closes the generator and shrinks the list, so the loop ends once every
        // generator is closed.
        while (this.geometryGenerators.size() > 0) {
            this.removeGeometryGenerator(this.geometryGenerators.get(this.geometryGenerators.size() - 1));  // remove last
        }
    } // dispose()


    /**
     * The rotation method, invoked as mouse events arrive.
     *
     * @param dx the change in horizontal pixels since the last mouse position.
     * @param dy the change in vertical pixels since the last mouse position.
     */
    final void rotate(final int dx, final int dy) {
        if (!this.validModelViewTransform.get())
            return;

        double distance = Math.sqrt((double) (dx * dx + dy * dy));
        if (distance > 0.0) {
            // At most one rotation is applied per rendered frame. This method clears the flag, and
            // only setCamera(GL2) sets it again once it has refreshed the matrices. Drag events
            // that arrive in between are dropped, because lastMousePosition still advances.
            synchronized (this.validModelViewTransform) {
                {
                    // the columns of the viewport-to-model transform matrix
                    Vector3d xAxis = this.viewportToModel(new Vector3d(1.0, 0.0, 0.0));  // x unit vector (1, 0, 0)
                    Vector3d yAxis = this.viewportToModel(new Vector3d(0.0, 1.0, 0.0));  // y unit vector (0, 1, 0)
                    yAxis.scale(dx);
                    // The rotation axis is perpendicular to the drag. A horizontal drag (dx) turns
                    // about the screen's vertical axis, and a vertical drag (dy) turns about the
                    // screen's horizontal axis. For example, dx = 3 and dy = 4 gives axis ~ 3*Y +
                    // 4*X and an angle of 5 * 0.01 = 0.05 rad.
                    xAxis.scale(dy);
                    Vector3d axis = new Vector3d(yAxis);
                    axis.add(xAxis);  // the axis around which we rotate
                    axis.normalize();

                    if (this.constrainedRotationAxis != null) {
                        // we have constrained the rotation. Simply mask the zero axes
                        axis = new Vector3d(axis.x * this.constrainedRotationAxis.x,
                                axis.y * this.constrainedRotationAxis.y,
                                axis.z * this.constrainedRotationAxis.z);
                    }

                    // The constraint mask can zero every component, for example a purely vertical
                    // drag with only the y-axis allowed. The rotation is then skipped, because
                    // normalising a zero axis would give NaN. The flag below is still cleared.
                    if (axis.length() != 0)
                        // we have a non-zero rotation axis, so rotate around that axis
                        this.rotateAbout(axis, distance * ROTATION_SCALE);

                    this.validModelViewTransform.set(false);
                }
            }
        }
    } // rotate()

    /**
     * Rotate about a given axis by a certain angle.
     * <p>
     * This updates the {@link #mouseRotationTransform} transform.
     *
     * @param axis  axis around which to rotate (not necessarily a unit vector).
     * @param theta angle by which to rotate (in radians).
     */
    private void rotateAbout(final Vector3d axis, final double theta) {
        final double[][] rotation = this.getRotationMatrix(axis, theta);

        // apply the rotation
        this.mouseRotationTransform = MatrixUtils.multiply(this.mouseRotationTransform, rotation);
    } // rotateAbout()

    /**
     * Get the matrix which describes a rotation, given an axis and an angle, using Rodrigues' rotation
     * formula expressed with quaternion components. The rotation matrix is:
     * <pre>
     * [ cos(t) + x^2(1-cos(t)),   xy(1-cos(t)) - zsin(t),   xz(1-cos(t)) + ysin(t) ]
     * [ xy(1-cos(t)) + zsin(t),   cos(t) + y^2(1-cos(t)),   yz(1-cos(t)) - xsin(t) ]
     * [ xz(1-cos(t)) - ysin(t),   yz(1-cos(t)) + xsin(t),   cos(t) + z^2(1-cos(t)) ]
     * </pre>
     *
     * @param axis  axis around which to rotate (not necessarily a unit vector).
     * @param theta angle by which to rotate (in radians).
     */
    private double[][] getRotationMatrix(final Vector3d axis, final double theta) {
        Vector3d rotationAxis = new Vector3d(axis);
        // The axis is normalised again here, so a masked, non-unit axis from rotate() still gives
        // a pure rotation. A zero-length axis must not reach this point.
        rotationAxis.normalize();

        // These are quaternion components, w = cos(t/2) and (x, y, z) = unit axis * sin(t/2).
        // 2*((w*w + x*x) - 0.5) equals cos(t) + x^2(1 - cos(t)) for a unit axis. For example, the
        // z axis with t = pi/2 gives entries [0][1] = -1 and [1][0] = 1, a 90 degree turn from x
        // to y.
        double w = Math.cos(theta / 2.0);
        double x = rotationAxis.x * Math.sin(theta / 2.0);
        double y = rotationAxis.y * Math.sin(theta / 2.0);
        double z = rotationAxis.z * Math.sin(theta / 2.0);

        final double[][] rotation = {
                {2.0 * ((w * w + x * x) - 0.5), 2.0 * ((x * y) - (w * z)), 2.0 * ((x * z) + (w * y))},
                {2.0 * ((x * y) + (w * z)), 2.0 * ((w * w + y * y) - 0.5), 2.0 * ((y * z) - (w * x))},
                {2.0 * ((x * z) - (w * y)), 2.0 * ((y * z) + (w * x)), 2.0 * ((w * w + z * z) - 0.5)}
        };

        return rotation;
    }

    /**
     * Set the allowed axes around which the rotation should take place.
     *
     * @param constrainedRotationAxis the allowed rotation axes. Mask for allowed rotations (0.0 = no, 1.0 = yes)
     */
    void setConstrainedRotate(final Vector3d constrainedRotationAxis) {
        this.constrainedRotationAxis = constrainedRotationAxis;
    } // setConstrainedRotate()


    /**
     * The zoom method, invoked as mouse events arrive.
     *
     * @param dy the change in vertical pixels since the last mouse position.
     */
    final void zoom(final int dy) {
        if (dy > 0) {
            // Dividing on the way in and multiplying on the way out makes opposite moves cancel.
            // dy = +5 gives distance / 1.1, and dy = -5 gives distance * 1.1. Positive dy brings
            // the camera closer, and the distance never becomes zero or negative.
            this.cameraDistance = this.cameraDistance / (1.0 + dy * ZOOM_FACTOR);
        } else {
            this.cameraDistance = this.cameraDistance * (1.0 - dy * ZOOM_FACTOR);
        }
    } // zoom()


    /**
     * The translate method, invoked as mouse events arrive.
     *
     * @param dx the change in horizontal pixels since the last mouse position.
     * @param dy the change in vertical pixels since the last mouse position.
     */
    final void pan(final int dx, final int dy) {
        // The pan is scaled by camera distance, so a pixel of drag moves the scene by a similar
        // amount on screen at any zoom. At distance 1000, dx = 10 moves 10 * 7.07e-4 * 1000 ~ 7.07
        // units. The y term is subtracted because AWT y grows downwards while OpenGL y grows
        // upwards.
        this.mouseTranslation.x += dx * PAN_FACTOR * this.cameraDistance;
        this.mouseTranslation.y -= dy * PAN_FACTOR * this.cameraDistance;
    } // pan()


    /**
     * Sets the brightness of the ambient light.
     *
     * @param brightness the brightness value between 0.0 and 1.0.
     */
    void setAmbientLightBrightness(final float brightness) {
        // Alpha stays 1. display() reads this array every frame, so the change shows on the next
        // frame.
        this.ambientLight[0] = this.ambientLight[1] = this.ambientLight[2] = brightness;
    } // setAmbientLightBrightness()

    /**
     * Sets the brightness of the diffuse light.
     *
     * @param brightness the brightness value between 0.0 and 1.0.
     */
    void setDiffuseLightBrightness(final float brightness) {
        this.diffuseLightBrightness[0] = this.diffuseLightBrightness[1] = this.diffuseLightBrightness[2] = brightness;
    } // setDiffuseLightBrightness()

    /**
     * Sets the direction of the diffuse light.
     *
     * @param direction the direction vector components
     */
    void setDiffuseLightDirection(final float[] direction) {
        // Only x, y and z are copied. The fourth component passed to GL_POSITION keeps its default
        // value.
        this.diffuseLightDirection[0] = direction[0];
        this.diffuseLightDirection[1] = direction[1];
        this.diffuseLightDirection[2] = direction[2];
    } // setDiffuseLightDirection()


    /**
     * If the geometryGenerator has a coordinate handedness which does not match the current
     * flip setting, warn the user and offer to toggle the "Flip Z" setting.
     *
     * @param geometry the geometry generator.
     */
    private void warnFlipZ(final GeometryGenerator geometry) {
        CoordinateHandedness geometryHandedness = geometry.getCoordinateHandedness();

        if (!this.doNotWarnAboutHandedness) {
            // see if the image handedness matches with the Flip Z setting
            Point3i flip = this.parentFrame.controlPanel3D.getFlip();
            CoordinateHandedness handedness = CoordinateHandedness.RIGHT_HANDED;
            // An odd number of negative flips gives a negative product, and that means
            // left-handed. For example, (1, 1, -1) gives -1.
            if ((flip.x * flip.y * flip.z < 0)) {
                handedness = CoordinateHandedness.LEFT_HANDED;
            }
            // A geometry of UNKNOWN handedness never triggers the warning.
            if ((geometryHandedness != CoordinateHandedness.UNKNOWN) && (handedness != geometryHandedness)) {
                // the handedness of the object being loaded does not match those set in our GUI.
                String message = "<html>The image appears to have a " +
                        geometryHandedness + " coordinate system,<br>" +
                        "but the current settings are for a " +
                        handedness + " coordinate system." +
                        "<br>Would you like to toggle the &quot;Flip Z&quot; setting?";
                final JCheckBox box = new JCheckBox("Do not show this message again");
                box.setToolTipText("<html>Select if you do not want this message to be shown again in this session");
                box.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        // The flag changes as soon as the box is toggled, whichever button then
                        // closes the dialog.
                        doNotWarnAboutHandedness = box.isSelected();
                    }
                });
                int choice =
                        JOptionPane.showConfirmDialog(this,
                                new Object[]{message, box},
                                "Different coordinate handedness!",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    // Negating only z switches the handedness. The change is passed back to the
                    // control panel rather than applied here.
                    flip.z *= -1;
                    this.parentFrame.controlPanel3D.setFlip(flip);
                }
            }
        }
    } // warnFlipZ()


    /**
     * Set the cut-out for the {@link GeometryGenerator}s in the {@link #geometryGenerators} list.
     * The cut-out point (x, y, z) specified is in world coordinates and refers to the centre point
     * of the cut-out.
     *
     * @param cutOutPoint the world coordinates x, y, z about which to make the cut-out. Set to <code>null</code> to synchronise a cut-out, or to (0, 0, 0) to remove a cut-out.
     * @param cutOutType  the type of the cut-out, one of {@link CutOutType}.
     */
    void setCutOut(final Point3f cutOutPoint,
                   final CutOutType cutOutType) {
        // interrupt cutout generation
        if (this.cutOutUpdaterThread != null) {
            if (this.cutOutUpdaterThread.isAlive()) {
                try {
                    this.cutOutUpdaterThread.cancel();
                    this.cutOutUpdaterThread.join();
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }

        this.cutOutUpdaterThread = new CutOutUpdaterThread(cutOutPoint, cutOutType);
        this.cutOutUpdaterThread.setPriority(Thread.NORM_PRIORITY);
        this.cutOutUpdaterThread.start();
    } // setCutOut()


    /**
     * Add an image renderer.
     *
     * @param geometryGenerator      the image loader to add to the queue of image loaders to render.
     * @param firstImageResetsCamera if <code>true</code> then adding the first image will reset the camera.
     */
    public void addGeometryGenerator(final GeometryGenerator geometryGenerator,
                                     final boolean firstImageResetsCamera) {
        synchronized (this.geometryGenerators) {
            this.geometryGenerators.add(geometryGenerator);

            // The recursive lock on the list is allowed, so the box reflects the list just
            // changed.
            this.updateBoundingBox();

            // The camera is reset only when the list goes from empty to one entry, and only if
            // requested.
            if ((this.geometryGenerators.size() == 1) && firstImageResetsCamera)
                // we have just added the first one - rotate the camera to view it
                this.resetCamera();
        }
    } // addGeometryGenerator()


    /**
     * Remove an image renderer from the renderer list, and close it.
     *
     * @param geometryGenerator the image loader to remove.
     */
    public void removeGeometryGenerator(final GeometryGenerator geometryGenerator) {
        synchronized (this.geometryGenerators) {
            this.geometryGenerators.remove(geometryGenerator);
            // A failure in close() is ignored, so the bounding box is still recomputed. The
            // generator is closed even if it was not in the list.
            try {
                geometryGenerator.close();
            } catch (Exception e) {
                // do nothing
            }

            this.updateBoundingBox();
        }
    } // removeGeometryGenerator()


    /**
     * Reset the position and distance of the camera so that the {@link #boundingBox} FOV fits within the FOV.
     */
    void resetCamera() {
        synchronized (this.boundingBoxLock) {
            if (this.boundingBox != null) {
                // we have some display objects

                // calculate distance to place the camera
                Vector3d diagonal =
                        new Vector3d(this.boundingBox.getPixelXSize() * this.boundingBox.getNCols() * 1.25f,
                                this.boundingBox.getPixelYSize() * this.boundingBox.getNRows() * 1.25f,
                                this.boundingBox.getPixelZSize() * this.boundingBox.getNSlices() * 0.25f);
                this.cameraDistance = diagonal.length();
            } else {
                // we have no display objects
                this.cameraDistance = DEFAULT_Z_FAR;
            }

            // theta = -45 degrees and phi = 15 degrees give the default oblique view.
            this.theta = -Math.PI / 4.0; // rotation of the camera around the z-axis, the angle in the x-y plane from the x-axis
            this.phi = Math.PI / 12.0;   // the elevation of the camera from the x-y plane
            this.psi = 0.0;            // the angle of rotation around the vector through the origin
            OpenGLTransform.setToIdentity(this.mouseRotationTransform);
            this.mouseTranslation.y = this.mouseTranslation.x = 0.0;
        }
    } // resetCamera()


    /**
     * Set the distance of the camera from 0, and the orientation of the camera.
     *
     * @param cameraDistance the distance of the camera from the centre of the {@link #boundingBox} FOV.
     * @param theta          rotation of the camera around the z-axis, the angle in the x-y plane from the x-axis.
     * @param phi            the elevation of the camera from the x-y plane.
     * @param psi            the angle of rotation around the line through the points (0,0,0) and (cos(theta)cos(phi), sin(theta)cos(phi), sin(phi)).
     */
    void setCamera(final double cameraDistance,
                   final double theta,
                   final double phi,
                   final double psi) {
        this.cameraDistance = cameraDistance;

        // move phi to range [-pi/2, pi/2] by reflecting about +- pi/2.
        double adjustedPhi = phi;
        double adjustedTheta = theta;
        double adjustedPsi = psi;

        // The reflection keeps phi in [-pi/2, pi/2] without changing the view. For example, phi =
        // 100 degrees becomes 80 degrees, with theta and psi each turned by 180 degrees.
        if (adjustedPhi > Math.PI / 2.0) {
            adjustedPhi = Math.PI - adjustedPhi;
            adjustedTheta += Math.PI;        // because mirror-reflected across an axis parallel to x axis
            adjustedPsi += Math.PI;          // because mirror-reflected across an axis parallel to x axis
        }

        if (adjustedPhi < -Math.PI / 2.0) {
            adjustedPhi = -Math.PI - adjustedPhi;
            adjustedTheta += Math.PI;        // because mirror-reflected across an axis parallel to x axis
            adjustedPsi += Math.PI;          // because mirror-reflected across an axis parallel to x axis
        }

        // move theta to range [-pi, pi]
        while (adjustedTheta > Math.PI)
            adjustedTheta = adjustedTheta - 2.0 * Math.PI;

        while (adjustedTheta < -Math.PI)
            adjustedTheta = adjustedTheta + 2.0 * Math.PI;

        // move psi to range [-pi, pi]
        while (adjustedPsi > Math.PI)
            adjustedPsi = adjustedPsi - 2.0 * Math.PI;

        while (adjustedPsi < -Math.PI)
            adjustedPsi = adjustedPsi + 2.0 * Math.PI;

        this.theta = adjustedTheta;
        this.phi = adjustedPhi;
        this.psi = adjustedPsi;

        // An explicit camera placement discards accumulated mouse rotation and panning.
        OpenGLTransform.setToIdentity(this.mouseRotationTransform);
        this.mouseTranslation.y = this.mouseTranslation.x = 0.0;
    } // setCamera()


    /**
     * Translates from model to viewport coordinates using the {@link #modelViewportTransform}.
     */
    private Vector3d modelToViewport(final Vector3d modelCoordinates) {
        final double[] coordinates = {modelCoordinates.x, modelCoordinates.y, modelCoordinates.z, 0.0};
        final double[] newCoordinates = MatrixUtils.multiply(this.modelViewportTransform, coordinates);

        return new Vector3d(newCoordinates);
    } // modelToViewport()


    /**
     * Translates from viewport to model coordinates using the {@link #viewportModelTransform}.
     */
    private Vector3d viewportToModel(final Vector3d viewportCoordinates) {
        // w = 0 treats the input as a direction, so the translation column (camera distance and
        // panning) is ignored. Only the rotation part is mapped.
        final double[] coordinates = {viewportCoordinates.x, viewportCoordinates.y, viewportCoordinates.z, 0.0};
        final double[] newCoordinates = MatrixUtils.multiply(this.viewportModelTransform, coordinates);

        return new Vector3d(newCoordinates);
    } // viewportToModel()


    /**
     * Setup view according to the translate, rotate and zoom factors resulting from the latest mouse input
     *
     * @param gl The current GL context
     */
    private void setCamera(final GL2 gl) {
        gl.glMatrixMode(GL2.GL_PROJECTION);        // select projection matrix
        gl.glLoadIdentity();                       // reset projection matrix

        int height = this.getHeight();
        if (height == 0)
            height = 1;   // prevent divide by zero
        float aspectRatio = (float) this.getWidth() / height;

        float adjustedZNear = MIN_Z_NEAR;
        float adjustedZFar = 1000.0f;

        synchronized (this.boundingBoxLock) {
            if (this.boundingBox != null) {
                // set up the near and far distances of the clipping planes
                adjustedZNear = (float) this.cameraDistance - this.boundingBox.getMaxFoV();
                if (adjustedZNear < MIN_Z_NEAR)
                    adjustedZNear = MIN_Z_NEAR;
                adjustedZFar = (float) this.cameraDistance + this.boundingBox.getMaxFoV();
            }
        }

        if (adjustedZNear < MIN_Z_NEAR)
            adjustedZNear = MIN_Z_NEAR;
        if (adjustedZFar < adjustedZNear)
            adjustedZFar = adjustedZNear + this.boundingBox.getMaxFoV();

        // Create view perspective
        this.glu.gluPerspective(VIEW_ANGLE_DEGREES, aspectRatio, adjustedZNear, adjustedZFar);

        gl.glMatrixMode(GL2.GL_MODELVIEW);        // select model view matrix

        gl.glLoadIdentity();    // reset the 3D matrix

        // translate according to panning (defined by mouse)
        gl.glTranslated(this.mouseTranslation.x, this.mouseTranslation.y, -this.cameraDistance);

        // change the up-axis to the z axis. Altering the matrix such that it starts as below:
        //      (0, 0, 1, 0,
        //       1, 0, 0, 0,
        //       0, 1, 0, 0,
        //       0, 0, 0, 1)
        final FloatBuffer upset =
                FloatBuffer.wrap(new float[]{0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1});
        gl.glMultMatrixf(upset);

        // Now use normal camera rotation theta, phi, psi values, as described:
        //   a. rotate the camera about the z-axis theta radians,
        //   b. change the elevation of the camera phi radians,
        //   c. rotate the camera psi radians around the line from the centre through (cos(theta)cos(phi), sin(theta)cos(phi), sin(phi))
        gl.glRotated(this.phi * 180.0 / Math.PI, 0.0, 1.0, 0.0); // rotate phi radians about the y axis
        gl.glRotated(this.theta * 180.0 / Math.PI, 0.0, 0.0, -1.0); // rotate theta radians about the z axis
        gl.glRotated(this.psi * 180.0 / Math.PI, Math.cos(this.theta) * Math.cos(this.phi), Math.sin(this.theta) * Math.cos(this.phi), Math.sin(this.phi)); // rotate around the axis to the modified centre of the display

        // finally, apply rotation from mouse events
        float[] m = new float[16];
        m[15] = 1.0f;
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                m[4 * i + j] = (float) this.mouseRotationTransform[j][i];  // correct for FloatBuffer being column-major
        gl.glMultMatrixf(FloatBuffer.wrap(m));   // apply the transform to the model-view matrix

        // Download the current modelview matrix
        final FloatBuffer currentModelView = FloatBuffer.wrap(new float[16]);
        gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, currentModelView);

        // set the viewport to model transform, and model to viewport transform
        synchronized (this.validModelViewTransform) {
            // Both arrays receive the same column-major model-view matrix, read back as
            // [row][col]. Only viewportModelTransform is then inverted in place, so
            // modelViewportTransform keeps the forward matrix.
            for (int col = 0; col < 4; col++) {
                for (int row = 0; row < 4; row++) {
                    // note the need to correct for FloatBuffer being column-major
                    this.viewportModelTransform[row][col] =
                            this.modelViewportTransform[row][col] =
                                    currentModelView.get(4 * col + row);
                }
            }

            try {
                MatrixUtils.invert(this.viewportModelTransform);
            } catch (NotFittedException e) {
                // can't invert
            }

            this.validModelViewTransform.set(true);
        }

    } // setCamera()


    /**
     * Set the handedness of the geometry objects.
     *
     * @param flip the flip settings for the x, y and z axes.
     */
    void setFlip(final Point3i flip) {
        synchronized (this.geometryGenerators) {
            for (GeometryGenerator generator : this.geometryGenerators)
                generator.setFlip(flip);
        }
    } // setFlip()

    /**
     * Update the bounding box, and the position and size of the axis lines and labels.
     */
    private void updateBoundingBox() {
        // find the extent of the rendered geometry
        float maxX = 0.0f;
        float maxY = 0.0f;
        float maxZ = 0.0f;
        float maxAllAxes = 0.0f;

        synchronized (this.geometryGenerators) {
            for (GeometryGenerator generator : this.geometryGenerators) {
                float fovX = generator.getFoVX();
                float fovY = generator.getFoVY();
                float fovZ = generator.getFoVZ();
                // Each axis takes the largest extent over all generators, and maxAllAxes is the
                // largest of the three. An empty list leaves all of them at 0.
                if (fovX > maxX) {
                    maxX = fovX;
                    if (maxX > maxAllAxes)
                        maxAllAxes = maxX;
                }
                if (fovY > maxY) {
                    maxY = fovY;
                    if (maxY > maxAllAxes)
                        maxAllAxes = maxY;
                }
                if (fovZ > maxZ) {
                    maxZ = fovZ;
                    if (maxZ > maxAllAxes)
                        maxAllAxes = maxZ;
                }
            }
        }
        // For example, maxAllAxes = 300 gives a label height of 5, labels at 162 along each axis
        // offset by 3.75, and cones at 165.
        float labelHeight = maxAllAxes / 60.0f; // label height is 1/60 of the largest axis

        // determine the new position of the bounding box
        synchronized (this.boundingBoxLock) {
            // The box starts at the origin and spans the largest extents. With no positive extent
            // it becomes null, and the axes and camera fall back to their defaults.
            if ((maxX > 0.0f) || (maxY > 0.0f) || (maxZ > 0.0f)) {

                // we have some display objects to render

                this.boundingBox = new Cuboid(0.0f, 0.0f, 0.0f,
                        new Vector3f(maxX, 0.0f, 0.0f),
                        new Vector3f(0.0f, maxY, 0.0f),
                        new Vector3f(0.0f, 0.0f, maxZ),
                        1, 1, 1);

                // name the axes too
                this.xAxisLabel = new LetterX(AXIS_LABEL_COLOR, labelHeight,
                        new Point3f(maxAllAxes * 1.08f / 2.0f, maxAllAxes / 80.0f, 0.0f),
                        new Vector3f[]{new Vector3f(1.0f, 0.0f, 0.0f),
                                new Vector3f(0.0f, 1.0f, 0.0f),
                                new Vector3f(0.0f, 0.0f, 1.0f)});
                this.yAxisLabel = new LetterY(AXIS_LABEL_COLOR, labelHeight,
                        new Point3f(0.0f, maxAllAxes * 1.08f / 2.0f, maxAllAxes / 80.0f),
                        new Vector3f[]{new Vector3f(0.0f, 1.0f, 0.0f),
                                new Vector3f(0.0f, 0.0f, 1.0f),
                                new Vector3f(1.0f, 0.0f, 0.0f)});
                this.zAxisLabel = new LetterZ(AXIS_LABEL_COLOR, labelHeight,
                        new Point3f(maxAllAxes / 80.0f, 0.0f, maxAllAxes * 1.08f / 2.0f),
                        new Vector3f[]{new Vector3f(0.0f, 0.0f, 1.0f),
                                new Vector3f(1.0f, 0.0f, 0.0f),
                                new Vector3f(0.0f, 1.0f, 0.0f)});

                Transform3D transform = new Transform3D();

                // rotZ(-pi/2) turns +y onto +x, and rotX(pi/2) below turns +y onto +z.
                // setTranslation changes only the translation part, so the rotation is kept.
                transform.rotZ(-Math.PI / 2.0);
                transform.setTranslation(new Vector3f(maxAllAxes * 1.1f / 2.0f, 0.0f, 0.0f));
                this.xAxisCone = Cone.newInstance(maxAllAxes / 100.0f, maxAllAxes / 20.0f, X_AXIS_COLOR, transform);

                transform.setIdentity();
                transform.setTranslation(new Vector3f(0.0f, maxAllAxes * 1.1f / 2.0f, 0.0f));
                this.yAxisCone = Cone.newInstance(maxAllAxes / 100.0f, maxAllAxes / 20.0f, Y_AXIS_COLOR, transform);

                transform.setIdentity();
                transform.rotX(Math.PI / 2.0);
                transform.setTranslation(new Vector3f(0.0f, 0.0f, maxAllAxes * 1.1f / 2.0f));
                this.zAxisCone = Cone.newInstance(maxAllAxes / 100.0f, maxAllAxes / 20.0f, Z_AXIS_COLOR, transform);

            } else {
                this.boundingBox = null;
            }
        } // synchronize boundingBox access
    } // updateBoundingBox()


    /**
     * Render the axes and axes labels.
     *
     * @param gl          the OpenGL context.
     * @param modelMatrix the model-view matrix to use.
     */
    void renderAxes(final GL2 gl,
                    final FloatBuffer modelMatrix) {
        if (this.showAxes && (this.boundingBox != null)) {
            // set line width
            gl.glLineWidth(UIScaling.getUIScale());

            Point3f[] corners = this.boundingBox.getCorners();
            float maxPosition = -Float.MAX_VALUE;
            for (Point3f corner : corners) {
                if (corner.x > maxPosition)
                    maxPosition = corner.x;
                if (corner.y > maxPosition)
                    maxPosition = corner.y;
                if (corner.z > maxPosition)
                    maxPosition = corner.z;
            }
            // The axis lines run 5% past the box's largest corner coordinate. A largest coordinate
            // of 300 draws lines to 315.
            float coLlimit = maxPosition * 1.05f;

            gl.glBegin(GL2.GL_LINES);

            // x axis
            gl.glColor4f(X_AXIS_COLOR.getRed() / 255.0f,
                    X_AXIS_COLOR.getGreen() / 255.0f,
                    X_AXIS_COLOR.getBlue() / 255.0f,
                    1.0f);
            gl.glVertex3f(0.0f, 0.0f, 0.0f);
            gl.glVertex3f(coLlimit, 0.0f, 0.0f);
            // y axis
            gl.glColor4f(Y_AXIS_COLOR.getRed() / 255.0f,
                    Y_AXIS_COLOR.getGreen() / 255.0f,
                    Y_AXIS_COLOR.getBlue(),
                    1.0f);
            gl.glVertex3f(0.0f, 0.0f, 0.0f);
            gl.glVertex3f(0.0f, coLlimit, 0.0f);
            // z axis
            gl.glColor4f(Z_AXIS_COLOR.getRed() / 255.0f,
                    Z_AXIS_COLOR.getGreen() / 255.0f,
                    Z_AXIS_COLOR.getBlue() / 255.0f,
                    1.0f);
            gl.glVertex3f(0.0f, 0.0f, 0.0f);
            gl.glVertex3f(0.0f, 0.0f, coLlimit);

            gl.glEnd();

            // render the axis labels
            this.xAxisLabel.render(gl, modelMatrix);
            this.yAxisLabel.render(gl, modelMatrix);
            this.zAxisLabel.render(gl, modelMatrix);

            // render the cones at the ends of the axes
            this.xAxisCone.render(gl, modelMatrix);
            this.yAxisCone.render(gl, modelMatrix);
            this.zAxisCone.render(gl, modelMatrix);

        }
    } // renderAxes()


    /**
     * Method to return the preferred size for this component.
     *
     * @return the preferred size for this component.
     */
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(DEFAULT_SIZE, DEFAULT_SIZE);
    } // getPreferredSize()


    /**
     * Get the current enclosing {@link Cuboid}.
     *
     * @return the box, all of whose sides are parallel to the x, y or z axes.
     */
    Cuboid getBoundingBox() {
        return this.boundingBox;
    } // getBoundingBox()


    /**
     * Sets whether or not the bounding box is visible.
     *
     * @param visible <code>true</code> if the bounding box is visible.
     */
    void setShowBoundingBox(final boolean visible) {
        synchronized (this.boundingBoxLock) {
            this.showBoundingBox = visible;
        }
        this.updateBoundingBox();  // in order to update the geometry changes
    } // setShowBoundingBox()


    /**
     * Sets whether or not the axes are visible.
     *
     * @param visible <code>true</code> if the axes are visible.
     */
    void setShowAxes(final boolean visible) {
        this.showAxes = visible;
    } // setShowAxes()


    /**
     * Sets the visibility of this canvas; hiding it removes all geometries.
     *
     * @param visible <code>true</code> if the canvas is displayed; <code>false</code> if it is hidden.
     */
    @Override
    public void setVisible(final boolean visible) {
        super.setVisible(visible);

        // to make sure we release all resources, even if they were not loaded from this panel itself
        if (!visible) {
            // iterate over a copy, since removal modifies the list
            for (GeometryGenerator geometryGenerator : new ArrayList<>(this.geometryGenerators))
                this.removeGeometryGenerator(geometryGenerator);
        }
    }


    /**
     * A Thread to calculate the cut-out for the {@link GeometryGenerator}s in the set of renderers.
     */
    private class CutOutUpdaterThread extends CancellableThread {

        private final Point3f cutOutPoint;
        private final CutOutType cutOutType;

        /**
         * Sole constructor - sets the cut-out point and type.
         *
         * @param cutOutPoint the cut-out point, with coordinates in 'world' coordinates. Set to <code>null</code> to synchronise a cut-out, or to (0, 0, 0) to remove a cut-out.
         * @param cutOutType  the type of the cut-out (may be <code>null</code>).
         */
        CutOutUpdaterThread(final Point3f cutOutPoint, final CutOutType cutOutType) {
            super();
            this.setName(this.getClass().getSimpleName());

            this.cutOutPoint = cutOutPoint;
            this.cutOutType = cutOutType;
        } // constructor


        /**
         * Set the cut-out for all the geometry generators.
         */
        public void run() {

            try {
                // This holds the generator list lock for the whole cut-out. display() takes the
                // same lock, so frames wait while a cut-out is computed.
                synchronized (geometryGenerators) {
                    for (GeometryGenerator loader : geometryGenerators)
                        loader.setCutOut(this.cutOutPoint, this.cutOutType, null);
                }
            } catch (CancelledException e) {
                // do nothing - we've been cancelled
            }
        } // run()

    } // CutOutUpdaterThread inner class
} // ImageDisplayCanvas3D class
