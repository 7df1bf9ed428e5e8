package com.velsavia.image.template;

import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.UNC.UNCException;
import com.velsavia.multisliceimage.UNC.UNCImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Contains routines to load commonly used images.
 */
public abstract class TemplateImages
{

	/**
	 * Matched only as a suffix of class path entries. Image keys are looked up as exact,
	 * case-sensitive entry names inside the jar: the short keys at its root, and the ICBM names
	 * under the ICBM2009c folder.
	 */
	private static final String templatesJar      = "templates.jar";

	/**
	 * MSPD image filename key in templates.jar.
	 */
	public static final String  mspdKey           = "MSPD";

	/**
	 * MS probability image filename key in templates.jar.
	 */
	private static final String msProbKey         = "MSProb";

	/**
	 * MS correlation image filename key in templates.jar.
	 */
	private static final String msCorrelKey              = "MSCorrel";

	/**
	 * T1 image filename key in templates.jar.
	 */
	private static final String t1Key                = "T1";

	/**
	 * T2 image filename in templates.jar.
	 */
	private static final String t2Key                = "T2";

	/**
	 * PD image filename key in templates.jar.
	 */
	private static final String pdKey                = "PD";

	/**
	 * Grey matter image filename key in templates.jar.
	 */
	private static final String greyKey              = "grey";

	/**
	 * White matter image filename key in templates.jar.
	 */
	private static final String whiteKey             = "white";

	/**
	 * CSF image filename key in templates.jar.
	 */
	private static final String csfKey               = "csf";

	/**
	 * Lateral ventricle image filename key in templates.jar.
	 */
	private static final String lvKey                = "lv";

	/**
	 * Lesion image filename key in templates.jar.
	 */
	private static final String lesionKey            = "lesion";

	/**
	 * ICC mesh file in templates.jar in VRML format.
	 */
	private static final String iccMeshFile          = "ICCMesh.wrl";

	/**
	 * CerebrA labels filename in templates.jar.
	 */
	private static final String cerebrALabelsFile   = "ICBM2009c/CerebrA_LabelDetails.csv";

	/**
	 * The ICBM MNI ICBM152_sym_09c CerebrA atlas.
	 */
	private static final String cerebrAAtlasFile   = "ICBM2009c/mni_icbm152_CerebrA_tal_nlin_sym_09c";

	/**
	 * ICBM MNI CSF probability map.
	 */
	private static final String csfTemplateFile   = "ICBM2009c/mni_icbm152_csf_tal_nlin_asym_09c";

	/**
	 * ICBM MNI grey matter probability map.
	 */
	private static final String gmTemplateFile   = "ICBM2009c/mni_icbm152_gm_tal_nlin_asym_09c";

	/**
	 * ICBM MNI lateral ventricle probability map.
	 */
	private static final String lvTemplateFile   = "ICBM2009c/mni_icbm152_lv_tal_nlin_asym_09c";

	/**
	 * ICBM MNI PD image.
	 */
	private static final String pdTemplateFile   = "ICBM2009c/mni_icbm152_pd_tal_nlin_asym_09c";

	/**
	 * ICBM MNI MSPD image.
	 */
	private static final String mspdTemplateFile   = "ICBM2009c/mni_icbm152_mspd_tal_nlin_asym_09c";

	/**
	 * ICBM MNI lesion probability map.
	 */
	private static final String lesionTemplateFile   = "ICBM2009c/mni_icbm152_plesion_tal_nlin_asym_09c";

	/**
	 * ICBM MNI eye mask.
	 */
	private static final String eyeMaskFile   = "ICBM2009c/mni_icbm152_t1_tal_nlin_asym_09c_eye_mask";

	/**
	 * ICBM MNI face mask.
	 */
	private static final String faceMaskFile   = "ICBM2009c/mni_icbm152_t1_tal_nlin_asym_09c_face_mask";

	/**
	 * ICBM MNI T1 mask.
	 */
	private static final String t1MaskFile   = "ICBM2009c/mni_icbm152_t1_tal_nlin_asym_09c_mask";

	/**
	 * ICBM MNI T1 template image.
	 */
	private static final String t1TemplateFile   = "ICBM2009c/mni_icbm152_t1_tal_nlin_asym_09c";

	/**
	 * ICBM MNI T2 template image.
	 */
	private static final String t2TemplateFile   = "ICBM2009c/mni_icbm152_t2_tal_nlin_asym_09c";

	/**
	 * ICBM MNI white matter probability map.
	 */
	private static final String wmTemplateFile   = "ICBM2009c/mni_icbm152_wm_tal_nlin_asym_09c";

	/**
	 * Instantiation not allowed for this utility class (all methods are 'static').
	 */
	private TemplateImages()
	{
	}

	/**
	 * Loads the MSPD image.
	 *
	 * @param invert if 'true', then the order of the slices is reversed.
	 * @return the MSPD image as a WritableImage.
	 */
	public static WritableImage loadMspd(boolean invert)
		throws IOException
	{
		// Throws IOException if no templates jar on the class path holds the entry or if the image
		// cannot be parsed.
		return loadTemplate(mspdKey, invert);
	} // loadMspd()

	/**
	 * Loads the MS probability image.
	 *
	 * @param invert if 'true', then the order of the slices is reversed.
	 * @return the MS probability map as WritableImage.
	 */
	public static WritableImage loadMsProb(boolean invert)
		throws IOException
	{
		return loadTemplate(msProbKey, invert);
	} // loadMsProb()

	/**
	 * Loads the MS correlation image.
	 *
	 * @param invert if 'true', then the order of the slices is reversed.
	 * @return the MS correlation image as a WritableImage.
	 */
	public static WritableImage loadMsCorrel(boolean invert)
		throws IOException
	{
		return loadTemplate(msCorrelKey, invert);
	} // loadMsCorrel()

	/**
	 * Loads the average contrast image for a given sequence.
	 *
	 * @param sequence the sequence.
	 * @return the contrast image as a WritableImage.
	 */
	public static WritableImage loadByContrast(WeightingType sequence)
		throws IOException
	{
		// Any weighting other than T1 and T2 loads the PD image. A null sequence makes the switch
		// throw NullPointerException.
		switch(sequence)
		{
		case T1:
			return loadTemplate(t1Key, false);
		case T2:
			return loadTemplate(t2Key, false);
		default:
			return loadTemplate(pdKey, false);
		}
	} // loadByContrast().

	/**
	 * Loads the grey matter image.
	 *
	 * @return the grey matter image as WritableImage.
	 */
	public static WritableImage loadGrey()
		throws IOException
	{
		return loadTemplate(greyKey, false);
	} // loadGrey()

	/**
	 * Loads the white matter image.
	 *
	 * @return the white matter image as WritableImage.
	 */
	public static WritableImage loadWhite()
		throws IOException
	{
		return loadTemplate(whiteKey, false);
	} // loadWhite()

	/**
	 * Loads the CSF image.
	 *
	 * @return the CSF image as WritableImage.
	 */
	public static WritableImage loadCsf()
		throws IOException
	{
		return loadTemplate(csfKey, false);
	} // loadCsf()

	/**
	 * Loads the lateral ventricle image.
	 *
	 * @return the lateral ventricle image as WritableImage.
	 */
	public static WritableImage loadLv()
		throws IOException
	{
		return loadTemplate(lvKey, false);
	} // loadLv()

	/**
	 * Loads a lesion image.
	 *
	 * @return the lesion image as an WritableImage.
	 */
	public static WritableImage loadLesion()
		throws IOException
	{
		return loadTemplate(lesionKey, false);
	} // loadLesion()

	// The following routines return various images based on the ICBM 2009c models

	/**
	 * Loads the ICBM MNI MSPD image.
	 *
	 * @param invert if 'true', then the order of the slices is reversed.
	 * @return the MSPD image as a WritableImage.
	 */
	public static WritableImage loadIcbmMspd(boolean invert)
		throws IOException
	{
		return loadTemplate(mspdTemplateFile, invert);
	} // loadIcbmMspd()

	/**
	 * Loads the ICBM MNI lesion probability map.
	 *
	 * @param invert if 'true', then the order of the slices is reversed.
	 * @return the ICBM MNI lesion probability map as a WritableImage.
	 */
	public static WritableImage loadIcbmPlesion(boolean invert)
		throws IOException
	{
		// Same entry as loadIcbmLesion, but with optional slice reversal.
		return loadTemplate(lesionTemplateFile, invert);
	} // loadIcbmPlesion()

	/**
	 * Loads the average ICBM MNI contrast image for a given sequence.
	 *
	 * @param sequence the sequence.
	 * @return the contrast image as a WritableImage.
	 */
	public static WritableImage loadIcbmByContrast(WeightingType sequence)
		throws IOException
	{
		// Same mapping as loadByContrast: anything other than T1 or T2 gets the ICBM PD image.
		switch(sequence)
		{
		case T1:
			return loadTemplate(t1TemplateFile, false);
		case T2:
			return loadTemplate(t2TemplateFile, false);
		default:
			return loadTemplate(pdTemplateFile, false);
		}
	} // loadIcbmByContrast()

	/**
	 * Loads the ICBM MNI grey matter image.
	 *
	 * @return the ICBM MNI grey matter image as a WritableImage.
	 */
	public static WritableImage loadIcbmGm()
		throws IOException
	{
		return loadTemplate(gmTemplateFile, false);
	} // loadIcbmGm()

	/**
	 * Loads the ICBM MNI white matter image.
	 *
	 * @return the ICBM MNI white matter image as a WritableImage.
	 */
	public static WritableImage loadIcbmWm()
		throws IOException
	{
		return loadTemplate(wmTemplateFile, false);
	} // loadIcbmWm()

	/**
	 * Loads the ICBM MNI CSF image.
	 *
	 * @return the ICBM MNI image as a WritableImage.
	 */
	public static WritableImage loadIcbmCsf()
		throws IOException
	{
		return loadTemplate(csfTemplateFile, false);
	} // loadIcbmCsf()

	/**
	 * Loads the ICBM MNI lateral ventricle image.
	 *
	 * @return the ICBM MNI lateral ventricle image as a WritableImage.
	 */
	public static WritableImage loadIcbmLv()
		throws IOException
	{
		return loadTemplate(lvTemplateFile, false);
	} // loadIcbmLv()

	/**
	 * Loads the ICBM MNI lesion image.
	 *
	 * @return the ICBM MNI lesion image as an WritableImage.
	 */
	public static WritableImage loadIcbmLesion()
		throws IOException
	{
		// This loads the same jar entry as loadIcbmPlesion(false).
		return loadTemplate(lesionTemplateFile, false);
	} // loadIcbmLesion()

	/**
	 * Loads the ICBM MNI mask image for T1-weighted images.
	 *
	 * @return the ICBM MNI mask image as an WritableImage.
	 */
	public static WritableImage loadIcbmT1Mask()
		throws IOException
	{
		return loadTemplate(t1MaskFile, false);
	} // loadIcbmT1Mask().

	/**
	 * Loads the ICBM152_sym_09c MNI CerebrA atlas image.
	 *
	 * @return the ICBM CerebrA atlas image as an WritableImage.
	 */
	public static WritableImage loadIcbmCerebrA()
		throws IOException
	{
		return loadTemplate(cerebrAAtlasFile, false);
	} // loadIcbmCerebrA()

	/**
	 * Loads a template image from templates.jar.
	 *
	 * @param imageName the name of the image, relative to the templates.jar folder.
	 * @param invert    if 'true', then the order of the slices is reversed.
	 */
	private static WritableImage loadTemplate(String imageName,
											  boolean invert)
		throws IOException
	{
		// The templates jar is found by scanning the JVM class path, not through a class loader,
		// so it must be listed on java.class.path by a path ending in templates.jar.
		String classPath = System.getProperties().getProperty("java.class.path");
		StringTokenizer cpTokenizer = new StringTokenizer(classPath, File.pathSeparator);

		// first find jar file
		while (cpTokenizer.hasMoreTokens())
		{
			String jarFileName = cpTokenizer.nextToken();
			// The suffix test is case-insensitive because the path is lower-cased first, and any
			// name ending in templates.jar matches. The existence check skips class path entries
			// that name a file which is not there.
			if (jarFileName.toLowerCase(Locale.US).endsWith(templatesJar) &&
				new File(jarFileName).exists())
			{
				// found right jar file
				try (JarFile jarFile = new JarFile(jarFileName))
				{
					// now find entry
					ZipEntry jarEntry = jarFile.getEntry(imageName);

					// A matching jar without this entry is closed and the scan moves on to the
					// next matching jar on the class path, so the first jar that holds the entry
					// wins.
					if (jarEntry != null)
					{
						try (InputStream inputStream = jarFile.getInputStream(jarEntry))
						{
							WritableImage image = UNCImage.newInstance(inputStream);
							if (invert)
							{
								// Inverting swaps slices in place via putSlice on the image
								// returned here. The un-inverted path returns the loaded image
								// directly.
								image = ImageUtils.getWritableImage(image);
								int nSlices = image.getNSlices();
								// Only the first half is walked, so each pair is swapped once.
								// With nSlices = 5, slices 0 and 4 swap, 1 and 3 swap, and the
								// middle slice 2 stays put. With 0 or 1 slices nothing moves.
								for (int i = 0; i < nSlices / 2; i++)
								{
									// Both slices of a pair are read before either is written
									// back, so neither put overwrites a slice that still has to be
									// moved.
									Object sliceVector = image.getSlice(i);
									Object sliceVector2 = image.getSlice(nSlices - 1 - i);
									image.putSlice(sliceVector, nSlices - 1 - i);
									image.putSlice(sliceVector2, i);
								}
							}
							return image;
						}
						catch (UNCException uee)
						{
							// Image format errors are rethrown as IOException so callers only
							// handle one exception type. Only the message text is carried over,
							// not the original exception.
							throw new IOException("error opening " + imageName + " template image: " + uee.getMessage());
						}
						catch (InvalidImageException iie)
						{
							throw new IOException("error reading " + imageName + " template image: " + iie.getMessage());
						}
					}
				}   // close the jar file
			}

		}   // while

		// Reached both when no templates jar is on the class path and when no matching jar holds
		// the entry. The message does not tell these two cases apart.
		throw new IOException("could not find " + imageName + " image in jar file");

	} // loadTemplate()

	/**
	 * Loads the CerebrA labels file from the templates.jar file.
	 *
	 * @return a set of CerebrA labels.
	 * @throws IOException if the file could not be read for some reason.
	 */
	public static Set<IcbmLabel> loadCerebrALabels()
		throws IOException
	{
		String classPath = System.getProperties().getProperty("java.class.path");
		StringTokenizer cpTokenizer = new StringTokenizer(classPath, File.pathSeparator);

		// first find jar file
		while (cpTokenizer.hasMoreTokens())
		{
			String jarFileName = cpTokenizer.nextToken();
			if (jarFileName.toLowerCase(Locale.US).endsWith(templatesJar) &&
				new File(jarFileName).exists())
			{
				Set<IcbmLabel> returnSet;
				// found right jar file
				try (JarFile jarFile = new JarFile(jarFileName))
				{
					// now find entry
					ZipEntry jarEntry = jarFile.getEntry(cerebrALabelsFile);

					// Unlike loadTemplate and loadIccMesh, a missing entry here fails at the first
					// matching jar instead of trying later jars on the class path.
					if (jarEntry == null)
						throw new IOException("could not find ICBM labels " + cerebrALabelsFile + " in jar file " + jarFileName);

					try (InputStream inputStream = jarFile.getInputStream(jarEntry))
					{
						returnSet = IcbmLabel.readLabels(inputStream);
					}
				}   // close the jar file
				// Returned after the try block, so the jar is already closed. The labels have been
				// fully read into the set by then.
				return returnSet;
			}  // if
		}   // while

		// Only reached when no class path entry matches, because a matching jar either returns or
		// throws.
		throw new IOException("could not find jar file " + templatesJar + " in classpath");
	} // loadCerebrALabels()

	/**
	 * Loads the ICC mesh file from the templates.jar file in VRML format.
	 *
	 * @return the mesh representing the ICC.
	 * @throws IOException if the file could not be read for some reason.
	 */
	public static TessellatedSphere loadIccMesh()
		throws IOException
	{
		String classPath = System.getProperties().getProperty("java.class.path");
		StringTokenizer cpTokenizer = new StringTokenizer(classPath, File.pathSeparator);

		// first find jar file
		while (cpTokenizer.hasMoreTokens())
		{
			String jarFileName = cpTokenizer.nextToken();
			if (jarFileName.toLowerCase(Locale.US).endsWith(templatesJar) &&
				new File(jarFileName).exists())
			{
				// found right jar file
				try (JarFile jarFile = new JarFile(jarFileName))
				{
					// now find entry
					ZipEntry jarEntry = jarFile.getEntry(iccMeshFile);

					// A missing mesh entry falls through to the next matching jar, as in
					// loadTemplate.
					if (jarEntry != null)
					{
						try (InputStream is = jarFile.getInputStream(jarEntry))
						{
							return TessellatedSphere.getFromVRML(is);
						}
					}
				}   // close the jar file
			}  // if
		}   // while

		throw new IOException("could not find ICC mesh in jar file");
	} // loadIccMesh()

} // class TemplateImages
