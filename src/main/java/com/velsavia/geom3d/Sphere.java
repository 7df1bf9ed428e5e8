package com.velsavia.geom3d;

import java.awt.Color;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A polygon mesh to represent a sphere.
 * <p>
 * The mesh consists of 648 quadrilaterals.
 * <p>
 * The basic mesh is with the sphere centre at the origin. 
 * The sphere may be scaled and translated by specifying the radius and centre.
 * <p>
 * 
 */
public class Sphere extends IndexedQuadrilateralArray {
	
	/**
	 * The number of longitude lines.
	 */
	private static final int N_LONGITUDES = 36;
	
	/**
	 * The number of latitude lines.
	 */
	private static final int N_LATITUDES = 18;
	
	/**
	 * The vertex indices.
	 */
	private static final int[] VERTEX_INDICES = new int[4 * N_LONGITUDES * N_LATITUDES];
	
	/**
	 * The unit vertex coordinates.
	 */
	private static final Point3f[] UNIT_VERTEX_COORDS = new Point3f[4 * N_LONGITUDES * N_LATITUDES];
	
	/**
	 * The normal vectors.
	 */
	private static final Vector3f[] NORMALS = new Vector3f[4 * N_LONGITUDES * N_LATITUDES];
	
	static {		
		final float d_lon = (float)(2.0 * Math.PI / (double)N_LONGITUDES);
		final float d_lat = (float)(Math.PI / (double)N_LATITUDES);
		float lon = 0F;
		int vertex_index = 0; // running counter to store vertex index
		for (int lon_index = 0; lon_index < N_LONGITUDES; ++lon_index) {
			float lat = (float)(-Math.PI / 2.0);
			for (int lat_index = 0; lat_index < N_LATITUDES; ++lat_index) {
				// first vertex
				float x = (float)(Math.cos(lon) * Math.cos(lat));
				float y = (float)(Math.sin(lon) * Math.cos(lat));
				float z = (float)Math.sin(lat);			
				UNIT_VERTEX_COORDS[vertex_index] = new Point3f(x, y, z);
				NORMALS[vertex_index] = new Vector3f(UNIT_VERTEX_COORDS[vertex_index]);
				VERTEX_INDICES[vertex_index] = vertex_index++;
				
				// 2nd vertex
				x = (float)(Math.cos(lon + d_lon) * Math.cos(lat));
				y = (float)(Math.sin(lon + d_lon) * Math.cos(lat));
				UNIT_VERTEX_COORDS[vertex_index] = new Point3f(x, y, z);
				NORMALS[vertex_index] = new Vector3f(UNIT_VERTEX_COORDS[vertex_index]);
				VERTEX_INDICES[vertex_index] = vertex_index++;

				// 3rd vertex
				x = (float)(Math.cos(lon + d_lon) * Math.cos(lat + d_lat));
				y = (float)(Math.sin(lon + d_lon) * Math.cos(lat + d_lat));
				z = (float)Math.sin(lat + d_lat);
				UNIT_VERTEX_COORDS[vertex_index] = new Point3f(x, y, z);
				NORMALS[vertex_index] = new Vector3f(UNIT_VERTEX_COORDS[vertex_index]);
				VERTEX_INDICES[vertex_index] = vertex_index++;

				// 4th vertex
				x = (float)(Math.cos(lon) * Math.cos(lat + d_lat));
				y = (float)(Math.sin(lon) * Math.cos(lat + d_lat));
				z = (float)Math.sin(lat + d_lat);
				UNIT_VERTEX_COORDS[vertex_index] = new Point3f(x, y, z);
				NORMALS[vertex_index] = new Vector3f(UNIT_VERTEX_COORDS[vertex_index]);
				VERTEX_INDICES[vertex_index] = vertex_index++;

				lat += d_lat;
			}
			lon += d_lon;
		}
	}
	
	/**
	 * Creates sphere object with the specified centre and radius.
	 * @param radius the radius.
	 * @param centre the centre.
	 * @param colour the rendering colour.
	 * @return the new <code>Sphere</code> object.
	 */
	public static Sphere newInstance(final float radius, 
									 final Point3f centre,
							  		 final Color colour) {
		Point3f[] newVertexCoords = new Point3f[Sphere.UNIT_VERTEX_COORDS.length];
		int i = 0;
		for (Point3f vertexCoord: Sphere.UNIT_VERTEX_COORDS) {
			newVertexCoords[i] = new Point3f(vertexCoord);
			newVertexCoords[i].scale(radius);
			newVertexCoords[i].add(centre);
			i++;
		}
		return new Sphere(newVertexCoords, colour);
	}
	
	/**
	 * Private constructor, to create an <code>IndexedQuadrilateralArray</code> object
	 * to represent a sphere.
	 * @param vertexCoords a list of <code>Point3f</code> vertex coordinates.
	 * @param colour the rendering color.
	 */
	private Sphere(final Point3f[] vertexCoords, final Color colour) {
		super(vertexCoords.length, 
			  Sphere.VERTEX_INDICES,
			  true,
			  false, 
			  1.0f);
		this.setCoordinates(vertexCoords);
		this.setFoV(vertexCoords);
		this.setNormals(Sphere.NORMALS);
		this.setColor(colour);
	}
}
