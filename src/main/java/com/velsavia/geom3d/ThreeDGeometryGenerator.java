package com.velsavia.geom3d;

import com.jogamp.opengl.GL2;
import com.velsavia.geom3d.obj.model.ObjFace;
import com.velsavia.geom3d.obj.model.ObjMaterial;
import com.velsavia.geom3d.obj.model.ObjModel;
import com.velsavia.geom3d.obj.model.ObjVertex;
import com.velsavia.geom3d.format.text.ObjParser;
import com.velsavia.geom3d.stl.StlReader;
import com.velsavia.geom3d.vrml.VrmlParser;
import com.velsavia.geom3d.scenegraph.VrmlScene;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;
import org.jogamp.vecmath.Vector3f;

/**
 * Generates renderable geometry from 3-D model files.
 *
 */
class ThreeDGeometryGenerator
        implements GeometryGenerator, AutoCloseable {

    private final List<Renderable> renderables = new LinkedList<>();
    private float fovX, fovY, fovZ;
    // the field of view in the X, Y and Z directions.

    ThreeDGeometryGenerator(final File path, final ThreeDGeometrySelectionDialog parentDialog, final Point3i flip)
            throws IOException, ParseException {
        // Delegates to the String constructor, which picks the loader from the path's ending.
        this(path.getPath(), parentDialog, flip);
    } // constructor

    /**
     * Constructor.
     *
     * @param path         the path to a VRML, Wavefront OBJ or STL file.
     * @param parentDialog the parent dialog.
     * @param flip         the 3-D image flip operation.
     * @throws java.io.IOException    if an IO error occurs.
     * @throws java.text.ParseException      if there are syntax errors in the file.
     */
    ThreeDGeometryGenerator(final String path, final ThreeDGeometrySelectionDialog parentDialog, final Point3i flip)
            throws IOException, ParseException {
        // load different file types
        if (path.toLowerCase().endsWith(ThreeDModelType.VRML.fileExtension)) {
            // The loader is chosen from the lower-cased path's ending alone; file contents are
            // never inspected. Exactly one loader runs, so the renderables list is empty when it
            // starts.
            this.loadFromVRML(path, parentDialog);
        } else if (path.toLowerCase().endsWith(ThreeDModelType.OBJ.fileExtension)) {
            this.loadFromOBJ(path, parentDialog);
        } else if (path.toLowerCase().endsWith(ThreeDModelType.STL.fileExtension)) {
            this.loadFromSTL(path, parentDialog);
        } else {
            // Offset 0 because the error concerns the file name, not a position in the file.
            throw new ParseException("unrecognised 3-D model extension for " + path, 0);
        }

        // find out the outermost points of the models
        this.setFoV();
        // The dialog is null when loading from main(). The renderables then keep the styling set
        // while loading. setFoV() has already run, so these settings do not affect the field of
        // view.
        if (parentDialog != null) {
            this.setGeometryOpacity(parentDialog.getGeometryOpacity()); // set the opacity
            this.setRenderMode(parentDialog.getRenderMode()); // set the render mode
            this.setShininess(parentDialog.getShininess()); // set the shininess
        }
        // Applied even without a dialog; main() passes a zero flip.
        this.setFlip(flip); // set the flip mode
    } // constructor

    /**
     * Loads a VRML 2.0 file.
     *
     * @param path         the path to a VRML 2.0 file.
     * @param parentDialog the parent dialog.
     * @throws ParseException     if a syntax error occurs.
     * @throws FileNotFoundException if the file doesn't exist.
     */
    private void loadFromVRML(final String path, final ThreeDGeometrySelectionDialog parentDialog)
            throws FileNotFoundException, ParseException {
        // Used for the whole scene unless a dialog supplies a colour.
        Color color = IndexedArray.DEFAULT_COLOUR;
        if (parentDialog != null) {
            color = parentDialog.getColor();
        }
        final FileInputStream in = new FileInputStream(path);
        final VrmlScene scene;
        try {
            final VrmlParser parser = new VrmlParser(in);
            scene = parser.parse();
        } finally {
            try {
                in.close();
            } catch (final IOException ignored) {
                // do nothing
            }
        }
        // One VRML scene may yield several renderables.
        this.renderables.addAll(scene.toRenderables(color));
        // The list held nothing before this loader, so only the VRML renderables are touched.
        for (final Renderable renderable : this.renderables) {
            if (parentDialog != null) {
                renderable.setOpacity(parentDialog.getGeometryOpacity());
            }
        }
    } // loadFromVRML()

    /**
     * Loads an OBJ file.
     *
     * @param path         the path to a Wavefront OBJ file.
     * @param parentDialog the parent dialog.
     * @throws java.io.IOException    if an IO error occurs.
     * @throws java.text.ParseException      if there are syntax errors in the file.
     */
    private void loadFromOBJ(final String path, final ThreeDGeometrySelectionDialog parentDialog)
            throws IOException, ParseException {
        final ObjModel objModel = new ObjModel();
        // The parser fills objModel while it is being constructed; the parser object itself is not
        // kept.
        new ObjParser(objModel, path);
        this.setRenderables(objModel, parentDialog);
    } // loadFromOBJ()

    /**
     * Loads a STL file.
     *
     * @param path         the path to a stereolithography file.
     * @param parentDialog the parent dialog.
     * @throws java.text.ParseException if a syntax error occurred in the file.
     */
    private void loadFromSTL(final String path, final ThreeDGeometrySelectionDialog parentDialog)
            throws ParseException {
        final IndexedTriangleArray ita =
                StlReader.readAny(path);
        // Without a dialog the array keeps whatever styling StlReader gave it.
        if (parentDialog != null) {
            ita.setColor(parentDialog.getColor());
            ita.setOpacity(parentDialog.getGeometryOpacity());
            ita.setShininess(parentDialog.getShininess());
            ita.setRenderMode(parentDialog.getRenderMode());
        }
        this.renderables.add(ita);
    } // loadFromSTL()

    /**
     * Cut-outs are not applied to loaded models; the selection dialog hides its cut-out checkbox.
     */
    @Override
    public void setCutOut(final Point3f cutOutPoint,
                          final CutOutType cutOutType,
                          final CancellableThread.Flag cancelFlag) {

    }

    @Override
    public void setFlip(final Point3i flip) {
        // If a renderable throws CancelledException, the loop stops and the remaining renderables
        // keep their previous flip.
        try {
            synchronized (this) {
                for (final Renderable renderable : this.renderables) {
                    renderable.setFlip(flip, null);
                }
            }
        } catch (final CancelledException ignored) {
            // do nothing
        }
    } // setFlip()

    @Override
    public void render(final GL2 gl, final FloatBuffer modelviewMatrix) {
        // Holds the monitor so the dialog's opacity, colour and shininess changes cannot
        // interleave with a render pass.
        synchronized (this) {
            for (final Renderable renderable : this.renderables) {
                renderable.render(gl, modelviewMatrix);
            }
        }
    } // render()

    @Override
    public void setGeometryOpacity(final float opacity) {
        synchronized (this) {
            for (final Renderable renderable : this.renderables) {
                renderable.setOpacity(opacity);
            }
        }
    }

    @Override
    public float getGeometryOpacity() {
        // Every renderable gets the same opacity from setGeometryOpacity, so the first one stands
        // for all. An empty list gives 0.
        if (this.renderables.size() > 0) {
            return this.renderables.get(0).getOpacity();
        }
        return 0.0f;
    }

    /**
     * Sets the colour for all renderables.
     * Sets the colors of all the renderables to the same color.
     *
     * @param color the color.
     */
    public void setColor(final Color color) {
        synchronized (this) {
            for (final Renderable renderable : this.renderables) {
                renderable.setColor(color);
            }
        }
    } // setColor()

    public void setShininess(final float shininess) {
        synchronized (this) {
            for (final Renderable renderable : this.renderables) {
                renderable.setShininess(shininess);
            }
        }
    } // setShininess()

    /**
     * Sets the field of view.
     */
    private void setFoV() {
        // Each axis is the largest extent over all renderables, never below 1.0. For example,
        // renderables with X extents 0.4 and 3.2 give fovX 3.2. All below 1, or no renderables,
        // gives 1.0.
        this.fovX = 1.0f;
        this.fovY = 1.0f;
        this.fovZ = 1.0f;
        for (final Renderable renderable : this.renderables) {
            final float fX = renderable.getFoVX();
            if (fX > this.fovX) {
                this.fovX = fX;
            }
            final float fY = renderable.getFoVY();
            if (fY > this.fovY) {
                this.fovY = fY;
            }
            final float fZ = renderable.getFoVZ();
            if (fZ > this.fovZ) {
                this.fovZ = fZ;
            }
        }
    } // setFoV

    @Override
    public float getFoVX() {
        return this.fovX;
    } // getFoVX

    @Override
    public float getFoVY() {
        return this.fovY;
    } // getFoVY

    @Override
    public float getFoVZ() {
        return this.fovZ;
    } // getFoVZ

    /**
     * Sets the rendering mode of the 3-D objects.
     *
     * @param renderMode the render mode.
     */
    void setRenderMode(final RenderMode renderMode) {
        for (final Renderable renderable : this.renderables) {
            renderable.setRenderMode(renderMode);
        }
    } // setRenderMode()

    @Override
    public CoordinateHandedness getCoordinateHandedness() {
        // A loaded model file carries no handedness information.
        return CoordinateHandedness.UNKNOWN;
    } // getCoordinateHandedness()

    /**
     * Generates renderables from an Objmodel.
     *
     * @param objModel           the Objmodel.
     * @param threeDGeometryDialog the 3-D geometry dialog.
     */
    private void setRenderables(final ObjModel objModel, final ThreeDGeometrySelectionDialog threeDGeometryDialog) {
        // This is null when objModel.path has no directory part. It is passed to every material
        // colour lookup.
        final File parentDirectory = new File(objModel.path).getParentFile();

        // Defaults used without a dialog: opacity 1, shininess 0.5, filled rendering.
        Color color = IndexedArray.DEFAULT_COLOUR;
        float opacity = 1.0f;
        float shininess = 0.5f;
        RenderMode renderMode = RenderMode.FILLED;
        if (threeDGeometryDialog != null) {
            color = threeDGeometryDialog.getColor();
            opacity = threeDGeometryDialog.getGeometryOpacity();
            shininess = threeDGeometryDialog.getShininess();
            renderMode = threeDGeometryDialog.getRenderMode();
        }

        // Triangles and quads go into separate arrays; faces with any other vertex count are
        // dropped. Each triangle takes three consecutive slots, so 4 triangles need 12. This
        // relies on triangleCount matching the number of three-vertex faces.
        if (objModel.triangleCount > 0) {
            final int[] iArray = new int[objModel.triangleCount * 3];
            final Point3f[] pArray = new Point3f[objModel.triangleCount * 3];
            final Vector3f[] nArray = new Vector3f[objModel.triangleCount * 3];
            final Color[] cArray = new Color[objModel.triangleCount * 3];
            int i = 0;
            for (final ObjFace face : objModel.faces) {
                Color faceColor = null;
                // Only three-vertex faces fill the triangle arrays.
                if (face.vertices.size() == 3) {
                    final ObjMaterial material = face.material;
                    for (final ObjVertex vertex : face.vertices) {
                        // Vertices are not shared between faces: every face corner gets its own
                        // slot, so the index array is just 0, 1, 2, ...
                        pArray[i] = vertex.point;
                        if (vertex.normal != null) {
                            nArray[i] = vertex.normal;
                        } else {
                            // A vertex without its own normal takes the face normal, giving flat
                            // shading for that corner.
                            nArray[i] = face.computeNormal();
                        }
                        // Vector3f.normalize() works in place, so a normal taken from the vertex
                        // is normalized in the model as well.
                        nArray[i].normalize();
                        // A per-vertex colour needs both a colour name and a face material. A
                        // missing name, a missing material or a null lookup falls back to the
                        // default colour.
                        if ((vertex.colorName != null) && (material != null)) {
                            cArray[i] = material.getColor(parentDirectory, vertex.colorName);
                        }
                        if (cArray[i] == null) {
                            cArray[i] = color; // revert to default color
                        }
                        iArray[i] = i;
                        i++;
                    }
                } // else do nothing
            }
            final IndexedTriangleArray ta = new IndexedTriangleArray(pArray,
                    iArray,
                    null,
                    null,
                    color,
                    opacity,
                    shininess,
                    renderMode);
            // Normals and per-vertex colours are attached after construction and are indexed like
            // pArray.
            ta.setNormals(nArray);
            ta.setColors(cArray);
            this.renderables.add(ta);
        } // if there are any triangles

        // Quads take four slots each, e.g. 3 quads need 12. They get no per-vertex colours: one
        // colour covers them all.
        if (objModel.quadCount > 0) {
            final int[] iArray = new int[objModel.quadCount * 4];
            final Point3f[] pArray = new Point3f[objModel.quadCount * 4];
            final Vector3f[] nArray = new Vector3f[objModel.quadCount * 4];
            int i = 0;
            for (final ObjFace face : objModel.faces) {
                Color faceColor = null;
                if (face.vertices.size() == 4) {
                    for (final ObjVertex vertex : face.vertices) {
                        pArray[i] = vertex.point;
                        if (vertex.normal != null) {
                            nArray[i] = vertex.normal;
                        } else {
                            nArray[i] = face.computeNormal();
                        }
                        nArray[i].normalize();
                        iArray[i] = i;
                        i++;
                    }
                }
            }
            final IndexedQuadrilateralArray qa = new IndexedQuadrilateralArray(objModel.quadCount * 4, iArray, true, false, opacity);
            qa.setCoordinates(pArray);
            qa.setNormals(nArray);
            qa.setColor(color);
            qa.setShininess(shininess);
            qa.setRenderMode(renderMode);
            // The quad array's field of view comes from its own points.
            qa.setFoV(pArray);
            this.renderables.add(qa);
        } // if there are any quads
    } // setRenderables()

    @Override
    public void close() throws Exception {
        // An exception from one renderable stops the remaining ones from being closed.
        for (final Renderable renderable : this.renderables) {
            renderable.close();
        }
    } // close()

    /**
     * Main method for unit testing.
     *
     * @param args paths to 3-D model files.
     */
    public static void main(final String[] args) {

        // Each file is loaded with no dialog and a zero flip.
        System.out.println("Testing " + ThreeDGeometryGenerator.class.getSimpleName());
        for (final String arg : args) {
            try {
                final ThreeDGeometryGenerator renderer =
                        new ThreeDGeometryGenerator(arg, null, new Point3i(0, 0, 0));
                System.out.println("For file " + arg + ", generated " + renderer.renderables.size() + " renderables");
            } catch (final IOException | ParseException e) {
                System.err.println("ERROR: for file " + arg + ": " + e.getMessage());
                // The first failing file ends the test; later files are not tried.
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            } catch (final CancelledException e) {
                System.err.println("cancelled");
            }
        }

        System.out.println(ThreeDGeometryGenerator.class.getSimpleName() + ": PASSED.");
        System.exit(ExitStatus.NORMAL.getStatus());

    } // main()

} // class ThreeDGeometryGenerator
