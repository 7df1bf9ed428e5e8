package com.velsavia.apps.qfat;

import com.velsavia.image.DoubleComplex;
import com.velsavia.util.InvalidArgumentException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A multi-peak model of the spectrum of fat: the chemical shift of each peak relative to water,
 * with its relative intensity.
 * <p>
 * A spectrum file has one peak a line: its chemical shift in ppm, on the scale on which water
 * stands at {@value #WATER_PPM} ppm, then its relative intensity, separated by white space. Blank
 * lines and lines starting with '#' are ignored.
 * </p>
 */
public class FatSpectrum
{
	/**
	 * The chemical shift of water, in ppm.
	 */
	static final double WATER_PPM = 4.7;

	/**
	 * The default spectrum: six peaks at 0.8996, 1.2997, 2.1007, 2.7598, 4.3227 and 5.3001 ppm.
	 */
	public static final FatSpectrum DEFAULT = new FatSpectrum(
		new double[]{0.8996 - WATER_PPM, 1.2997 - WATER_PPM, 2.1007 - WATER_PPM,
			2.7598 - WATER_PPM, 4.3227 - WATER_PPM, 5.3001 - WATER_PPM},
		new double[]{0.087, 0.693, 0.128, 0.004, 0.039, 0.048},
		"default");

	/**
	 * The number of peaks.
	 */
	final int peakCount;

	/**
	 * The chemical shift of each peak relative to water, in ppm.
	 */
	final double[] shiftsPpm;

	/**
	 * The intensity of each peak, relative to the whole of the fat signal.
	 */
	final double[] relativeIntensities;

	/**
	 * Where the spectrum came from.
	 */
	private final String source;

	private FatSpectrum(final double[] shiftsPpm, final double[] intensities, final String source)
	{
		this.peakCount = shiftsPpm.length;
		this.shiftsPpm = shiftsPpm;
		this.source = source;
		double sum = 0.0;
		for (double intensity : intensities)
			sum += intensity;
		this.relativeIntensities = new double[intensities.length];
		for (int i = 0; i < intensities.length; i++)
			this.relativeIntensities[i] = intensities[i] / sum;
	}

	/**
	 * Reads a spectrum file.
	 *
	 * @param fileName the name of the file.
	 * @return the spectrum in the file.
	 * @throws IOException              if the file cannot be read.
	 * @throws ParseException           if a number cannot be parsed.
	 * @throws InvalidArgumentException if the file holds no peak, a line has not two numbers, or
	 *                                  the intensities are negative or sum to zero.
	 */
	public static FatSpectrum read(final String fileName)
		throws IOException, ParseException, InvalidArgumentException
	{
		final NumberFormat format = NumberFormat.getInstance(Locale.ROOT);
		final List<double[]> peaks = new ArrayList<double[]>();
		try (BufferedReader reader = new BufferedReader(new FileReader(fileName)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				final String[] fields = line.split("\\s+");
				if (fields.length != 2)
					throw new InvalidArgumentException("expected a chemical shift and an intensity in line '" + line + "'");
				final double intensity = format.parse(fields[1]).doubleValue();
				if (intensity < 0.0)
					throw new InvalidArgumentException("negative intensity in line '" + line + "'");
				peaks.add(new double[]{format.parse(fields[0]).doubleValue() - WATER_PPM, intensity});
			}
		}
		final double[] shifts = new double[peaks.size()];
		final double[] intensities = new double[peaks.size()];
		double sum = 0.0;
		for (int i = 0; i < shifts.length; i++)
		{
			shifts[i] = peaks.get(i)[0];
			intensities[i] = peaks.get(i)[1];
			sum += intensities[i];
		}
		if (sum <= 0.0)
			throw new InvalidArgumentException("no fat peak in " + fileName);
		return new FatSpectrum(shifts, intensities, fileName);
	}

	/**
	 * Reads a spectrum file.
	 *
	 * @param file the file.
	 * @return the spectrum in the file.
	 * @throws InvalidArgumentException if the file cannot be read or holds no valid spectrum.
	 */
	public static FatSpectrum fromFile(final File file)
		throws InvalidArgumentException
	{
		try
		{
			return read(file.getPath());
		}
		catch (IOException | ParseException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Gets the signal basis of water and fat at each echo time: column 0 is water's, 1, and
	 * column 1 is fat's, the sum over the peaks of their intensities times their phase factors.
	 *
	 * @param omega     the angular Larmor frequency, in radians per second.
	 * @param echoTimes the echo times, in seconds.
	 * @return the basis, indexed [echo][component].
	 */
	DoubleComplex[][] getBasis(final double omega, final float[] echoTimes)
	{
		final DoubleComplex[][] basis = new DoubleComplex[echoTimes.length][2];
		for (int t = 0; t < echoTimes.length; t++)
		{
			double real = 0.0;
			double imag = 0.0;
			for (int p = 0; p < this.peakCount; p++)
			{
				final double phase = omega * this.shiftsPpm[p] * 1e-6 * echoTimes[t];
				real += this.relativeIntensities[p] * Math.cos(phase);
				imag += this.relativeIntensities[p] * Math.sin(phase);
			}
			basis[t][0] = new DoubleComplex(1.0, 0.0);
			basis[t][1] = new DoubleComplex(real, imag);
		}
		return basis;
	}

	/**
	 * Gets the effective shift of fat from water, the intensity-weighted mean of the peaks' shifts,
	 * in the units of the given frequency: the angular shift for an angular Larmor frequency, the
	 * shift in Hz for one in Hz, and the shift in parts for 1.
	 *
	 * @param frequency the Larmor frequency.
	 * @return the effective shift.
	 */
	double effectiveShift(final double frequency)
	{
		double ppm = 0.0;
		for (int p = 0; p < this.peakCount; p++)
			ppm += this.relativeIntensities[p] * this.shiftsPpm[p];
		return frequency * ppm * 1e-6;
	}

	/**
	 * Describes the peaks, one a line, for a tool tip.
	 *
	 * @return the description, in HTML.
	 */
	String getPeaksDescription()
	{
		final StringBuilder description = new StringBuilder();
		for (int p = 0; p < this.peakCount; p++)
		{
			if (p > 0)
				description.append("<br>");
			description.append(String.format(Locale.ROOT, "%.4f ppm, relative intensity %.3f",
				this.shiftsPpm[p] + WATER_PPM, this.relativeIntensities[p]));
		}
		return description.toString();
	}

	@Override
	public String toString()
	{
		return this.source + " (" + this.peakCount + " peaks)";
	}
}
