package com.velsavia.varian;

import com.velsavia.dicom.Uid;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Manufacturer;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DicomSettings;
import com.velsavia.dicomdir.ImageInfo;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.io.Input;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.zip.Adler32;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Provides access to a Varian FDF image file.
 */
public class VarianFdfImage implements ImageInfo
{
    /** Value to use for unknown String tags. */
    private static final String UNKNOWN_VALUE = "<unknown>";

    /** file name extension */
    private static final String FDF_EXTENSION = "fdf";

    /** the text at the start of every FDF file */
    private static final String FDF_MAGIC = "#!/usr/local/fdf/startup";

    /** the keys we look for in the file header */
    private static final String FILE_KEY = "file";
    private static final String BIGENDIAN_KEY = "bigendian";
    private static final String BITS_KEY = "bits";
    private static final String STORAGE_KEY = "storage";
    private static final String ORDINATE_KEY = "ordinate";
    private static final String SLICE_NO_KEY = "slice_no";
    private static final String SLICES_KEY = "slices";
    private static final String MATRIX_KEY = "matrix";
    private static final String ECHOES_KEY = "echoes";
    private static final String ECHO_NO_KEY = "echo_no";
    private static final String ARRAY_DIM_KEY = "array_dim";
    private static final String ARRAY_INDEX_KEY = "array_index";
    private static final String RO_SIZE_KEY = "ro_size";
    private static final String PE_SIZE_KEY = "pe_size";
    private static final String LOCATION_KEY = "location";
    private static final String ORIENTATION_KEY = "orientation";
    private static final String ROI_KEY = "roi";
    private static final String STUDY_ID_KEY = "studyid";
    private static final String SEQUENCE_KEY = "sequence";
    private static final String IMAGE_KEY = "image";
    private static final String DISPLAY_ORDER_KEY = "display_order";
    private static final String TR_KEY = "tr";
    private static final String TE_KEY = "te";
    private static final String TI_KEY = "ti";
    private static final String PSI_KEY = "psi";
    private static final String PHI_KEY = "phi";
    private static final String THETA_KEY = "theta";
    private static final String TYPE_KEY = "type";
    private static final String NUCLEUS_KEY = "nucleus";
    private static final String NUCFREQ_KEY = "nucfreq";

    /** the source File */
    private final File sourceFile;

    /** the file text */
    private final String fileText;

    /** cache for pixel data, when read. */
    private Object pixelCache = null;

    /**
     * Constructor that takes a File object. The image pixel data is not loaded as yet.
     *
     * @param file       the File to read the data from.
     *
     * @throws InvalidImageException If the file could not be read or was not a valid Varian FDF image.
     * @throws IOException           if the file could not be read.
     */
    public VarianFdfImage(File file)
            throws InvalidImageException, IOException
    {
        this(file, Boolean.FALSE);
    }

    /**
     * Constructor that takes a File object.
     *
     * @param file         the File to read the data from.
     * @param loadPixels   if true, load the pixel data on initialisation.
     *
     * @throws InvalidImageException If the file could not be read or was not a valid Varian FDF image.
     * @throws IOException           if the file could not be read.
     */
    public VarianFdfImage(File file, Boolean loadPixels)
            throws InvalidImageException, IOException
    {
        // The extension test uses the canonical path and ignores case, so a link is judged by the
        // name of the file it resolves to.
        if (file.getCanonicalPath().toLowerCase().endsWith("." + FDF_EXTENSION))
        {
            this.sourceFile = file;
            StringBuffer sb = new StringBuffer();
            try (FileInputStream inputStream = new FileInputStream(this.sourceFile))
            {
                int nextInt;
                // read() returns 0 at the first zero byte and -1 at end of stream, so only the
                // text before the first zero byte is kept and the binary pixel data after it is
                // never held in fileText. Each byte becomes the char with the same code.
                while ((nextInt = inputStream.read()) > 0)
                    sb.append((char)(nextInt & 0xFF));
            }
            catch (EOFException eofE)
            {
                throw new InvalidImageException("not a Varian image file (unexpected EOF)");
            }
            this.fileText = sb.toString();
            // The magic text must be the very first bytes of the file.
            if (!this.fileText.startsWith(FDF_MAGIC))
            {
                throw new InvalidImageException("not a Varian image file (bad magic number)");
            }
        }
        else
        {
            throw new InvalidImageException("not a Varian image file");
        }
        // Called only for its side effect of setting transposed, flippedY and flippedX. It must
        // run before any call to getNCols, getNRows, getPixelSpacing or loadPixels, because those
        // read the flags. The returned vectors are discarded.
        this.getImageOrientationPatient(0); // to identify transposition, flipping
        // Without this, pixels are read on the first getSlice call.
        if (loadPixels)
        {
            this.pixelCache = this.loadPixels();
        }
    }

    // remaining methods implement ImageInfo interface

    /**
     * Gets the image type as a short description.
     *
     * @return the image type as a short description.
     */
    @Override
    public String getImageTypeName()
    {
        return "Varian FDF";
    }

    /**
     * Gets the patient's name, taken from the study ID in the file header.
     *
     * @return The patient's name.
     */
    @Override
    public String getPatientName()
    {
        try
        {
            return lookupString(this.fileText, STUDY_ID_KEY);
        }
        catch (ParseException | NumberFormatException e)
        {
            return UNKNOWN_VALUE;
        }

    } // getPatientName()

    /**
     * Gets the patient ID, from the patient name or the parent directory name.
     *
     * @return The patient ID, either the patient name or the parent directory name.
     */
    @Override
    public String getPatientID()
    {
        String patName = this.getPatientName();
        // The name is "<unknown>" when no study ID is found. The parent directory name is used
        // instead, except "." which says nothing about the data.
        if (patName == null || patName.trim().length() == 0 || patName.compareTo(UNKNOWN_VALUE) == 0)
        {
            // use the parent directory name
            File parentDir = this.sourceFile.getParentFile();
            if (parentDir != null && parentDir.getName().compareTo(".") != 0) // not if we're the current directory
                return parentDir.getName();
            else
                return "Unknown ID";
        }
        else
        {
            return patName;
        }

    } // getPatientID()

    /**
     * Gets the accession number.
     *
     * @return always null.
     */
    @Override
    public String getAccessionNumber()
    {
        return null;
    }

    /**
     * Gets the patient's DoB (date of birth).
     *
     * @return always null.
     */
    @Override
    public Date getPatientDoB()
    {
        return null;
    }

    /**
     * Gets the patient's sex.
     *
     * @return always PatientSex.OTHER.
     */
    @Override
    public PatientSex getPatientSex()
    {
        return PatientSex.OTHER;
    }

    /**
     * Gets the study instance UID, generated from the patient's name, ID and study ID, prefixed by the station UID.
     *
     * @return The study instance UID.
     */
    @Override
    public Uid getStudyInstanceUID()
    {
        // getPatientName returns the study ID, and getPatientID returns that same text when it is
        // present, so the checksum usually covers the study ID twice. Without a study ID it covers
        // "<unknown>" and the parent directory name, so all files in one directory share a study
        // UID.
        Adler32 adler = new Adler32();
        try
        {
            String patName = this.getPatientName();
            if (patName != null)
                adler.update(patName.getBytes("UTF-8"));

            String patID = this.getPatientID();
            if (patID != null)
                adler.update(patID.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // do nothing
        }
        // Adler32.getValue() is unsigned 32-bit, so this part is a decimal number from 0 to
        // 4294967295.
        String newUID = DicomSettings.STATION_UID + "." + adler.getValue();
        // now append the study ID, if found
        String id = this.getStudyID();
        // getStudyID never returns null, so "." and the study ID digits are always appended.
        // Example: "ab12c3" appends ".123".
        if (id != null)
        {
            id = id.trim();
            newUID += "." ;
            // keep only the digits of the ID
            for (int i = 0; i < id.length(); i++)
            {
                char c = id.charAt(i);
                if (Character.isDigit(c))
                    newUID += c;
            }
        }
        return Uid.getInstance(newUID, "Study Instance UID", true);

    } // getStudyInstanceUID()

    /**
     * Gets the study ID from the file header.
     *
     * @return the study ID, or "1" if not found.
     */
    @Override
    public String getStudyID()
    {
        String studyIDStr;
        try
        {
            // Falls back to "1" when the key is missing or empty, so callers never get null.
            studyIDStr = lookupString(this.fileText, STUDY_ID_KEY);
        }
        catch (ParseException e1)
        {
            studyIDStr = "1";
        }
        catch (NumberFormatException e2)
        {
            studyIDStr = "1";
        }

        return studyIDStr;

    } // getStudyID()

    /**
     * Gets the series instance UID, generated from the series time (if found), the study ID and the series number,
     * prefixed by the station UID.
     *
     * @return The series instance UID.
     */
    @Override
    public Uid getSeriesInstanceUID()
    {
        String newUID = DicomSettings.STATION_UID.toString();
        // getSeriesDateTime always returns null here, so no time part is added. The UID is the
        // station UID, the study ID digits and ".1" from getSeriesNumber. Example: study ID
        // "ab12c3" gives STATION_UID + ".123.1".
        Date seriesDT = this.getSeriesDateTime();
        if (seriesDT != null)
            newUID += "." + Long.toString(seriesDT.getTime());
        String id = this.getStudyID();
        if (id != null)
        {
            id = id.trim();
            newUID += ".";
            // keep only the digits of the ID
            for (int i = 0; i < id.length(); i++)
            {
                char c = id.charAt(i);
                if (Character.isDigit(c))
                    newUID += c;
            }
        }
        newUID += "." + this.getSeriesNumber();
        return Uid.getInstance(newUID, "Series Instance UID", true);

    } // getSeriesInstanceUID()

    /**
     * Gets the series number.
     *
     * @return always 1.
     */
    @Override
    public Integer getSeriesNumber()
    {
        return 1;
    }

    /**
     * Gets the series description.
     *
     * @return The series description, which is the pulse sequence name.
     */
    @Override
    public String getSeriesDescription()
    {
        return this.getPulseSequence();
    }

    /**
     * Gets the acquisition number.
     *
     * @return always 1.
     */
    @Override
    public int getAcquisitionNumber()
    {
        return 1;
    } // getAcquisitionNumber()

    /**
     * Gets the acquisition modality.
     *
     * @return always Modality.MAGNETIC_RESONANCE.
     */
    @Override
    public Modality getModality()
    {
        return Modality.MAGNETIC_RESONANCE;
    }

    /**
     * Gets the body part examined.
     *
     * @return always null.
     */
    @Override
    public BodyPart getBodyPart()
    {
        return null;
    }

    /**
     * Gets the laterality of the image.
     *
     * @return always Laterality.BOTH.
     */
    @Override
    public Laterality getLaterality()
    {
        return Laterality.BOTH;
    }

    /**
     * Gets the temporal position identifier: the echo number for multi-echo data, else the array index for arrayed
     * data, else 0.
     *
     * @param frame  the frame number (not used).
     *
     * @return The temporal position ID, as an int.
     */
    @Override
    public int getTemporalPosition(int frame)
    {
        try
        {
            // The echo number takes priority when there is more than one echo. If echoes or
            // echo_no cannot be read, the array index is tried next.
            if (lookupInt(this.fileText, ECHOES_KEY) > 1)
                return lookupInt(this.fileText, ECHO_NO_KEY);
        }
        catch (NumberFormatException nfE)
        {
            // do nothing
        }
        catch (ParseException pE)
        {
            // do nothing
        }
        try
        {
            // A missing array_dim, or one of 1 or less, gives 0.
            if (lookupInt(this.fileText, ARRAY_DIM_KEY) <= 1)
                return 0;
            else
                return lookupInt(this.fileText, ARRAY_INDEX_KEY);
        }
        catch (NumberFormatException nfE)
        {
            return 0;
        }
        catch (ParseException pE)
        {
            return 0;
        }
    } // getTemporalPosition()

    /**
     * Gets the image number: the display order, else the slice number, else the acquisition number.
     *
     * @return The image number, as a long.
     */
    @Override
    public long getImageNumber()
    {
        try
        {
            // Falls back from display_order to slice_no to the acquisition number (always 1),
            // whether a key is missing or holds a non-integer.
            return lookupInt(this.fileText, DISPLAY_ORDER_KEY);
        }
        catch (NumberFormatException nfE)
        {
            try
            {
                return lookupInt(this.fileText, SLICE_NO_KEY);
            }
            catch (NumberFormatException nfE2)
            {
                return this.getAcquisitionNumber();
            }
            catch (ParseException pE)
            {
                return this.getAcquisitionNumber();
            }
        }
        catch (ParseException pE)
        {
            try
            {
                return lookupInt(this.fileText, SLICE_NO_KEY);
            }
            catch (NumberFormatException nfE2)
            {
                return this.getAcquisitionNumber();
            }
            catch (ParseException pE2)
            {
                return this.getAcquisitionNumber();
            }
        }
    } // getImageNumber()

    /**
     * Gets the pulse sequence used to acquire the image.
     *
     * @return the pulse sequence used to acquire the image.
     */
    @Override
    public String getPulseSequence()
    {
        try
        {
            return lookupString(this.fileText, SEQUENCE_KEY);
        }
        catch (ParseException | NumberFormatException e)
        {
            return UNKNOWN_VALUE;
        }
    }

    /**
     * Gets the scanning sequence type of the image.
     *
     * @return the basic MR signal type used to create the data.
     */
    @Override
    public ScanningSequence getScanningSequence()
    {
        // get MR signal type from the sequence name
        String sequence = this.getPulseSequence().toUpperCase();
        // The first constant, in declaration order, whose name occurs anywhere in the upper-cased
        // sequence name wins. Reordering the enum can change the result when one name is contained
        // in another.
        for (ScanningSequence scanType : ScanningSequence.values())
        {
            if (sequence.indexOf(scanType.name()) >= 0)
                return scanType;
        }

        return ScanningSequence.SE; // default to spin echo
    }

    /**
     * Gets the sequence variant type used to create the image.
     *
     * @return the variant of the scanning sequence to create the image.
     */
    @Override
    public SequenceVariant getSequenceVariant()
    {
        return SequenceVariant.NONE;
    }

    /**
     * Gets the study date and time.
     *
     * @return always null.
     */
    @Override
    public Date getStudyDateTime()
    {
        return null;
    }

    /**
     * Gets the series date and time.
     *
     * @return always null.
     */
    @Override
    public Date getSeriesDateTime()
    {
        return null;
    }

    /**
     * Gets the image acquisition date and time.
     *
     * @return always null.
     */
    @Override
    public Date getAcquisitionDateTime()
    {
        return null;
    }

    /**
     * Gets the image date and time.
     *
     * @return always null.
     */
    @Override
    public Date getImageDateTime()
    {
        return null;
    }

    /**
     * Gets the number of columns in the data matrix.
     *
     * @return The number of columns in the data matrix, as an int.
     */
    @Override
    public int getNCols()
            throws InvalidImageException
    {
        try
        {
            int[] matrixDimsArr = lookupIntArray(this.fileText, MATRIX_KEY);
            // A matrix with only one value is rejected. The first value is columns and the second
            // rows unless transposed.
            if (matrixDimsArr.length <= 1)
                throw new InvalidImageException("not a 2-D image");
            if (this.transposed)
                return matrixDimsArr[1];
            return matrixDimsArr[0];
        }
        catch (ParseException e)
        {
            throw new InvalidImageException("couldn't find number of columns: " + e.getMessage());
        }
        catch (NumberFormatException e)
        {
            throw new InvalidImageException("couldn't find number of columns: " + e.getMessage());
        }
    } // getNCols()

    /**
     * Gets the number of rows in the data matrix.
     *
     * @return The number of rows in the data matrix, as an int.
     */
    @Override
    public int getNRows()
            throws InvalidImageException
    {
        try
        {
            int[] matrixDimsArr = lookupIntArray(this.fileText, MATRIX_KEY);
            if (matrixDimsArr.length <= 1)
                throw new InvalidImageException("not a 2-D image");
            if (this.transposed)
                return matrixDimsArr[0];
            return matrixDimsArr[1];
        }
        catch (ParseException e)
        {
            throw new InvalidImageException("couldn't find number of rows: " + e.getMessage());
        }
        catch (NumberFormatException e)
        {
            throw new InvalidImageException("couldn't find number of rows: " + e.getMessage());
        }
    } // getNRows()

    /**
     * Gets the number of slices in the image.
     *
     * @return the number of slices.
     */
    @Override
    public int getNSlices()
            throws InvalidImageException
    {
        try
        {
            int[] matrixDimsArr = lookupIntArray(this.fileText, MATRIX_KEY);
            // A 2-D matrix counts as one slice.
            if (matrixDimsArr.length <= 2)
                return 1;
            return matrixDimsArr[2];
        }
        catch (ParseException e)
        {
            throw new InvalidImageException("couldn't find number of slices: " + e.getMessage());
        }
        catch (NumberFormatException e)
        {
            throw new InvalidImageException("couldn't find number of slices: " + e.getMessage());
        }
    }

    /**
     * Gets the number of frames in the image sequence.
     *
     * @return the number of frames.
     */
    @Override
    public int getNFrames()
    {
        try
        {
            int[] matrixDimsArr = lookupIntArray(this.fileText, MATRIX_KEY);
            // Never throws: a missing key or fewer than four values gives one frame.
            if (matrixDimsArr.length <= 3)
                return 1;
            return matrixDimsArr[3];
        }
        catch (ParseException e)
        {
            return 1;
        }
        catch (NumberFormatException e)
        {
            return 1;
        }
    }

    /**
     * Gets the x pixel size of the data.
     *
     * @return The x pixel size, in millimetres, as a float.
     * @throws ParameterNotSetException if the parameter could not be found in the file.
     */
    @Override
    public float getPixelXSize()
            throws ParameterNotSetException
    {
        return this.getPixelSpacing()[0];
    } // getPixelXSize()

    /**
     * Gets the y pixel size of the data.
     *
     * @return The y pixel size, in millimetres, as a float.
     *
     * @throws ParameterNotSetException if the parameter could not be found in the file.
     */
    @Override
    public float getPixelYSize()
            throws ParameterNotSetException
    {
        return this.getPixelSpacing()[1];
    } // getPixelYSize()

    /**
     * Gets the z pixel size of the data.
     *
     * @return The z pixel size (the slice thickness), in millimetres, as a float.
     * @throws ParameterNotSetException if the parameter could not be found in the file.
     */
    @Override
    public float getPixelZSize()
            throws ParameterNotSetException
    {
        return this.getPixelSpacing()[2];
    } // getPixelZSize()

    /**
     * Gets the slice thickness.
     *
     * @return slice thickness, in mm. If the parameter is not defined, null is returned.
     */
    @Override
    public Float getSliceThickness()
    {
        try
        {
            float[] pixelSpacing = this.getPixelSpacing();
            if (pixelSpacing != null)
                return pixelSpacing[2];
        }
        catch (ParameterNotSetException pE)
        {
            // do nothing
        }

        return null;
    }

    /**
     * Gets the time between different frames.
     *
     * @return never returns normally.
     *
     * @throws ParameterNotSetException always, since Varian images do not specify this.
     */
    @Override
    public float getTimeBetweenFrames()
            throws ParameterNotSetException
    {
        throw new ParameterNotSetException("time between frames not specified for VarianImages");
    } // getTimeBetweenFrames()

    /**
     * Gets the scan TR.
     *
     * @return The scan TR, as a Float. If the information was not provided in the file, a null object
     * is returned.
     */
    @Override
    public Float getScanTR()
    {
        try
        {
            return lookupFloat(this.fileText, TR_KEY);
        }
        catch (ParseException e1)
        {
            return null;
        }
        catch (NumberFormatException e2)
        {
            return null;
        }
    }

    /**
     * Gets the scan TI.
     *
     * @return The scan TI, as a Float. If the information was not provided in the file, a null object
     * is returned.
     */
    @Override
    public Float getScanTI()
    {
        try
        {
            return lookupFloat(this.fileText, TI_KEY);
        }
        catch (ParseException e1)
        {
            return null;
        }
        catch (NumberFormatException e2)
        {
            return null;
        }
    }

    /**
     * Gets the scan TE for this image.
     *
     * @return The scan TE, as a Float. If the information was not provided in the file, a null object
     * is returned.
     */
    @Override
    public Float getScanTE(int frame)
    {
        try
        {
            return lookupFloat(this.fileText, TE_KEY);
        }
        catch (ParseException e1)
        {
            return null;
        }
        catch (NumberFormatException e2)
        {
            return null;
        }
    }

    /**
     * Gets the offset from the centre frequency of the saturation applied to this image.
     *
     * @param frame the frame number.
     *
     * @return always null.
     */
    @Override
    public Float getSaturationFreqOffsetPPM(int frame)
    {
        return null;
    }

    /**
     * Gets the echo train length (EPI factor).
     *
     * @return always null.
     */
    @Override
    public Integer getEchoTrainLength()
    {
        return null;
    }

    /**
     * Gets the flip angle.
     *
     * @param frame the frame number.
     *
     * @return always null.
     */
    @Override
    public Float getFlipAngle(int frame)
    {
        return null;
    }

    /**
     * Gets the diffusion sensitization factor slice.
     *
     * @param frame the frame number.
     *
     * @return always null.
     */
    @Override
    public Float getSliceDWbValue(int frame)
    {
        return null;
    }

    /**
     * Gets the diffusion gradient vector.
     *
     * @param frame the frame number.
     *
     * @return always null.
     */
    @Override
    public Vector3f getSliceDWGradientVector(int frame)
    {
        return null;
    }

    /**
     * Gets the diffusion B-matrix.
     *
     * @param frame the frame number.
     *
     * @return always null.
     */
    @Override
    public float[] getSliceDWBMatrix(int frame)
    {
        return null;
    }

    /**
     * Gets the slice trigger delay.
     *
     * @return always null.
     */
    @Override
    public Float getSliceTriggerDelayMS(int frame)
    {
        return null;
    }

    /**
     * Gets the colour mapping metadata.
     *
     * @return the colour mapping metadata, as a ColourMapping object. For Varian data, this always returns {@link
     * ColourMapping#MONOCHROME2}.
     */
    @Override
    public ColourMapping getNativeColourMapping()
    {
        return ColourMapping.MONOCHROME2;
    }

    /**
     * Gets the image position in patient coordinates.
     *
     * @param index the slice index. Indices beyond the number of slices wrap round to the first slices.
     *
     * @return the x,y,z coordinates as a Point3f object. If the location cannot be found, the origin is returned.
     */
    @Override
    public Point3f getImagePositionPatient(int index)
    {
        Point3f position = new Point3f();
        try
        {
            // Indices at or past nSlices wrap by repeated subtraction, so 12 with 5 slices gives
            // 2. Negative indices are left as they are.
            int nSlices = this.getNSlices();
            while (nSlices > 0 && index >= nSlices)
            {
                index -= nSlices;
            }
            // The vectors are scaled in place further down. This only works because each call
            // returns a new array.
            Vector3f[] orientation = this.getImageOrientationPatient(index);
            // location is given in cm; convert to mm
            float[] loc = lookupFloatArray(this.fileText, LOCATION_KEY);
            // Example: a location of {1.5, -2.0, 0.0} becomes {15, -20, 0} here, then {15, 20, -0}
            // after the sign change below.
            for (int i = 0; i < loc.length; i++)
            {
                loc[i] *= 10.0f;
            }
            // With fewer than three location values the origin is returned unchanged.
            if (loc.length >= 3)
            {
                // invert y and z coordinates
                loc[1] *= -1.0f;
                loc[2] *= -1.0f;
                // offset each component in the direction of the axis
                Vector3f temp = new Vector3f(orientation[0]);
                temp.scale(loc[0]);
                position.add(temp);
                temp = new Vector3f(orientation[1]);
                temp.scale(loc[1]);
                position.add(temp);
                temp = new Vector3f(orientation[2]);
                temp.scale(loc[2]);
                position.add(temp);
                //  centre at central voxel
                orientation[0].scale(this.getPixelXSize() * (this.getNCols() - 1) / 2.0f);
                orientation[1].scale(this.getPixelYSize() * (this.getNRows() - 1) / 2.0f);
                // This term moves from the slab centre to the slice at index. With 5 slices of 2
                // mm, index 0 is moved 2 * 2 = 4 mm back along the slice vector and index 4 is
                // moved 4 mm forward.
                orientation[2].scale(this.getSliceThickness() * ((nSlices - 1) / 2.0f - index));
                position.sub(orientation[0]);
                position.sub(orientation[1]);
                position.sub(orientation[2]);
            }
        }
        catch (InvalidImageException iiE)
        {
            // do nothing
        }
        catch (ParameterNotSetException pE)
        {
            // do nothing
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }

        return position;
    }

    /**
     * Reads the three direction vectors from the orientation key and negates the y and z component
     * of each, just as getImagePositionPatient negates the y and z location. Falls back to the
     * identity axes when the key is missing, unparseable or holds fewer than nine values. The
     * index is not used, so every slice gets the same vectors.
     */
    private Vector3f[] getOrientationVectors(int index)
    {
        Vector3f[] orientation =
                {new Vector3f(1.0f, 0.0f, 0.0f), new Vector3f(0.0f, 1.0f, 0.0f), new Vector3f(0.0f, 0.0f, 1.0f)};
        try
        {
            float[] o = lookupFloatArray(this.fileText, ORIENTATION_KEY);
            // Values 0-2 form the first vector, 3-5 the second and 6-8 the third; any values
            // beyond nine are ignored.
            if (o.length >= 9)
            {
                // take the three vectors of the orientation, inverting y and z
                Vector3f a = new Vector3f(o[0], -o[1], -o[2]);
                Vector3f p = new Vector3f(o[3], -o[4], -o[5]);
                Vector3f s = new Vector3f(o[6], -o[7], -o[8]);
                orientation = new Vector3f[]{a, p, s};
            }
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }

        return orientation;
    } // getOrientationVectors()

    /**
     * Set only by getImageOrientationPatient and never cleared. While it is true, getNCols,
     * getNRows and getPixelSpacing swap their x and y results, and loadPixels transposes the pixel
     * data to match, so dimensions and pixels stay consistent.
     */
    private boolean transposed = false;
    /**
     * Set when the row vector is reversed; loadPixels then calls flipY on the pixel data.
     */
    private boolean flippedY = false;
    /**
     * Set when the column vector is reversed; loadPixels then calls flipX on the pixel data.
     */
    private boolean flippedX = false;

    /**
     * Gets the frame of reference UID for synchronization between images of stuff like ROI measurements.
     *
     * @return always null.
     */
    @Override
    public Uid getFrameOfReferenceUID()
    {
        return null;
    }

    /**
     * Gets the orientation of the image in patient space:
     * <ul>
     * <li>[0] is the row vector
     * <li>[1] is the column vector
     * <li>[2] is the slice direction vector
     * </ul>
     * The vectors are transposed and flipped as needed to match the most-like plane; the transposition and
     * flipping are recorded so that the pixel data can be rearranged to match.
     *
     * @param frame the frame number.
     *
     * @return the orientation of the image, as three 3D vectors as above.
     */
    @Override
    public Vector3f[] getImageOrientationPatient(int frame)
    {
        // New vectors are built on every call, so the swaps and sign changes below never alter an
        // earlier result, and the same file always sets the same flags.
        Vector3f[] orientation = this.getOrientationVectors(frame);
        MostLikePlane mlp = MostLikePlane.getInstance(orientation);
        // The row vector is compared with both most-like axes. If it lies closer to the most-like
        // column axis than to the row axis, the row and column vectors are swapped. After that, a
        // negative dot product with the matching most-like axis reverses that vector, so each
        // returned in-plane vector points along its most-like axis.
        Vector3f[] mostLikeAxes = mlp.getImageOrientationPatient();
        // is transposition required?
        if (Math.abs(orientation[0].dot(mostLikeAxes[0])) < Math.abs(orientation[0].dot(mostLikeAxes[1])))
        {
            this.transposed = true;
            Vector3f temp = orientation[0];
            orientation[0] = orientation[1];
            orientation[1] = temp;
        }
        // is y flipping required?
        if (orientation[0].dot(mostLikeAxes[0]) < 0)
        {
            this.flippedY = true;
            orientation[0].scale(-1);
        }
        // is x flipping required?
        if (orientation[1].dot(mostLikeAxes[1]) < 0)
        {
            this.flippedX = true;
            orientation[1].scale(-1);
        }
        return orientation;
    }

    /**
     * Gets the pixel spacings.
     *
     * @return the 3 pixel spacings, in mm, stored as a float array.
     *
     * @throws ParameterNotSetException if the parameter is not defined.
     */
    @Override
    public float[] getPixelSpacing()
            throws ParameterNotSetException
    {
        try
        {
            // roi holds the extent along each axis in cm. Each spacing is that extent divided by
            // the matrix size, times 10. Example: roi {25.6, 25.6, 0.2} with matrix {256, 256} and
            // one slice gives {1.0, 1.0, 2.0} mm.
            float[] fovArray = lookupFloatArray(this.fileText, ROI_KEY);
            int[] dimArray = lookupIntArray(this.fileText, MATRIX_KEY);
            // Exactly three roi values are required; two or four raise ParameterNotSetException.
            if (fovArray.length != 3)
                throw new ParameterNotSetException("field of view does not have expected 3 values");
            // Varian uses cm for dimensions, which we need in mm
            if (this.transposed)
            {
                // When transposed, the x spacing comes from the second matrix dimension and the y
                // spacing from the first, matching getNCols and getNRows. The slice spacing
                // divides the third roi value by getNSlices, which is 1 for a 2-D matrix.
                return new float[]{fovArray[1] / (float)dimArray[1] * 10,
                        fovArray[0] / (float)dimArray[0] * 10,
                        fovArray[2] / (float)this.getNSlices() * 10};
            }
            return new float[]{fovArray[0] / (float)dimArray[0] * 10,
                               fovArray[1] / (float)dimArray[1] * 10,
                               fovArray[2] / (float)this.getNSlices() * 10};
        }
        catch (InvalidImageException e)
        {
            throw new ParameterNotSetException("couldn't find field of view: " + e.getMessage());
        }
        catch (ParseException e)
        {
            throw new ParameterNotSetException("couldn't find field of view: " + e.getMessage());
        }
        catch (NumberFormatException e)
        {
            throw new ParameterNotSetException("couldn't find field of view: " + e.getMessage());
        }
    } // getPixelSpacing()

    /**
     * Gets information about the patient position during acquisition.
     *
     * @return always null.
     */
    @Override
    public PatientPosition getPatientPosition()
    {
        return null;
    }

    /**
     * Gets the linear transform to convert stored pixel units to "presentation LUT" units, i.e. e.g. HU for CT data.
     * This method gets the slope (multiplicative) and the intercept (additive).
     *
     * @return the slope and intercept, as an array of two floats.
     */
    @Override
    public float[] getIntensityRescale()
    {
        return new float[]{1.0f, 0.0f};
    }

    /**
     * Gets the units of the presentation LUT. If no information is available,
     * then RescaleUnits.US is returned, the DICOM unknown value.
     *
     * @return The units.
     */
    @Override
    public RescaleUnits getRescaleUnits()
    {
        try
        {
            String[] ordinateArr = lookupStringArray(this.fileText, ORDINATE_KEY);
            // Only the first ordinate string is used.
            return RescaleUnits.parse(ordinateArr[0]);
        }
        catch (ParseException e)
        {
            return RescaleUnits.US;
        }
    }

    /*
     * Gets the byte order of the pixel data.
     *
     * @return the byte order of the pixel data.
     */
    private ByteOrder getByteOrder()
    {
        try
        {
            // Only an explicit 0 selects little-endian; any other value, or a missing key, gives
            // big-endian.
            if (lookupInt(this.fileText, BIGENDIAN_KEY) == 0)
                return ByteOrder.LITTLE_ENDIAN;
            else
                return ByteOrder.BIG_ENDIAN;
        }
        catch (ParseException e1)
        {
            return ByteOrder.BIG_ENDIAN;
        }
        catch (NumberFormatException e2)
        {
            return ByteOrder.BIG_ENDIAN;
        }
    }

    /**
     * Gets the presentation pixel data type.
     *
     * @return the pixel data type (UBYTE, SHORT, INT, LONG, FLOAT, DOUBLE).
     */
    @Override
    public PixelDataType getPresentationPixelDataType()
            throws InvalidImageException
    {
        try
        {
            String storageType = lookupString(this.fileText, STORAGE_KEY);
            int nBits = lookupInt(this.fileText, BITS_KEY);
            // storage is matched ignoring case, and bits picks the width. For float, 32 gives
            // FLOAT and 64 gives DOUBLE. For integer, 8 gives UBYTE, 16 SHORT, 32 INT and 64 LONG.
            if (storageType.equalsIgnoreCase("float"))
            {
                switch (nBits)
                {
                    case Float.SIZE:
                        return PixelDataType.FLOAT;
                    case Double.SIZE:
                        return PixelDataType.DOUBLE;
                    default:
                        throw new InvalidImageException("unexpected number of bits per pixel for: " +
                                                        storageType + " pixels: " + nBits);
                }
            }
            else if (storageType.equalsIgnoreCase("integer"))
            {
                switch (nBits)
                {
                    case Byte.SIZE:
                        return PixelDataType.UBYTE;
                    case Short.SIZE:
                        return PixelDataType.SHORT;
                    case Integer.SIZE:
                        return PixelDataType.INT;
                    case Long.SIZE:
                        return PixelDataType.LONG;
                    default:
                        throw new InvalidImageException("unexpected number of bits per pixel for: " +
                                                        storageType + " pixels: " + nBits);
                }
            }
            else
                throw new InvalidImageException("unexpected word type: " + storageType);
        }
        catch (ParseException e1)
        {
            // If either key is missing, FLOAT is assumed rather than rejecting the file.
            return PixelDataType.FLOAT;
        }
        catch (NumberFormatException e2)
        {
            return PixelDataType.FLOAT;
        }
    }

    /**
     * Gets a slice, as an Object.
     *
     * @param who the index of the slice.
     *
     * @return the pixel data for the slice, as an array of the presentation pixel data type.
     *
     * @throws InvalidImageException if the image is not valid.
     * @throws IOException           if the pixel data could not be read.
     */
    @Override
    public Object getSlice(int who)
            throws InvalidImageException, IOException
    {
        PixelDataType presentationPixelDataType = this.getPresentationPixelDataType();
        // loadPixels reads the file only once and returns the cached array from then on, until
        // clearPixCache is called.
        Object allPixels = this.loadPixels();
        Object pixels = presentationPixelDataType.getPixels(null, this.getNCols() * this.getNRows());
        // The slice starts at cols * rows * who in the flat array. Example: with a 128 x 128
        // matrix, who = 3 starts at element 49152. getNCols and getNRows already reflect the
        // transposition applied in loadPixels.
        return presentationPixelDataType.copyPixels(allPixels,
                                                    this.getNCols() * this.getNRows() * who, pixels);
    }

    /**
     * Attempts to load the 3D + time image pixel data from the file, applying any transposition and flipping,
     * and stores it in the pixelCache element. If the data are already in pixelCache, does nothing.
     *
     * @return the pixel data in the form of an array type N[], where N is the type of the image pixels.
     */
    private Object loadPixels()
            throws InvalidImageException, IOException
    {
        if (this.pixelCache == null)
        {
            try (FileInputStream inputStream = new FileInputStream(this.sourceFile))
            {
                ByteOrder byteOrder = this.getByteOrder();
                PixelDataType presentationPixelDataType = this.getPresentationPixelDataType();
                int[] matrix = lookupIntArray(this.fileText, MATRIX_KEY);
                // fileNPixels covers every column, row, slice and frame, so the whole pixel body
                // is read into one flat array; getSlice later copies single slices out of it.
                int fileNPixels = this.getFileNPixels(matrix);
                // This consumes the same bytes the constructor read into fileText, up to and
                // including the first zero byte, so the stream is left at the first pixel byte.
                try
                {
                    // skip to byte after null terminator
                    while (inputStream.read() > 0)
                        ;
                }
                catch (EOFException eofE)
                {
                    throw new InvalidImageException("not a Varian image file (unexpected EOF)");
                }
                switch (presentationPixelDataType)
                {
                    case UBYTE:
                        this.pixelCache = Input.ByteArray(inputStream, fileNPixels);
                        break;
                    case SHORT:
                        this.pixelCache = Input.ShortArray(inputStream, byteOrder, fileNPixels);
                        break;
                    case INT:
                        this.pixelCache = Input.IntArray(inputStream, byteOrder, fileNPixels);
                        break;
                    case LONG:
                        this.pixelCache = Input.LongArray(inputStream, byteOrder, fileNPixels);
                        break;
                    case FLOAT:
                        this.pixelCache = Input.FloatArray(inputStream, byteOrder, fileNPixels);
                        break;
                    case DOUBLE:
                        this.pixelCache = Input.DoubleArray(inputStream, byteOrder, fileNPixels);
                        break;
                    default:
                        throw new InvalidImageException("unimplemented data type for Varian images: "
                                                        + presentationPixelDataType);
                }
                // Transposition has to come before the flips. The matrix dimensions are swapped
                // afterwards so that flipY and flipX get the column and row counts of the
                // transposed layout. Example: a 128 x 64 matrix is treated as 64 x 128 when
                // flipping.
                if (this.transposed)
                {
                    presentationPixelDataType.transpose(this.pixelCache, matrix[0], matrix[1]);
                    int temp = matrix[0];
                    matrix[0] = matrix[1];
                    matrix[1] = temp;
                }
                if (this.flippedY)
                {
                    presentationPixelDataType.flipY(this.pixelCache, matrix[0]);
                }
                if (this.flippedX)
                {
                    presentationPixelDataType.flipX(this.pixelCache, matrix[0], matrix[1]);
                }
            }
            catch (ParseException e1)
            {
                throw new InvalidImageException(e1.getMessage());
            }
        }
        return this.pixelCache;
    } // loadPixels()

    /*
     * Gets the total number of pixels in the file, checking that the dimensions are positive and
     * that the pixels can fit in the file.
     */
    private int getFileNPixels(int[] matrix)
            throws InvalidImageException
    {
        if (matrix.length < 2)
            throw new InvalidImageException("not a 2-D image");
        int[] dims = {matrix[0], matrix[1], this.getNSlices(), this.getNFrames()};
        // Each pixel takes at least one byte, so a product larger than the file length in bytes
        // cannot be valid. This also stops a header with huge dimensions from requesting a huge
        // array.
        long maxPixels = this.sourceFile.length();
        long nPixels = 1;
        for (int dim : dims)
        {
            // Zero or negative dimensions are rejected, so the product is always at least 1.
            if (dim <= 0)
                throw new InvalidImageException("invalid image dimension: " + dim);
            nPixels *= dim;
            // Checked after every multiplication, so the running product stays within the file
            // length, never overflows a long, and fits the int that is returned. Example: 256 x
            // 256 x 20 x 1 = 1,310,720 pixels, which needs a file of at least that many bytes.
            if (nPixels > maxPixels || nPixels > Integer.MAX_VALUE)
                throw new InvalidImageException("image dimensions too large for file size");
        }
        return (int)nPixels;
    }

    /**
     * Clears any cached pixel data. After this call, the image slices will be re-read from disk if they are re-read.
     */
    @Override
    public synchronized void clearPixCache()
    {
        // The next getSlice rereads the whole file. The transposition and flip flags are kept, so
        // reloaded data is rearranged the same way.
        this.pixelCache = null;
    }

    /**
     * Gets the "interesting" information from the file header.
     *
     * @param frame    The frame number (not used).
     * @param giveTool not used.
     *
     * @return The list of information as an InfoList.
     * Absent parameters are handled gracefully, i.e. they are just omitted
     * from the list with no error being raised.
     */
    @Override
    public InfoList getInfoList(int frame, boolean giveTool)
    {
        InfoList infoStrings = new InfoList();
        // Each key is read in its own try block, so a missing or malformed key leaves out only its
        // own entry.
        try
        {
            infoStrings.putInfo("type", lookupString(this.fileText, TYPE_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        try
        {
            String[] nucleusArr = lookupStringArray(this.fileText, NUCLEUS_KEY);
            if (nucleusArr.length > 0)
            {
                StringBuilder value = new StringBuilder(nucleusArr[0]);
                for (int i = 1; i < nucleusArr.length; i++)
                {
                    value.append("," + nucleusArr[i]);
                }
                infoStrings.putInfo(NUCLEUS_KEY, value.toString());
            }
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            float[] nucfreqArr = lookupFloatArray(this.fileText, NUCFREQ_KEY);
            if (nucfreqArr.length > 0)
            {
                String value = Float.toString(nucfreqArr[0]);
                for (int i = 1; i < nucfreqArr.length; i++)
                {
                    value += "," + Float.toString(nucfreqArr[i]);
                }
                infoStrings.putInfo(NUCFREQ_KEY, value);
            }
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            float[] locArray = lookupFloatArray(this.fileText, LOCATION_KEY);
            if (locArray.length > 0)
            {
                String value = Float.toString(locArray[0]);
                for (int i = 1; i < locArray.length; i++)
                {
                    value += "," + Float.toString(locArray[i]);
                }
                infoStrings.putInfo(LOCATION_KEY, value);
            }
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            float[] roiArray = lookupFloatArray(this.fileText, ROI_KEY);
            if (roiArray.length > 0)
            {
                String value = Float.toString(roiArray[0]);
                for (int i = 1; i < roiArray.length; i++)
                {
                    value += "," + Float.toString(roiArray[i]);
                }
                infoStrings.putInfo(ROI_KEY, value);
            }
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(FILE_KEY, lookupString(this.fileText, FILE_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(SLICE_NO_KEY, lookupInt(this.fileText, SLICE_NO_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(SLICES_KEY, lookupInt(this.fileText, SLICES_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(ECHO_NO_KEY, lookupInt(this.fileText, ECHO_NO_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(ECHOES_KEY, lookupInt(this.fileText, ECHOES_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(RO_SIZE_KEY, lookupInt(this.fileText, RO_SIZE_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(PE_SIZE_KEY, lookupInt(this.fileText, PE_SIZE_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(SEQUENCE_KEY, lookupString(this.fileText, SEQUENCE_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(STUDY_ID_KEY, lookupString(this.fileText, STUDY_ID_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(TI_KEY, lookupFloat(this.fileText, TI_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(ARRAY_INDEX_KEY, lookupInt(this.fileText, ARRAY_INDEX_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            // array_dim and image are reported as floats, while the other counts use lookupInt.
            infoStrings.putInfo(ARRAY_DIM_KEY, lookupFloat(this.fileText, ARRAY_DIM_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(IMAGE_KEY, lookupFloat(this.fileText, IMAGE_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(DISPLAY_ORDER_KEY, lookupInt(this.fileText, DISPLAY_ORDER_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(PSI_KEY, lookupFloat(this.fileText, PSI_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(PHI_KEY, lookupFloat(this.fileText, PHI_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            infoStrings.putInfo(THETA_KEY, lookupFloat(this.fileText, THETA_KEY));
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }
        try
        {
            float[] orientationArr = lookupFloatArray(this.fileText, ORIENTATION_KEY);
            if (orientationArr.length > 0)
            {
                String value = Float.toString(orientationArr[0]);
                for (int i = 1; i < orientationArr.length; i++)
                {
                    value += "," + Float.toString(orientationArr[i]);
                }
                infoStrings.putInfo(ORIENTATION_KEY, value);
            }
        }
        catch (ParseException e1)
        {
            // do nothing
        }
        catch (NumberFormatException e2)
        {
            // do nothing
        }

        return infoStrings;
    }

    /**
     * Returns a string representation of the VarianImage object.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder("Varian Image ");
        try
        {
            result.append("Data type=" + getPresentationPixelDataType() + Platform.LINE_SEPARATOR);
            result.append(" Matrix=" + this.getNCols());
            result.append("x" + this.getNRows());
            result.append("x" + this.getNSlices());
            result.append("x" + this.getNFrames());
        }
        catch (InvalidImageException iiE)
        {
            // do nothing
        }
        result.append(Platform.LINE_SEPARATOR);
        try
        {
            result.append(" Pixel size=" + getPixelXSize() + "x" + getPixelYSize());
        }
        catch (ParameterNotSetException pE)
        {
            // do nothing
        }
        if (this.getSliceThickness() != null)
            result.append("x" + getSliceThickness());
        result.append(Platform.LINE_SEPARATOR);
        Date dt = this.getStudyDateTime();
        if (dt != null)
            result.append(" Study time=" + dt + Platform.LINE_SEPARATOR);
        String pn = this.getPatientName();
        if (pn != null)
            result.append(" Pat name=" + pn + Platform.LINE_SEPARATOR);
        String pid = this.getPatientID();
        if (pid != null)
            result.append(" Pat ID=" + pid + Platform.LINE_SEPARATOR);
        result.append(" Byte order=" + this.getByteOrder().toString() + Platform.LINE_SEPARATOR);
        Point3f ip = this.getImagePositionPatient(0);
        result.append(" Image position (patient)=" + "[" + ip.x + "," + ip.y + "," + ip.z + "]"
                + Platform.LINE_SEPARATOR);
        Vector3f[] iop = this.getImageOrientationPatient(0);
        result.append(" Image orientation (patient)=" + "[[" + iop[0].x + "," + iop[0].y + "," + iop[0].z + "]," +
                "[" + iop[1].x + "," + iop[1].y + "," + iop[1].z + "]," +
                "[" + iop[2].x + "," + iop[2].y + "," + iop[2].z + "]]" + Platform.LINE_SEPARATOR);
        InfoList infoList = this.getInfoList(0, false);
        result.append(infoList.toString());

        return result.toString();
    }

    /**
     * Gets the manufacturer.
     *
     * @return Manufacturer.AGILENT
     */
    @Override
    public Manufacturer getManufacturer()
    {
        return Manufacturer.AGILENT;
    }

    /**
     * Gets the description of where the image came from.
     *
     * @return the source File name, as a String.
     */
    @Override
    public String getSource()
    {
        if (this.sourceFile != null)
            return this.sourceFile.getPath();

        return UNKNOWN_VALUE;
    }

    /**
     * Gets any regions of interest (ROIs) present in the image.
     *
     * @return always null, since Varian images do not hold ROIs.
     */
    @Override
    public List<ROI> getROIs()
    {
        return null;
    }

    /*
     * Looks up an int value for a key that is surrounded by spaces, followed by an '=';
     * the value runs up to the next ';'.
     */
    private static int lookupInt(String hdr, String key)
            throws ParseException
    {
        // Spaces on both sides stop a key such as te from being found inside a longer name that
        // starts or ends with it. The first match in the header wins.
        String searchKey = " " + key + " ";
        int keyIndex = hdr.indexOf(searchKey);
        if (keyIndex >= 0)
        {
            String value = hdr.substring(keyIndex + searchKey.length());
            int valueIndex = value.indexOf("=");
            if (valueIndex >= 0)
            {
                // Only the first '=' after the key counts, and the number runs up to the next ';'.
                // Integer.parseInt accepts no spaces, so any text between the number and ';'
                // raises NumberFormatException, which callers treat like a missing key.
                value = value.substring(valueIndex + 1).trim();
                // look for end of String
                int stringEndIndex = value.indexOf(";");
                // An empty value, with ';' straight after '=', counts as not found.
                if (stringEndIndex > 0)
                {
                    return Integer.parseInt(value.substring(0, stringEndIndex));
                }
            }
        }
        throw new ParseException("key " + searchKey + " not found", 0);
    } // lookupInt()

    /*
     * Looks up a float value for a key that is surrounded by spaces, followed by an '=';
     * the value runs up to the next ';'.
     */
    private static float lookupFloat(String hdr, String key)
            throws ParseException
    {
        // Matching is the same as in lookupInt. Float.parseFloat ignores spaces around the number.
        String searchKey = " " + key + " ";
        int keyIndex = hdr.indexOf(searchKey);
        if (keyIndex >= 0)
        {
            String value = hdr.substring(keyIndex + searchKey.length());
            int valueIndex = value.indexOf("=");
            if (valueIndex >= 0)
            {
                value = value.substring(valueIndex + 1).trim();
                // look for end of String
                int stringEndIndex = value.indexOf(";");
                if (stringEndIndex > 0)
                {
                    return Float.parseFloat(value.substring(0, stringEndIndex));
                }
            }
        }
        throw new ParseException("key " + searchKey + " not found", 0);
    } // lookupFloat()

    /*
     * Looks up a String value for a key preceded by " *" and followed by a space;
     * the value is the text between the next pair of double-quotes.
     */
    private static String lookupString(String hdr, String key)
            throws ParseException
    {
        // Only a key with a '*' directly in front of it matches.
        String searchKey = " *" + key + " ";
        int keyIndex = hdr.indexOf(searchKey);
        if (keyIndex >= 0)
        {
            // look for left double-quote
            String value = hdr.substring(keyIndex + searchKey.length());
            int valueIndex = value.indexOf("\"");
            if (valueIndex >= 0)
            {
                // Spaces after the opening quote are trimmed, and the text up to the closing quote
                // is returned unchanged. An empty quoted value puts the closing quote at index 0
                // and raises ParseException, just like a missing key.
                value = value.substring(valueIndex + 1).trim();
                // look for right double-quote
                int stringEndIndex = value.indexOf("\"");
                if (stringEndIndex > 0)
                {
                    return value.substring(0, stringEndIndex);
                }
            }
        }
        throw new ParseException("key " + searchKey + " not found", 0);
    } // lookupString()

    /*
     * Looks up an int array value for a key followed by "[] ";
     * the values are the comma-separated items between the next '{' and '}'.
     */
    private static int[] lookupIntArray(String hdr, String key)
            throws ParseException
    {
        String searchKey = " " + key + "[] ";
        int keyIndex = hdr.indexOf(searchKey);
        // Index 0 cannot hold a match, because fileText always starts with the magic text and the
        // search key starts with a space.
        if (keyIndex > 0)
        {
            String value = hdr.substring(keyIndex + searchKey.length());
            // Items are taken from the first '{' to the first '}' after the key and split on
            // commas. Example: "{256, 256, 20}" gives {256, 256, 20}. Any item that is not an
            // integer raises NumberFormatException.
            value = value.substring(value.indexOf("{") + 1, value.indexOf("}"));
            String[] valueStringArray = value.split(",");
            int[] valueIntArray = new int[valueStringArray.length];
            for (int i = 0; i < valueStringArray.length; i++)
            {
                valueIntArray[i] = Integer.parseInt(valueStringArray[i].trim());
            }
            return valueIntArray;
        }
        throw new ParseException("key " + searchKey + " not found", 0);
    } // lookupIntArray()

    /*
     * Looks up a float array value for a key followed by "[] ";
     * the values are the comma-separated items between the next '{' and '}'.
     */
    private static float[] lookupFloatArray(String hdr, String key)
            throws ParseException
    {
        String searchKey = " " + key + "[] ";
        int keyIndex = hdr.indexOf(searchKey);
        if (keyIndex > 0)
        {
            String value = hdr.substring(keyIndex + searchKey.length());
            // Items are taken from the first '{' to the first '}' after the key and split on
            // commas. Any item that is not a number raises NumberFormatException.
            value = value.substring(value.indexOf("{") + 1, value.indexOf("}"));
            String[] valueStringArray = value.split(",");
            float[] valueFloatArray = new float[valueStringArray.length];
            for (int i = 0; i < valueStringArray.length; i++)
            {
                valueFloatArray[i] = Float.parseFloat(valueStringArray[i].trim());
            }
            return valueFloatArray;
        }
        throw new ParseException("key " + searchKey + " not found", 0);
    } // lookupFloatArray()

    /*
     * Looks up a String array value for a key preceded by " *" and followed by "[] ";
     * the values are the comma-separated items between the next '{' and '}', with surrounding double-quotes removed.
     */
    private static String[] lookupStringArray(String hdr, String key)
            throws ParseException
    {
        String searchKey = " *" + key + "[] ";
        int keyIndex = hdr.indexOf(searchKey);
        if (keyIndex > 0)
        {
            String value = hdr.substring(keyIndex + searchKey.length());
            value = value.substring(value.indexOf("{") + 1, value.indexOf("}"));
            String[] valueStringArray = value.split(",");
            for (int i = 0; i < valueStringArray.length; i++)
            {
                valueStringArray[i] = valueStringArray[i].trim();
                // One double-quote is removed from each end of each item, so {"x", "y"} gives {x,
                // y}. Commas inside quotes still split items.
                if (valueStringArray[i].startsWith("\""))
                    valueStringArray[i] = valueStringArray[i].substring(1);
                if (valueStringArray[i].endsWith("\""))
                    valueStringArray[i] = valueStringArray[i].substring(0, valueStringArray[i].length() - 1);
            }
            return valueStringArray;
        }
        throw new ParseException("key " + searchKey + " not found", 0);
    } // lookupStringArray()

    /**
     * Runs a simple test: takes a list of file names as args, and prints out each image.
     *
     * @param arg argument array.
     */
    public static void main(String[] arg)
    {
        for (String s : arg)
        {
            System.out.println("File: " + s);
            try
            {
                // Pixels are loaded up front so read errors show up here. The first failing file
                // ends the run with the unit-test failure status.
                VarianFdfImage vFdfImage = new VarianFdfImage(new File(s), Boolean.TRUE);
                System.out.println(vFdfImage.toString());
            }
            catch (IOException e)
            {
                System.err.println(s + ":" + e.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            catch (InvalidImageException e)
            {
                e.printStackTrace();
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }
    }
} // class VarianFdfImage
