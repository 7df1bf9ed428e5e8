package com.velsavia.geom3d.obj.model;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A Wavefront material library (.mtl file), from which the diffuse colours (Kd) of named materials are read.
 * <p>
 * The library is read when a colour is first asked for.
 */
public class ObjMaterial
{
	/**
	 * The name of the library file, as given in the OBJ file (mtllib).
	 */
	private final String libraryName;

	/**
	 * The diffuse colours of the materials, by name, or null if the library has not been read.
	 */
	private Map<String, Color> colors = null;

	/**
	 * Constructs a material library.
	 *
	 * @param libraryName the name of the library file, relative to the directory of the OBJ file.
	 */
	public ObjMaterial(final String libraryName)
	{
		this.libraryName = libraryName;
	}

	/**
	 * Gets the diffuse colour of a material.
	 *
	 * @param parentDirectory the directory of the OBJ file (null for the working directory).
	 * @param colorName       the name of the material.
	 * @return the colour, or null if the library cannot be read or has no colour for the material.
	 */
	public synchronized Color getColor(final File parentDirectory, final String colorName)
	{
		if (this.colors == null)
		{
			this.colors = new HashMap<>();
			final File file = new File(parentDirectory, this.libraryName);
			try (BufferedReader reader = new BufferedReader(new FileReader(file)))
			{
				String material = null;
				String line;
				while ((line = reader.readLine()) != null)
				{
					final String[] words = line.trim().split("\\s+");
					if (words.length >= 2 && words[0].equals("newmtl"))
						material = words[1];
					else if (words.length >= 4 && words[0].equals("Kd") && material != null)
					{
						try
						{
							this.colors.put(material, new Color(clamp(Float.parseFloat(words[1])),
							                                    clamp(Float.parseFloat(words[2])),
							                                    clamp(Float.parseFloat(words[3]))));
						}
						catch (NumberFormatException e)
						{
							// a Kd line that is not three plain numbers gives no colour
						}
					}
				}
			}
			catch (IOException | NumberFormatException e)
			{
				// an unreadable library gives no colours
			}
		}
		return this.colors.get(colorName);
	}

	private static float clamp(final float v)
	{
		return v < 0.0f ? 0.0f : (v > 1.0f ? 1.0f : v);
	}
}
