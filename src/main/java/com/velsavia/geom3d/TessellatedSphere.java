package com.velsavia.geom3d;

import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;

import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;
import org.jogamp.vecmath.Vector3f;

/**
 * A tessellated sphere.
 * It is constructed by passing in an array of Point3fs representing
 * the triangle vertices, and an array of indices representing the
 * indices into the Point3f array (three per triangle) defining the triangles.
 * <p>
 * The shape may be transformed to an ellipsoidal shape.
 */
public class TessellatedSphere extends IndexedTriangleArray implements ThreeDModelWritable {
    /**
     * Vertex colours for the triangle vertices.
     */
    private Color[] vertexColors;

    /**
     * An array of ints per vertex which contain indices of adjacent
     * vertices. Each entry in the array contains an array of integers for the
     * adjacent vertex indices for that entry in the array of Point3fs for the
     * vertex positions.
     */
    protected int[][] adjacentVerticesIndexedArray = null;

    /**
     * Creates a tessellated sphere from the given vertex coordinates and triangle vertex indices.
     *
     * @param coords the triangle vertex coordinates.
     * @param coordIndices the array of triangle vertex indices.
     */
    TessellatedSphere(final Point3f coords[], final int coordIndices[]) {
        super(coords, coordIndices, (Point3f)null, (CutOutType)null, (Color)null, 1.0f, 0.5f, RenderMode.FILLED);

        // This call also builds and caches the neighbour rings, so a mesh whose layout does not
        // fit them fails here.
        this.recalculateNormals();
    }

    /**
     * Get a new tessellated sphere.
     * The sphere will have at least a given number of triangles,
     * centred on a given point.
     *
     * @param radius the radius of the sphere in 3D space.
     * @param centre the centre of the spherical shape in 3D space.
     * @param minTriangles the (minimum) number of triangles to use.
     * @return a tessellated sphere with the given radius and at least the given number of triangles.
     */
    public static TessellatedSphere newInstance(final float radius,
                                                final Point3f centre,
                                                final int minTriangles) {
        TessellatedSphere icos = Icosahedron.newInstance(radius, centre);
        // Each pass multiplies the triangle count by four, so the result can have up to four times
        // minTriangles. For example, from a 20-triangle start, minTriangles 1000 takes three
        // passes and gives 1280 triangles. A minTriangles at or below the starting count leaves
        // the mesh unsubdivided.
        while (icos.getNTriangles() < minTriangles) {
            // Passing radius and centre pushes every new vertex onto the sphere, so each level
            // stays spherical.
            icos = icos.tessellate(radius, centre);
        }
        icos.recalculateNormals();

        return icos;
    }

    /**
     * Get a new ellipsoidal sphere.
     * The sphere will have at least a given number of triangles.
     *
     * @param radiusX the radius of the sphere in 3D space, in the x direction.
     * @param radiusY the radius of the sphere in 3D space, in the y direction.
     * @param radiusZ the radius of the sphere in 3D space, in the z direction.
     * @param centre the centre of the spherical shape in 3D space.
     * @param minTriangles the (minimum) number of triangles to use.
     * @return an ellipsoidal tessellated sphere with the given radii and at least the given number of triangles.
     */
    public static TessellatedSphere newInstance(final float radiusX,
                                                final float radiusY,
                                                final float radiusZ,
                                                final Point3f centre,
                                                final int minTriangles) {
        // The mesh is built as a unit sphere at the origin so that each coordinate can be
        // stretched per axis and then shifted. Subdividing at the final radii would push midpoints
        // onto a sphere rather than onto the ellipsoid.
        TessellatedSphere icos = Icosahedron.newInstance(1, new Point3f(0, 0, 0));
        while (icos.getNTriangles() < minTriangles) {
            icos = icos.tessellate(1f, new Point3f(0, 0, 0));
        }

        // scale the spherical tessellation to the required radius and centroid position
        final int nVertices = icos.getVertexCount();
        Point3f[] coords = new Point3f[nVertices];
        for (int i = 0; i < nVertices; i++) {
            coords[i] = new Point3f();
        }
        icos.getCoordinates(coords);
        for (int i = 0; i < nVertices; i++) {
            // Example: unit-sphere vertex (0,1,0) with radii (2,3,4) and centre (10,0,0) becomes
            // (10,3,0).
            coords[i].set(coords[i].x * radiusX + centre.x,
                          coords[i].y * radiusY + centre.y,
                          coords[i].z * radiusZ + centre.z);
        }
        // Only positions change, so the triangle indices and the cached neighbour rings stay
        // valid.
        icos.setCoordinates(coords);

        // Scaling differently per axis tilts the faces, so the normals computed at construction no
        // longer fit.
        icos.recalculateNormals();

        return icos;
    }

    /**
     * Tessellate a tessellated sphere.
     * Each triangle is divided into four triangles.
     * The mid-points are not moved.
     *
     * @return the finer tessellated sphere.
     */
    public TessellatedSphere tessellate() {
        // With no radius the midpoints stay on the parent triangles, so repeated calls add
        // triangles without changing the shape.
        return this.tessellate(null, null);
    }

    /**
     * Tessellate a tessellated sphere.
     * Each triangle is divided into four triangles.
     * If a radius is passed in, the mid-point vertices are made to lie on the sphere.
     * Otherwise, they are not changed.
     *
     * @param radius the radius of the sphere in 3D space, or null if the positions of
     *               new vertices are not to be changed.
     * @param centre the centre of the sphere in 3D space, or null if the positions of
     *               new vertices are not to be changed.
     * @return the finer tessellated sphere.
     */
    public TessellatedSphere tessellate(final Float radius, final Point3f centre) {
        final int nVertices = this.getVertexCount();
        // On a closed triangle mesh every edge belongs to exactly two triangles, so each edge gets
        // exactly one new midpoint. For example, 12 vertices and 20 triangles give room for 12 +
        // 30 = 42 points, and all 42 are used. An open or non-manifold mesh needs more room than
        // this, so indexOf runs out of space and the InternalError below is thrown.
        final int nTriangles = this.getNTriangles();

        // vals array has space for the existing vertices plus one new vertex per edge
        // (3*nTriangles/2 edges on a closed surface).
        // Unused elements are null, which marks the first free element for indexOf.
        Point3f[] vals = new Point3f[nVertices + nTriangles * 3 / 2];

        // indices array should contain nTriangles * 4 triangles and each triangle requires three ints
        int[] indices = new int[nTriangles * 4 * 3];

        // add the vertices
        for (int i = 0; i < nVertices; i++) {
            // Original vertices keep their indices 0..nVertices-1 in the finer mesh, and midpoints
            // are appended after them. The valence layout in getAdjacentVerticesIndexedArray
            // relies on this.
            vals[i] = new Point3f();
            this.getCoordinate(i, vals[i]);
        }

        int triangleStart = 0;   // index of start of triangle vertices in coordinate array
        int triangleNo = 0;      // triangle number
        Point3f p1, p2, p3;
        int indicesIndex = 0;    // index of current item in indices array
        while (triangleNo < nTriangles) {
            // get triangle points
            p1 = vals[getCoordinateIndex(triangleStart)];
            p2 = vals[getCoordinateIndex(triangleStart + 1)];
            p3 = vals[getCoordinateIndex(triangleStart + 2)];

            // work out midpoints
            final Point3f midPoint1 = new Point3f();
            midPoint1.interpolate(p1, p2, 0.5f);
            final Point3f midPoint2 = new Point3f();
            midPoint2.interpolate(p2, p3, 0.5f);
            final Point3f midPoint3 = new Point3f();
            midPoint3.interpolate(p3, p1, 0.5f);

            // Both arguments are needed. If either is null, the midpoints stay on the flat parent
            // triangle.
            if (radius != null && centre != null) {
                // push them out onto the surface of the sphere
                double distance = midPoint1.distance(centre);
                // Each midpoint is moved along its ray from the centre until it lies at distance
                // radius. Example for a unit sphere at the origin: the midpoint of (1,0,0) and
                // (0,1,0) is (0.5,0.5,0), at distance 0.7071. It is scaled by 1.414 to
                // (0.7071,0.7071,0).
                midPoint1.sub(centre);
                midPoint1.scale((float)(radius / distance));
                midPoint1.add(centre);
                distance = midPoint2.distance(centre);
                midPoint2.sub(centre);
                midPoint2.scale((float)(radius / distance));
                midPoint2.add(centre);
                distance = midPoint3.distance(centre);
                midPoint3.sub(centre);
                midPoint3.scale((float)(radius / distance));
                midPoint3.add(centre);
            }

            int index1, index2, index3;
            // indexOf starts its search at nVertices, so a midpoint is only matched against
            // earlier midpoints and never against an original vertex. Each shared edge is met
            // twice, once from each triangle. The second visit finds the point the first visit
            // stored, so both neighbouring triangles use the same new vertex index.
            try {
                // add or retrieve the mid-points from the vals array
                index1 = indexOf(midPoint1, vals, nVertices);
                index2 = indexOf(midPoint2, vals, nVertices);
                index3 = indexOf(midPoint3, vals, nVertices);
            } catch (ArrayIndexOutOfBoundsException e) {
                // The vals array is full: there were more distinct midpoints than 3*nTriangles/2.
                // The message gives the triangle at which this happened.
                throw new InternalError("in TessellatedSphere.tessellate(): " + e.getMessage() + "; " +
                                        "triangle " + triangleNo + "/" + nTriangles + ".", e);
            }

            // add the triangle indices
            indices[indicesIndex++] = this.getCoordinateIndex(triangleStart);
            indices[indicesIndex++] = index1;
            indices[indicesIndex++] = index3;

            indices[indicesIndex++] = index1;
            indices[indicesIndex++] = this.getCoordinateIndex(triangleStart + 1);
            indices[indicesIndex++] = index2;

            indices[indicesIndex++] = index3;
            indices[indicesIndex++] = index2;
            indices[indicesIndex++] = this.getCoordinateIndex(triangleStart + 2);

            // The central triangle m12, m23, m31 turns the same way as the parent p1, p2, p3, and
            // so do the three corner triangles above. Every child therefore keeps the parent's
            // winding, which the neighbour ring ordering and the normal signs depend on.
            indices[indicesIndex++] = index1;
            indices[indicesIndex++] = index2;
            indices[indicesIndex++] = index3;

            triangleStart += 3;
            triangleNo++;
        }

        return new TessellatedSphere(vals, indices);
    }

    /**
     * Find the index of a point in an array of Point3fs, and, if not found
     * find the first free element in the array as identified by a null,
     * add the given point there and return that index.
     * Where the point is not found, it is added in that location.
     *
     * @param point the Point to search for.
     * @param array the array to search.
     * @param start the first index in the array to consider.
     * @return the index of the point, which will now be in the array.
     * @throws ArrayIndexOutOfBoundsException if the point is not found and the array has no free element.
     */
    private int indexOf(final Point3f point, final Point3f[] array, final int start)
    throws ArrayIndexOutOfBoundsException {
        // This is a linear scan, so one tessellate pass costs time proportional to the square of
        // the number of new points. epsilonEquals allows an absolute difference of 1e-6 per
        // component.
        int index = start;
        final int len = array.length;
        while (index < len && array[index] != null) {
            if (array[index].epsilonEquals(point, 0.000001f)) {
                return index;
            } else {
                index++;
            }
        }
        if (index < len) {
            array[index] = new Point3f(point);
            return index;
        } else {
            throw new ArrayIndexOutOfBoundsException("array not large enough (size=" + len + ")");
        }
    }

    /**
     * Get an array of arrays of integers which each contain the indices of adjacent
     * vertices for the corresponding vertex.
     * If this is not available, it is first calculated.
     *
     * @return an array of arrays of integers which each contain the indices of
     * adjacent vertices for the corresponding vertex.
     */
    public int[][] getAdjacentVerticesIndexedArray() {
        // The rings are computed once and cached. Callers get the cached array itself, so writing
        // into it changes the rings used by later normal and curvature calculations.
        if (this.adjacentVerticesIndexedArray == null) {
            final int nVertices = this.getVertexCount();
            final int nTriangles = this.getNTriangles();

            // allocate the array sized according to the vertex valence
            adjacentVerticesIndexedArray = new int[nVertices][];
            // The slot counts assume that the first 12 vertices have five neighbours and all the
            // others have six. Repeated tessellate() calls preserve this, starting from a
            // 12-vertex mesh with that valence. With fewer than 12 vertices this loop fails. A
            // vertex with more neighbours than its slots makes addIndex throw
            // ArrayIndexOutOfBoundsException. The constructor computes normals, so this applies to
            // every instance, including those read from VRML.
            for (int i = 0; i < 12; i++) {
                // the first 12 vertices are the icosahedral ones
                // which have a valence of 5
                adjacentVerticesIndexedArray[i] = new int[5];
                for (int j = 0; j < 5; j++) {
                    // fill with -1 to signal unused elements
                    adjacentVerticesIndexedArray[i][j] = -1;
                }
            }
            for (int i = 12; i < nVertices; i++) {
                // all other vertices have a valance of 6
                adjacentVerticesIndexedArray[i] = new int[6];
                for (int j = 0; j < 6; j++) {
                    // fill with -1 to signal unused elements
                    adjacentVerticesIndexedArray[i][j] = -1;
                }
            }

            for (int i = 0; i < nVertices; i++) {
                // work out for vertex i the indices of its adjacent vertices and the triangles
                // that have a corner at i
                final int[] triangles = new int[adjacentVerticesIndexedArray[i].length];

                // arbitrarily, add to the array associating each vertex with its adjacent vertices
                // every index of each vertex that is in the same triangle with i
                int p = 0;   // pointer to unused element in triangles array
                // On a closed mesh, a vertex with k neighbours lies in exactly k triangles, so the
                // scan stops once k have been found. The other two corners are added in the
                // triangle's own cyclic order. As a result, entries 0 and 1 are the two corners
                // that follow i in the first triangle found, and this fixes the direction of the
                // ring.
                for (int j = 0; j < nTriangles; j++) {
                    final int i1 = getCoordinateIndex(j * 3 + 0);
                    final int i2 = getCoordinateIndex(j * 3 + 1);
                    final int i3 = getCoordinateIndex(j * 3 + 2);
                    if (i == i1) {
                        addIndex(adjacentVerticesIndexedArray[i], i2);
                        addIndex(adjacentVerticesIndexedArray[i], i3);
                        triangles[p++] = j;
                    } else if (i == i2) {
                        addIndex(adjacentVerticesIndexedArray[i], i3);
                        addIndex(adjacentVerticesIndexedArray[i], i1);
                        triangles[p++] = j;
                    } else if (i == i3) {
                        addIndex(adjacentVerticesIndexedArray[i], i1);
                        addIndex(adjacentVerticesIndexedArray[i], i2);
                        triangles[p++] = j;
                    }
                    if (p == triangles.length) {
                        // we have found all the triangles we need
                        break;
                    }
                }

                // now we have an unsorted list of the adjacent vertex indices
                // we have to order them so that consecutive entries share a triangle
                // we start with the first two elements which must be in the array
                // and, for each entry, look through the triangles for the next index
                int[] adjIndices = new int[adjacentVerticesIndexedArray[i].length];
                adjIndices[0] = adjacentVerticesIndexedArray[i][0];
                adjIndices[1] = adjacentVerticesIndexedArray[i][1];
                p = 2;
                // Slot j+1 gets the third corner of the triangle that holds i and adjIndices[j]
                // but not adjIndices[j-1]; the continue skips the triangle just crossed. Example
                // with valence 5 and ring a,b,c,d,e: from a,b, triangle (i,b,c) gives c, then
                // (i,c,d) gives d, then (i,d,e) gives e. The triangle (i,e,a) that closes the ring
                // is never needed. Consecutive entries follow the triangles' winding.
                for (int j = 1; j < adjacentVerticesIndexedArray[i].length - 1; j++) {
                    // do a simple iteration over the triangles to look forward for the next index
                    for (int triangleIndex : triangles) {
                        int ai = getCoordinateIndex(triangleIndex * 3 + 0);
                        int bi = getCoordinateIndex(triangleIndex * 3 + 1);
                        int ci = getCoordinateIndex(triangleIndex * 3 + 2);
                        if (i == ai) {
                            if ((bi == adjIndices[j - 1] && ci == adjIndices[j]) ||
                                (bi == adjIndices[j] && ci == adjIndices[j - 1])) {
                                continue;
                            } else if (bi == adjIndices[j]) {
                                adjIndices[j + 1] = ci;
                            } else if (ci == adjIndices[j]) {
                                adjIndices[j + 1] = bi;
                            }
                        } else if (i == bi) {
                            if ((ci == adjIndices[j - 1] && ai == adjIndices[j]) ||
                                (ci == adjIndices[j] && ai == adjIndices[j - 1])) {
                                continue;
                            } else if (ci == adjIndices[j]) {
                                adjIndices[j + 1] = ai;
                            } else if (ai == adjIndices[j]) {
                                adjIndices[j + 1] = ci;
                            }
                        } else if (i == ci) {
                            if ((ai == adjIndices[j - 1] && bi == adjIndices[j]) ||
                                (ai == adjIndices[j] && bi == adjIndices[j - 1])) {
                                continue;
                            } else if (ai == adjIndices[j]) {
                                adjIndices[j + 1] = bi;
                            } else if (bi == adjIndices[j]) {
                                adjIndices[j + 1] = ai;
                            }
                        }
                    } // next triangle
                } // next triangle vertex
                // The ordered ring replaces the unordered list. It depends only on the triangle
                // indices, so moving vertices with setCoordinates leaves it valid.
                adjacentVerticesIndexedArray[i] = adjIndices;
            } // next vertex
        }

        return this.adjacentVerticesIndexedArray;
    }

    /**
     * Simple method to add a value to an array. The value is only added
     * if it is not already in the array.
     * The first element in the array that is -1 is set to the given value.
     *
     * @param array the array to add to.
     * @param value the value to add.
     */
    private void addIndex(final int[] array, final int value) {
        int i = 0, len = array.length;
        // Slots hold -1 until used, and vertex indices are never negative, so the first -1 ends
        // the scan. If every slot is taken and the value is new, i reaches len and the assignment
        // below throws ArrayIndexOutOfBoundsException.
        while (i < len && array[i] != -1) {
            if (array[i] != value) {
                i++;
            } else {
                // it is already in there
                return;
            }
        }
        array[i] = value;
    }

    /**
     * Recalculate the normal vectors for this tessellated sphere.
     * The normal vector at a vertex is calculated from the normal vectors to
     * the planes that intersect that vertex.
     *
     * @return the array of Vector3fs with the new normal vectors.
     */
    public Vector3f[] recalculateNormals() {
        final int nVertices = this.getVertexCount();
        final Vector3f[] vectors = new Vector3f[nVertices];

        // The rings are fetched before the parallel section, so their lazy initialisation runs on
        // this thread only.
        final int[][] adjacentVerticesArray = this.getAdjacentVerticesIndexedArray();

        // Each task writes only its own vectors[i].
        IntStream.range(0, nVertices).parallel().forEach(i -> {

            final Point3f v0 = new Point3f();
            final Point3f v1 = new Point3f();
            final Point3f v2 = new Point3f();
            getCoordinate(i, v0);
            final int[] adjacents = adjacentVerticesArray[i];
            vectors[i] = new Vector3f();
            // Each consecutive ring pair (j, j+1) is used, with the last entry wrapping back to 0.
            // The cross product (v2 - v0) x (v0 - v1) equals (v1 - v0) x (v2 - v0), the normal of
            // the triangle v0, v1, v2 in ring order, and its length is twice the triangle's area.
            // Example: v0 = (0,0,0), v1 = (1,0,0), v2 = (0,1,0) give (0,0,1). Larger faces
            // therefore weigh more in the sum, and the sign follows the ring direction.
            for (int j = 0; j < adjacents.length; j++) {
                int k = j;
                int l = j + 1;
                if (l == adjacents.length) {
                    l = 0;
                }
                getCoordinate(adjacents[k], v1);
                getCoordinate(adjacents[l], v2);

                // calculate normal to the plane defined by the three vertices
                Vector3f p1 = new Vector3f(v2.x - v0.x, v2.y - v0.y, v2.z - v0.z);
                Vector3f p2 = new Vector3f(v0.x - v1.x, v0.y - v1.y, v0.z - v1.z);
                Vector3f n = new Vector3f();
                n.cross(p1, p2);
                // add it to the normal at the central vertex
                vectors[i].add(n);
            }
            // finally, normalize
            vectors[i].normalize();
        });

        this.setNormals(vectors);

        return vectors;
    }

    /**
     * Calculate the aligned radii of curvature at each vertex.
     *
     * @return array of aligned radii; one entry per vertex.
     */
    public float[] getRadiiOfCurvature() {
        final int nVertices = this.getVertexCount();
        final float[] radii = new float[nVertices];

        final int[][] adjacentVerticesArray = this.getAdjacentVerticesIndexedArray();

        // Each task writes only radii[i]. The rings are fetched first so their lazy initialisation
        // is not run concurrently.
        IntStream.range(0, nVertices).parallel().forEach(i -> {
            final Point3f point = new Point3f();
            getCoordinate(i, point);
            final Vector3f normal = new Vector3f();
            getNormal(i, normal);
            final int[] adjacents = adjacentVerticesArray[i];
            // This uses the stored normals, so they must have been recalculated since the
            // coordinates last changed.
            radii[i] = getRadiusOfCurvature(point,
                                            adjacents,
                                            sN(normal,
                                               this.s(point,
                                                      adjacents))); // take normal component

        });

        return radii;
    }

    /**
     * Get the offset vector from the given point to the centroid of all the given
     * adjacent triangle vertices.
     *
     * @param v the given vertex coordinates.
     * @param adjacents an array of indices to the vertex index coordinates.
     * @return an offset vector from the given point to the centroid of the given triangle
     * vertices.
     */
    public Vector3f s(final Point3f v, final int[] adjacents) {
        final Point3f centroid = new Point3f(0.0f, 0.0f, 0.0f);
        final Point3f adjacent = new Point3f();
        // adjacents must be non-empty. With none, the scale factor below is infinite and the
        // centroid becomes NaN.
        for (int i = 0; i < adjacents.length; i++) {
            this.getCoordinate(adjacents[i], adjacent);
            centroid.add(adjacent);
        }
        centroid.scale(1.0f / adjacents.length);
        Vector3f offset = new Vector3f(centroid);
        offset.sub(v);

        return offset;
    }

    /**
     * Get the normal component of the given vector (i.e. the projection of the vector onto
     * the normal).
     * @param normal the normal vector (which must be normalised).
     * @param v the vector to get the normal component of.
     * @return the normal component of the given vector.
     */
    public static Vector3f sN(final Vector3f normal, final Vector3f v) {
        // The result is (v . n) n, so normal must be unit length; otherwise the result is scaled
        // by |n|^2. Example: v = (1,2,3) and n = (0,0,1) give (0,0,3).
        Vector3f c = new Vector3f(normal);
        c.scale(v.dot(normal));
        return c;
    }

    /**
     * Get the tangential component of the given vector (i.e. the projection of the vector onto the plane
     * perpendicular to the normal).
     * This the vector's difference with the normal component.
     * @param v the vector to get the tangential component of.
     * @param normalComponent the normal component of the given vector.
     * @return the tangential component of the given vector.
     */
    public static Vector3f sT(final Vector3f v, final Vector3f normalComponent) {
        // Continuing the sN example, (1,2,3) minus (0,0,3) leaves (1,2,0). The result is
        // tangential only if normalComponent came from sN with the same v.
        Vector3f c = new Vector3f(v);
        c.sub(normalComponent);
        return c;
    }

    /**
     * Get the aligned radius of curvature at a given point, using the normal component
     * of the offset vector from the point to the centroid of its adjacent vertices.
     *
     * @param point the vertex to get the radius of curvature for.
     * @param adjacents an array of indices to the vertex index coordinates.
     * @param normalComponent the normal component of the offset vector at the given vertex.
     * @return the aligned radius of curvature at the given point.
     */
    private float getRadiusOfCurvature(final Point3f point, final int[] adjacents,
                                       final Vector3f normalComponent) {

        final float lMean = this.getLMean(point, adjacents);

        // On a sphere of radius R, neighbours at distance L sit about L^2/(2R) below the tangent
        // plane, so R is estimated as L^2 / (2 |sN|). Example: L = 0.1 and |sN| = 0.005 give 0.01
        // / 2 / 0.005 = 1. The length drops the sign, so convex and concave vertices give the same
        // positive value. A zero normal component with L > 0 gives infinity.
        return (lMean * lMean / 2.0f / normalComponent.length());
    }

    /**
     * Get the mean length of the edges for this tessellated sphere.
     * This is calculated from the mean of the mean lengths at the vertices.
     * The mean length at each vertex is calculate using
     * {@link #getLMean(Point3f, int[])}.
     *
     * @return the mean length of edges of this tessellated sphere.
     */
    public float getLMean() {
        final int n = this.getVertexCount();
        double total = 0.0;

        final int[][] adjacentVerticesArray = this.getAdjacentVerticesIndexedArray();

        Point3f vertex = new Point3f();
        // This is a mean of per-vertex means, not a mean over edges. Each edge is counted at both
        // ends, and at a five-neighbour vertex each edge weighs 1/5 rather than 1/6.
        for (int i = 0; i < n; i++) {
            this.getCoordinate(i, vertex);
            total += this.getLMean(vertex, adjacentVerticesArray[i]);
        }

        return (float)(total / n);
    }

    /**
     * Get the mean square length of the edges for this tessellated sphere.
     * This is calculated from the mean of the mean square lengths at the vertices.
     * The mean square length at each vertex is calculate using
     * {@link #getLSqMean(Point3f, int[])}.
     *
     * @return the mean square length of edges of this tessellated sphere.
     */
    public float getLSqMean() {
        final int n = this.getVertexCount();
        double total = 0.0;

        final int[][] adjacentVerticesArray = this.getAdjacentVerticesIndexedArray();

        Point3f vertex = new Point3f();
        for (int i = 0; i < n; i++) {
            this.getCoordinate(i, vertex);
            total += this.getLSqMean(vertex, adjacentVerticesArray[i]);
        }

        return (float)(total / n);
    }

    /**
     * The mean edge length at the point. This is the mean length of
     * the edges that are adjacent to the vertex.
     *
     * @param v the vertex to get the mean length for.
     * @param adjacents an array of indices to the vertex index coordinates.
     * @return the mean edge length at the given vertex.
     */
    public float getLMean(final Point3f v, final int[] adjacents) {
        float total = 0.0f;
        final Point3f adjacent = new Point3f();
        for (int i = 0; i < adjacents.length; i++) {
            this.getCoordinate(adjacents[i], adjacent);
            total += v.distance(adjacent);
        }

        // adjacents must be non-empty; an empty array gives 0/0, which is NaN.
        return total / adjacents.length;
    }

    /**
     * The mean-square edge length at the point. This is the mean of the squared lengths of
     * the edges that are adjacent to the vertex.
     *
     * @param v the vertex to get the mean square length for.
     * @param adjacents an array of indices to the vertex index coordinates
     * @return the mean square edge length at the given vertex.
     */
    public float getLSqMean(final Point3f v, final int[] adjacents) {
        float total = 0.0f;
        final Point3f adjacent = new Point3f();
        for (int i = 0; i < adjacents.length; i++) {
            this.getCoordinate(adjacents[i], adjacent);
            total += v.distanceSquared(adjacent);
        }

        return total / adjacents.length;
    }

    /**
     * Get the number of triangles for this tessellated sphere.
     *
     * @return the number of triangles for this tessellated sphere.
     */
    public final int getNTriangles() {
        // This assumes the index array holds whole triangles of three indices each; any remainder
        // is dropped by integer division.
        return this.getIndexCount() / 3;
    }

    /**
     * Get ROIs generated from a slice through this tessellated sphere at a given z-value.
     * The ROI may comprise more than one component (separate blob).
     *
     * @param z the z value for the slice.
     * @param minLength the minimum length of any line segment required for inclusion in the ROI.
     * @return a List of ROIs for this spherical shape at the given z value.
     */
    public List<ROI> getROIs(final float z, final float minLength) {
        Point3f v0 = new Point3f();
        Point3f v1 = new Point3f();
        Point3f v2 = new Point3f();

        // get a List containing Line2Ds for all the intersecting lines
        // the x- and y-coordinates of the intersection points are used directly
        final List<Line2D> lines = new ArrayList<Line2D>();
        final int n = this.getNTriangles();
        for (int i = 0; i < n; i++) {
            // get the coordinates of the triangle
            Point2f p1, p2;
            final int i0 = this.getCoordinateIndex(i * 3 + 0);
            final int i1 = this.getCoordinateIndex(i * 3 + 1);
            final int i2 = this.getCoordinateIndex(i * 3 + 2);
            this.getCoordinate(i0, v0);
            this.getCoordinate(i1, v1);
            this.getCoordinate(i2, v2);

            p1 = p2 = null;
            // Each edge is tested with inclusive bounds, and the crossing is found by linear
            // interpolation along the edge. Example: v0 = (0,0,0), v1 = (2,4,4) and z = 1 give a
            // fraction of 0.25 and the point (0.5, 1).
            if ((z >= v0.z && z <= v1.z) ||
                (z >= v1.z && z <= v0.z)) {
                // this plane intersects the v0-v1 line
                p1 = new Point2f();
                if (v0.z != v1.z) {
                    p1.x = v0.x + (z - v0.z) * (v1.x - v0.x) / (v1.z - v0.z);
                    p1.y = v0.y + (z - v0.z) * (v1.y - v0.y) / (v1.z - v0.z);
                } else {
                    // we have a line in the plane
                    p1.x = v0.x;
                    p1.y = v0.y;
                }
            }
            // If the v0-v1 edge already gave p1, this crossing becomes p2.
            if ((z >= v0.z && z <= v2.z) ||
                (z >= v2.z && z <= v0.z)) {
                // this slice intersects the v0-v2 line
                if (p1 == null) {
                    p1 = new Point2f();
                    if (v0.z != v2.z) {
                        p1.x = v0.x + (z - v0.z) * (v2.x - v0.x) / (v2.z - v0.z);
                        p1.y = v0.y + (z - v0.z) * (v2.y - v0.y) / (v2.z - v0.z);
                    } else {
                        // we're in the plane
                        p1.x = v2.x;
                        p1.y = v2.y;
                    }
                } else {
                    p2 = new Point2f();
                    if (v0.z != v2.z) {
                        p2.x = v0.x + (z - v0.z) * (v2.x - v0.x) / (v2.z - v0.z);
                        p2.y = v0.y + (z - v0.z) * (v2.y - v0.y) / (v2.z - v0.z);
                    } else {
                        p2.x = v2.x;
                        p2.y = v2.y;
                    }
                }
            }
            // This always writes p2, replacing any point from the v0-v2 test. A triangle that
            // touches the plane only at one corner gets that corner from two edges, so it produces
            // a zero-length line.
            if ((z >= v1.z && z <= v2.z) ||
                (z >= v2.z && z <= v1.z)) {
                // this slice intersects the v1-v2 line (or coincides if p1 != null)
                p2 = new Point2f();
                if (v1.z != v2.z) {
                    p2.x = v1.x + (z - v1.z) * (v2.x - v1.x) / (v2.z - v1.z);
                    p2.y = v1.y + (z - v1.z) * (v2.y - v1.y) / (v2.z - v1.z);
                } else {
                    // we're in the plane
                    p2.x = v1.x;
                    p2.y = v1.y;
                }
            }

            if (p1 != null && p2 != null) {
                // add a new line to the List
                lines.add(new Line2D.Float(p1.x, p1.y, p2.x, p2.y));
            }
        } // next triangle

        // loop through the List of lines and link them into separate closed shapes
        final List<ROI> rois = new ArrayList<ROI>(1);   // will usually only be one ROI
        // Each chain starts from the first remaining line. Every line used is removed, so each
        // line joins exactly one chain and the loop ends.
        while (!lines.isEmpty()) {
            final Line2D l = lines.get(0);
            lines.remove(0);

            final List<Point2D> vertices = new ArrayList<Point2D>(20);
            vertices.add(new Point2D.Double(l.getX1(), l.getY1()));
            vertices.add(new Point2D.Double(l.getX2(), l.getY2()));
            // p1 stays fixed as the chain's start. The chain is closed when its end p2 comes back
            // within 0.0001 of p1 in each component.
            Point2f p1 = new Point2f((float)l.getX1(), (float)l.getY1());
            Point2f p2 = new Point2f((float)l.getX2(), (float)l.getY2());

            // see if we can find another line that continues from p2
            // repeat until no line continues from p2
            while (!p2.epsilonEquals(p1, 0.0001f)) {
                // we'll search through the entire list again looking for a continuation
                boolean found = false;
                int j = 0;
                while (!found && j < lines.size()) {
                    final Line2D l2 = lines.get(j);
                    final Point2f start = new Point2f((float)l2.getX1(), (float)l2.getY1());
                    final Point2f end = new Point2f((float)l2.getX2(), (float)l2.getY2());
                    // see if either end of the line is close to the end of the poly
                    if (start.epsilonEquals(p2, 0.0001f)) {
                        // we have a continuation
                        p2 = end;
                        vertices.add(new Point2D.Double(p2.x, p2.y));
                        lines.remove(j);
                        found = true;
                    } else if (end.epsilonEquals(p2, 0.0001f)) {
                        // we have a continuation, which must be reversed to add it to the poly
                        p2 = start;
                        vertices.add(new Point2D.Double(p2.x, p2.y));
                        lines.remove(j);
                        found = true;
                    } else {
                        j++;
                    }
                } // search the lines for a continuation

                // An open chain is kept as well, and it still becomes an ROI if at least three
                // vertices survive thinning.
                if (!found) {
                    // we can't continue
                    break;
                }
            } // next vertex

            // go through the list of vertices and remove any that
            // are too close together
            Iterator iter = vertices.iterator();
            // lastVertex starts at the final vertex, so the first vertex is tested across the
            // wrap-around edge. For a closed chain the last vertex repeats the first within
            // 0.0001, so the first vertex is dropped whenever minLength exceeds that gap. Removed
            // vertices do not update lastVertex, so spacing is measured from the last kept vertex.
            Point2D lastVertex = vertices.get(vertices.size() - 1);
            Point2D vertex = null;
            while (iter.hasNext()) {
                vertex = (Point2D)iter.next();
                if (vertex.distance(lastVertex) < minLength) {
                    // remove the vertex
                    iter.remove();
                } else {
                    lastVertex = vertex;
                }
            }

            // Fewer than three vertices cannot enclose an area, so such pieces are dropped,
            // including zero-length ones.
            if (vertices.size() >= 3) {
                // create an ROI and add it to the List
                final ROI roi = new IrregularROI(vertices, ROIState.NORMAL);
                rois.add(roi);
            }
        }

        return rois;
    }

    /**
     * Get a tessellated sphere from a VRML file.
     *
     * @param vrmlURL the VRML file to get the tessellation data from.
     * @return a tessellated sphere.
     * @throws IOException if the VRML mesh is not valid.
     */
    public static TessellatedSphere getFromVRML(String vrmlURL)
    throws IOException {
        // The argument is opened as a local file path.
        try (FileInputStream fis = new FileInputStream(vrmlURL)) {
            return getFromVRML(fis);
        }
    }

    /**
     * Get a tessellated sphere from a VRML file.
     *
     * @param inputStream the input stream reading the VRML data.
     * @return a tessellated sphere.
     * @throws IOException if the VRML mesh is not valid.
     */
    public static TessellatedSphere getFromVRML(final InputStream inputStream)
    throws IOException {
        // Closing the reader also closes the given stream. Text is decoded with the platform
        // default charset.
        try (Reader reader = new InputStreamReader(inputStream)) {
            Point3f[] vertices = null;
            int[] triangleIndices = null;
            StreamTokenizer streamTok = new StreamTokenizer(reader);
            // With parseNumbers, '-' followed by digits reads as a negative number, and an
            // exponent part comes back as a separate word.
            streamTok.parseNumbers();
            streamTok.commentChar('#');
            if (streamTok.nextToken() == StreamTokenizer.TT_WORD) {
                // we've got the first keyword
                if (streamTok.sval.equalsIgnoreCase("Shape")) {
                    // good, next we expect a curly brace '{'
                    if (streamTok.nextToken() == 123) {
                        if (streamTok.nextToken() == StreamTokenizer.TT_WORD) {
                            // we've got the geometry
                            if (streamTok.sval.equalsIgnoreCase("geometry")) {
                                // Next comes the IndexedFaceSet
                                if (streamTok.nextToken() == StreamTokenizer.TT_WORD) {
                                    if (streamTok.sval.equalsIgnoreCase("IndexedFaceSet")) {
                                        // now we have another curly brace '{'
                                        if (streamTok.nextToken() == 123) {
                                            // now we have either the "coord", "normal", "Color", or "coordIndex" keywords
                                            // other keywords are skipped
                                            while (vertices == null || triangleIndices == null) {
                                                // Only coord, normal, Color and coordIndex are
                                                // recognised. Any other bare word is consumed and
                                                // ignored, but a non-word token here, such as the
                                                // value of an unrecognised field, throws. Reading
                                                // stops once both coord and coordIndex have been
                                                // read, and the rest of the input is not read.
                                                if (streamTok.nextToken() == StreamTokenizer.TT_WORD) {
                                                    if (streamTok.sval.equalsIgnoreCase("coord")) {
                                                        if (streamTok.nextToken() == StreamTokenizer.TT_WORD) {
                                                            if (streamTok.sval.equalsIgnoreCase("Coordinate")) {
                                                                // next we have a '{'
                                                                if (streamTok.nextToken() == 123) {
                                                                    // next we have point keyword
                                                                    if (streamTok.nextToken() == StreamTokenizer.TT_WORD) {
                                                                        if (streamTok.sval.equalsIgnoreCase("point")) {
                                                                            // next we have a '['
                                                                            if (streamTok.nextToken() == 91) {
                                                                                // next we have the data, terminated
                                                                                // by a ']'
                                                                                vertices = readPoints(streamTok);
                                                                            } else {
                                                                                throw new IOException("expected '[', got " + streamTok.toString());
                                                                            }

                                                                        } else {
                                                                            throw new IOException("expected point keyword, got " + streamTok.sval);
                                                                        }
                                                                    } else {
                                                                        throw new IOException("expected point keyword, got " + streamTok.sval);
                                                                    }
                                                                } else {
                                                                    throw new IOException("expected '{', got " + streamTok.toString());
                                                                }
                                                            } else {
                                                                throw new IOException("expected Coordinate keyword, got " + streamTok.sval);
                                                            }
                                                        } else {
                                                            throw new IOException("expected Coordinate keyword, got " + streamTok.sval);
                                                        }
                                                    } else if (streamTok.sval.equalsIgnoreCase("normal")) {
                                                        if (streamTok.nextToken() == StreamTokenizer.TT_WORD) {
                                                            if (streamTok.sval.equalsIgnoreCase("Normal")) {
                                                                // next we have a '{'
                                                                if (streamTok.nextToken() == 123) {
                                                                    // next we have a vector keyword
                                                                    if (streamTok.nextToken() == StreamTokenizer.TT_WORD) {
                                                                        if (streamTok.sval.equalsIgnoreCase("vector")) {
                                                                            // next we have a '['
                                                                            if (streamTok.nextToken() == 91) {
                                                                                // next we have the data, terminated
                                                                                // by a ']'; the normals are not used
                                                                                readPoints(streamTok);
                                                                            } else {
                                                                                throw new IOException("expected '[', got " + streamTok.toString());
                                                                            }

                                                                        } else
                                                                            throw new IOException("expected vector keyword, got " + streamTok.sval);
                                                                    } else
                                                                        throw new IOException("expected vector keyword, got " + streamTok.sval);
                                                                } else
                                                                    throw new IOException("expected '{', got " + streamTok.toString());
                                                            } else
                                                                throw new IOException("expected Normal keyword, got " + streamTok.sval);
                                                        } else
                                                            throw new IOException("expected Normal keyword, got " + streamTok.sval);
                                                    } else if (streamTok.sval.equalsIgnoreCase("Color")) {
                                                        // Matching ignores case, so "Color" and "color" each
                                                        // satisfy all three of the Color, Color and color
                                                        // keyword tests.
                                                        if (streamTok.nextToken() == StreamTokenizer.TT_WORD) {
                                                            if (streamTok.sval.equalsIgnoreCase("Color")) {
                                                                // next we have a '{'
                                                                if (streamTok.nextToken() == 123) {
                                                                    // next we have a color keyword
                                                                    if (streamTok.nextToken() == StreamTokenizer.TT_WORD) {
                                                                        if (streamTok.sval.equalsIgnoreCase("color")) {
                                                                            // next we have a '['
                                                                            if (streamTok.nextToken() == 91) {
                                                                                // next we have the data, terminated
                                                                                // by a ']'; the colours are not used
                                                                                readPoints(streamTok);
                                                                            } else {
                                                                                throw new IOException("expected '[', got " + streamTok.toString());
                                                                            }

                                                                        } else {
                                                                            throw new IOException("expected color keyword, got " + streamTok.sval);
                                                                        }
                                                                    } else {
                                                                        throw new IOException("expected color keyword, got " + streamTok.sval);
                                                                    }
                                                                } else {
                                                                    throw new IOException("expected '{', got " + streamTok.toString());
                                                                }
                                                            } else {
                                                                throw new IOException("expected Color keyword, got " + streamTok.sval);
                                                            }
                                                        } else {
                                                            throw new IOException("expected Color keyword, got " + streamTok.sval);
                                                        }
                                                    } else if (streamTok.sval.equalsIgnoreCase("coordIndex")) {
                                                        // readIndices also consumes the '}' that follows the
                                                        // closing ']'.
                                                        triangleIndices = readIndices(streamTok);
                                                    }
                                                } else {
                                                    throw new IOException("expected keyword, got " + streamTok.toString());
                                                }
                                            } // while we have not seen vertices or triangle vertex indices
                                        } else {
                                            throw new IOException("expected '{', got " + streamTok.toString());
                                        }
                                    } else {
                                        throw new IOException("expected IndexedFaceSet keyword, got " + streamTok.sval);
                                    }
                                } else {
                                    throw new IOException("expected IndexedFaceSet keyword, got " + streamTok.sval);
                                }
                            } else {
                                throw new IOException("expected geometry keyword, got " + streamTok.sval);
                            }
                        } else {
                            throw new IOException("expected geometry keyword, got " + streamTok.sval);
                        }
                    } else {
                        throw new IOException("expected '{', got " + streamTok.toString());
                    }
                } else {
                    throw new IOException("expected Shape keyword, got " + streamTok.sval);
                }
            } else {
                throw new IOException("expected Shape keyword, got " + streamTok.sval);
            }

            return new TessellatedSphere(vertices, triangleIndices);

        }
    }

    /**
     * Read vertex position points or colours from the next '[ '...' ]' block in a VRML file.
     *
     * @param streamTok the StreamTokenizer the VRML file is being read by.
     * @return the Point3f read from the VRML file, one per vertex.
     */
    @SneakyThrows
    static Point3f[] readPoints(StreamTokenizer streamTok) {
        // IOExceptions thrown here and by getNumber reach the caller undeclared through
        // @SneakyThrows.
        final List<Point3f> points = new ArrayList<Point3f>(100);
        while (true) {    // exited via a break statement
            // Triples are read one at a time, and a comma after a triple is optional. Any
            // non-number token ends the list; it must be ']' and must be followed by '}', which
            // closes the enclosing node. An empty list returns a zero-length array.
            if (streamTok.nextToken() == StreamTokenizer.TT_NUMBER) {
                streamTok.pushBack();
                final float x = (float)getNumber(streamTok, "x value");
                final float y = (float)getNumber(streamTok, "y value");
                final float z = (float)getNumber(streamTok, "z value");
                if (streamTok.nextToken() != ',') {
                    streamTok.pushBack();
                }

                points.add(new Point3f(x, y, z));
            } else {
                break;     // no more points
            }
        } // while points left

        if (streamTok.ttype != ']') {
            throw new IOException("expected ']', got " + streamTok.toString());
        }
        if (streamTok.nextToken() != '}') {
            throw new IOException("expected '}', got " + streamTok.toString());
        }

        return points.toArray(new Point3f[0]);
    }

    /**
     * Read triangle vertex indices from the next '[ '...' ]' block in a VRML file.
     * Each triangle is given by three indices followed by a terminating number.
     *
     * @param streamTok the StreamTokenizer the VRML file is being read by.
     * @return the triangle vertex indices, three per triangle.
     */
    @SneakyThrows
    private static int[] readIndices(StreamTokenizer streamTok) {
        if (streamTok.nextToken() != '[') {
            throw new IOException("expected '[', got " + streamTok.toString());
        }
        final List<Point3i> points = new ArrayList<Point3i>(100);
        while (true) {    // exited via a break statement
            // Each face is read as four numbers: three vertex indices and a terminator whose value
            // is not checked, so only triangular faces are read. Values are truncated to int.
            if (streamTok.nextToken() == StreamTokenizer.TT_NUMBER) {
                final int xIndex = (int)streamTok.nval; // get the index
                if (streamTok.nextToken() != StreamTokenizer.TT_NUMBER) {
                    throw new IOException("expected index, got " + streamTok.toString());
                }
                final int yIndex = (int)streamTok.nval; // get the index
                if (streamTok.nextToken() != StreamTokenizer.TT_NUMBER) {
                    throw new IOException("expected 'z-value', got " + streamTok.toString());
                }
                final int zIndex = (int)streamTok.nval; // get the index
                if (streamTok.nextToken() != StreamTokenizer.TT_NUMBER) {
                    throw new IOException("expected '-1', got " + streamTok.toString());
                }
                points.add(new Point3i(xIndex, yIndex, zIndex));
            } else {
                break;     // no more points
            }
        } // while points left

        // The token that ended the loop is pushed back and read again for the ']' check.
        streamTok.pushBack();

        if (streamTok.nextToken() != ']') {
            throw new IOException("expected ']', got " + streamTok.toString());
        }
        if (streamTok.nextToken() != '}') {
            throw new IOException("expected '}', got " + streamTok.toString());
        }
        int nPoints = points.size();
        // An empty index list is rejected, so a returned array always holds at least one triangle.
        if (nPoints > 0) {
            int[] indices = new int[nPoints * 3];
            for (int i = 0; i < nPoints; i++) {
                Point3i p3i = points.get(i);
                indices[3 * i] = p3i.x;
                indices[3 * i + 1] = p3i.y;
                indices[3 * i + 2] = p3i.z;
            }
            return indices;
        } else {
            throw new IOException("contains no geometry");
        }
    }

    /**
     * Simple method to read a number from a StreamTokenizer, with exception handling.
     *
     * @param streamTok the StreamTokenizer to read from.
     * @param what      what the number is for (for the error message).
     * @return the double read from the StreamTokenizer.
     * @exception IOException if there is an error reading the number.
     */
    static double getNumber(StreamTokenizer streamTok, String what)
    throws IOException {
        double result = 0.0;
        // Double.toString(Double.POSITIVE_INFINITY) is "Infinity", matched here ignoring case.
        if (streamTok.nextToken() == StreamTokenizer.TT_WORD) {
            // see if we have 'infinity'
            if (streamTok.sval.equalsIgnoreCase(Double.toString(Double.POSITIVE_INFINITY)))
                result = Double.POSITIVE_INFINITY;
            else {
                throw new IOException("expected numerical value when reading " + what + "; got \"" + streamTok.toString() + "\"" + " at line " + streamTok.lineno());
            }
        } else if (streamTok.ttype == '-') {
            // see if we have '-infinity'
            if (streamTok.nextToken() == StreamTokenizer.TT_WORD) {
                // A lone '-' token means no digits followed the sign, so only "-Infinity" is
                // accepted on this path.
                if (streamTok.sval != null && streamTok.sval.equalsIgnoreCase(Double.toString(Double.POSITIVE_INFINITY)))
                    result = Double.NEGATIVE_INFINITY;
                else {
                    throw new IOException("expected numerical value when reading " + what + "; got \"-" + streamTok.toString() + "\"" + " at line " + streamTok.lineno());
                }
            } else {
                throw new IOException("expected numerical value when reading " + what + "; got \"-" + streamTok.toString() + "\"" + " at line " + streamTok.lineno());
            }
        } else if (streamTok.ttype == StreamTokenizer.TT_NUMBER) {
            result = streamTok.nval;

            // may have a big number that has been split into 2 parts
            String total = Double.toString(result);
            // With parseNumbers, a number stops at a letter, so 1.5e10 arrives as 1.5 followed by
            // the word e10. Double.toString(1.5) + "e10" re-parses to 1.5e10. A word that does not
            // complete a number is pushed back for the next read.
            if (streamTok.nextToken() == StreamTokenizer.TT_WORD) {
                total += streamTok.sval;
                try {
                    result = Double.parseDouble(total);
                } catch (NumberFormatException e) {
                    // nope; it wasn't
                    streamTok.pushBack();
                }
            } else {
                streamTok.pushBack();
            }
        } else {
            throw new IOException("expected numerical value when reading " + what + "; got \"" + streamTok.toString() + "\"" + " at line " + streamTok.lineno());
        }

        return result;
    }
}
