package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancelledException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.UIScaling;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Performs 2 or 3D Median filtering of an image.
 * In 2-D filtering mode, each slice is kernel-ed separately.
 * 
 */
public final class MedianFilter extends AbstractKernelFilter implements SpatialFilter
{
    // kernel dimensions: columns, rows, slices
    private final int[] kernelSize = {1, 1, 1};

    private MedianFilter()
    {
    	super(BoundaryCondition.FIXED);
    }

    /**
     * Constructor: set the parameters for the filter.
     *
     * @param kernelSize the dimensions of the filter kernel
     * @param bc	 the boundary condition
     */    
    public MedianFilter(final int[] kernelSize, final BoundaryCondition bc)
    {
    	super(bc);
    	// Only the first three sizes are used; missing ones stay 1, so {3, 7} gives a 3x7x1
    	// kernel. An even size has no centre voxel, so it is rejected.
    	for (int i = 0; i < kernelSize.length && i < 3; i++) {
    		this.kernelSize[i] = kernelSize[i];
    		if (kernelSize[i] % 2 == 0) // check the kernel size is odd
		        throw new IllegalArgumentException("kernel size must be odd");
    		else if (kernelSize[i] < 0)
		        throw new IllegalArgumentException("kernel size must be positive");
    	}	
    }
       
    @Override
    public int getNKernelCols()
    {
    	return this.kernelSize[0];
    }
    
    @Override
    public int getNKernelRows()
    {
    	return this.kernelSize[1];
    }

    @Override
    public int getNKernelSlices()
    {
    	return this.kernelSize[2];
    }
    


    /**
     * Factory method for constructing MedianFilter objects from the filter command line options.
     * <p>
     * If no options have been provided, a default MedianFilter object will be constructed.
     *
     * @param commandLine the CommandLine object to parse, containing the filter options.
     *
     * @param inputImage  image to filter.
     *
     * @return an appropriate MedianFilter object
     *
     */
    public static MedianFilter newInstance(final CommandLine commandLine,
					   final ReadableImage inputImage) throws InvalidArgumentException
    {
	// With the 3-D option the kernel is a cube; otherwise it spans one slice, so each slice is
	// filtered on its own.
	boolean filter3D = commandLine.hasOption(FilterSelection.THREE_D_OPTION.getOpt());
    int kernelSize = FilterSelection.getKernelSize(commandLine);

    if(filter3D)
	    return new MedianFilter(new int[]{kernelSize, kernelSize, kernelSize}, BoundaryCondition.FIXED);
    else 
	    return new MedianFilter(new int[]{kernelSize, kernelSize, 1}, BoundaryCondition.FIXED);
    }

    /** 
     * Performs median filtering, in place, on the given 3D image.
     *
     * @param data 			 array of 3D image pixels, indexed as data[slice * nRows * nCols + row * nCols + col].
     *         				 The image will be filtered in-place, so data will be overwritten.
     * @param nCols			 number of columns.
     * @param nRows			 number of rows.
     * @param nSlices        number of slices.
     * @param monitor   	 if not null, a MonitorWorker that can be checked for cancellations.
     * @param verbose		 if true, output text messages about the progress to standard output.
     * @throws CancelledException if the filtering was cancelled.
     */
	@Override
	public void filterInPlaceFloat(final float[] data, 
								   final int nCols, 
								   final int nRows,
								   final int nSlices,
                                   final MonitorWorker monitor, 
                                   final boolean verbose)
    	throws CancelledException
	{
		int voxelsPerJob;	// number of voxels handled by each job
	    int nJobs;			// number of parallel jobs
	     
	    final int nKernelCols = this.getNKernelCols();
	    final int nKernelRows = this.getNKernelRows();
	    final int nKernelSlices = this.getNKernelSlices();
	    
	    // Kernel half-widths, e.g. size 7 gives 3, so offsets run from -3 to +3; size 1 gives 0,
	    // so that axis uses only the voxel's own row, column or slice.
	    final int colK = (nKernelCols-1)/2; 
	    final int rowK = (nKernelRows-1)/2;
	    final int sliceK = (nKernelSlices-1)/2;
	    
	    final int nVoxelsPerSlice = nRows*nCols;
	    final int nVoxels = nVoxelsPerSlice * nSlices;
	    // Medians are written to a separate buffer so every job reads only unfiltered neighbours
	    // from data; writing back in place would make a voxel's median depend on neighbours
	    // already filtered.
	    final float[] outPixels = new float[nVoxels];
	    
	    // Passed the largest half-width, e.g. 2 for a 5x5x1 kernel.
	    SpatialFilter.removeNaNs(data, nCols, nRows, nSlices, Math.max(Math.max(colK, rowK), sliceK), bc, monitor, verbose); 
		    
		nJobs = Runtime.getRuntime().availableProcessors();
		// Ceiling so the ranges cover every voxel, e.g. 1001 voxels on 8 processors gives 126 per
		// job, with the last job taking 119.
		voxelsPerJob = (int)Math.ceil((double)nVoxels/((double)nJobs));
		ExecutorService taskExecutor = Executors.newFixedThreadPool(nJobs);
		// About 30 dots are printed in total, shared across all jobs.
		final int nDotsJ = Math.max(1, nVoxels/30);	// voxels per progress dot
		for (int startVoxnum = 0; startVoxnum < nVoxels; startVoxnum += voxelsPerJob) {
			final int startVoxnumFinal = startVoxnum;
			// Clamp so the final range ends at the last voxel.
			final int endVoxnumFinal = Math.min(startVoxnumFinal + voxelsPerJob, nVoxels);
			
			// The Thread is handed to the pool as a Runnable; its run() executes on a pool thread.
			Thread t = new Thread() {				
				@Override
				public void run() {   
					try {
						// One list per job, cleared for each voxel so it is not reallocated;
						// capacity is the full kernel volume.
						List<Double> dataList = new ArrayList<>(nKernelCols*nKernelRows*nKernelSlices);
						
						// ct counts voxels for the monitor; only the job starting at voxel 0
						// checks for cancellation, so the other jobs run to the end of their
						// range.
						for (int i = startVoxnumFinal, ct=0; i < endVoxnumFinal; i++) {
				    		// Decode the flat index, e.g. nCols 4 and nRows 3 (12 per slice): i =
				    		// 17 gives c = 1, r = 5 / 4 = 1, p = 1, since 1*12 + 1*4 + 1 = 17.
				    		int c = i % nCols;
				    		int r = (i % nVoxelsPerSlice) / nCols;
				    		int p = i / nVoxelsPerSlice;
				    		
				    		if (startVoxnumFinal == 0 && monitor != null) {
				    			monitor.checkCancelled(ct++);
							}
				    		
				    		if (verbose && (i % nDotsJ == 0))
								System.out.print(".");		// update progress
				         
				    		dataList.clear();
				    		for (int j = 0; j < nKernelSlices; j++) {
				    			int filtpz = bc.getIndex(p+j-sliceK, nSlices);
				    			if (filtpz < 0 || filtpz >= (nSlices))
				    				continue;		            	         
				    			int pzOff = filtpz * nVoxelsPerSlice;
				    			for (int k = 0; k < nKernelRows; k++) {
				    				int filtr = bc.getIndex(r+k - rowK, nRows);
				    				if (filtr < 0 || filtr >= (nRows))
				    					continue;
				    				int rOff = pzOff + filtr * nCols;
				    				for (int l = 0; l < nKernelCols; l++) {
				    					int filtc = bc.getIndex(c+l-colK, nCols);
				    					if (filtc < 0 || filtc >= (nCols))
				    						continue;
				    					dataList.add((double)data[rOff + filtc]);
			    					}			
				    			}
	    			}
	    			// Neighbours that bc.getIndex maps outside the image are skipped, so near
	    			// edges the list can hold fewer values than the kernel volume, and an even
	    			// count.
	    			int mid = dataList.size()/2;
	    			
	    			//sort array and get median value
	    			Double[] dataArray = dataList.stream().sorted().toArray(Double[]::new);
	    			// An odd count takes the middle value; an even count averages the two middle
	    			// values, e.g. sorted {1, 2, 5, 9} gives mid 2 and (2 + 5) / 2 = 3.5.
	    			if (dataArray.length%2 != 0)
			        	outPixels[i] = dataArray[mid].floatValue();
	    			else if (mid > 0)
		        		outPixels[i] = (float)(dataArray[mid - 1]+dataArray[mid])/2;
	    			else
	    				outPixels[i] = dataArray[mid].floatValue();
	    		}
	    	}
	    	catch (CancelledException e) { 
	    		;
	    	}
			catch (Throwable t) {
				// Any other failure in a job ends the whole program with an internal-error status.
				t.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
	    }};
	    t.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
	    taskExecutor.submit(t);
	}
	
	// No further jobs are accepted; those already submitted still run to completion.
	taskExecutor.shutdown();
	
	try {
		// Waits at most 10 minutes; an interrupt while waiting is reported as a cancellation.
		if (!taskExecutor.awaitTermination(10,TimeUnit.MINUTES)) {
			taskExecutor.shutdownNow();
			throw new CancelledException("timed out");
		}
	}
	catch (InterruptedException e) { 
		throw new CancelledException("interrupted");
	}					

	if (monitor != null) {
   		if (monitor.isCancelled())
   			throw new CancelledException("filter cancelled");
   	}	
		
	// put filtered pixels back into pixels array
	for (int i = 0; i < nVoxels; i++) {
		data[i] = outPixels[i];
	}
	
	}
    
    /**
     * Gets a string representation of this MedianFilter.
     *
     * @return a String representation of this MedianFilter.
     */
    @Override
    public String toString()
    {
        // E.g. "MedianFilter kernel 3x7x1".
        return this.getClass().getSimpleName() + " kernel " + kernelSize[0] + "x" + kernelSize[1] + "x" + kernelSize[2];
    }
    
    /**
     * Gets the short name of this filter's command line option.
     * 
     * @return short name of this filter's command line option.
     */
    public static String getOptionName()
    {
    	return "median";
    }
    
    private static final Options OPTIONS = new Options();
    static {       	
       	OPTIONS.addOption(FilterSelection.KERNEL_SIZE_OPTION);
       	OPTIONS.addOption(FilterSelection.THREE_D_OPTION);
    }
    
    /**
     * Gets the Options for this filter.
     * <p>
     * These are the parameters appropriate to specify the MedianFilter on a command line.
     *
     * @return the Options.
     *
     */
    public static Options getOptions()
    {
        return OPTIONS;
    }

    /**
     * Gets the specifier panel for this filter.
     * <p>
     * The panel allows applications to specify the kernel size and whether the filter is 2-D or 3-D.
     *
     * @param name a mandatory String that is used as the prefix to a set of Preferences that are used to store the
     *             parameters of the filter.
     *             These must be specified, as each Filter in an application must have a unique name.
     * @return the panel.
     */
    public static SpecifierPanel getSpecifierPanel(String name)
    {
        return new MedianSpecifierPanel(name);
    }

    /** 
     * Get a short string describing this filter.
     * 
     * @return a String describing the filter.
     */
        public static String getName()
        {
    	return "Median";
        }
        
	/**
	 * Test harness for this class.
	 */
	public static void main(String[] args)
    	{
        System.out.println("Testing " + MedianFilter.class.getName());
        MedianFilter mf2 = new MedianFilter(new int[]{3, 7}, BoundaryCondition.FIXED);
        System.out.println("3x7 2-D filter is " + mf2.toString());
        MedianFilter mf3 = new MedianFilter(new int[]{1, 5, 17}, BoundaryCondition.FIXED);
        System.out.println("1x5x17 3-D filter is " + mf3.toString());
        System.out.println(MedianFilter.class.getName() + " PASSED.");

		System.exit(ExitStatus.NORMAL.getStatus());
	}
	
	/** 
	 * SpecifierPanel class for MedianFilter.
	 */
	public static class MedianSpecifierPanel extends SpecifierPanel
	{
        private final JRadioButton twoDButton = new JRadioButton("2-D filter");
        private final JRadioButton threeDButton = new JRadioButton("3-D filter");
        private static final String THREE_D_PREFERENCE_NAME = "median3D";
        private static final boolean DEFAULT_THREE_D = false;

		private final JComboBox<Integer> kernelSizeComboBox;
		private final String preferencesNodeName;
	    
		MedianSpecifierPanel(final String name)
		{
	    	super();
	    	
	        // kernel sizes to choose from
	        Integer[] kernels = {3, 5, 7, 9, 11, 13, 15};

	        kernelSizeComboBox = new JComboBox<Integer>(kernels);
	    	kernelSizeComboBox.setToolTipText("Select the filter kernel size");

	        this.setLayout(new GridBagLayout());
	    	
	    	this.preferencesNodeName = name;
            Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
	        
	        ButtonGroup filterTypes = new ButtonGroup();
	        filterTypes.add(twoDButton);
	        filterTypes.add(threeDButton);
	        twoDButton.setToolTipText("Select a 2-D median filter");
	        threeDButton.setToolTipText("Select a 3-D median filter");	
	        // doClick restores the saved choice and guarantees one button in the group is
	        // selected.
	        if (prefs.getBoolean(THREE_D_PREFERENCE_NAME, DEFAULT_THREE_D))
	            threeDButton.doClick();
	        else
	            twoDButton.doClick();
	    	
	    	// lay out the panel
			GridBagConstrainer.constrain(this, twoDButton, 
			  		0, 0, 
			  		1, 1, 
			  		GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 
			  		1.0, 0.0, 
			  		0, UIScaling.scaleInt(10), 0, UIScaling.scaleInt(5));			  		
			
			GridBagConstrainer.constrain(this, threeDButton, 
			    		0, 1, 
			    		1, 1, 
			    		GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 
			    		1.0, 0.0, 
			    		0, UIScaling.scaleInt(10), 0, UIScaling.scaleInt(5));			  						
	    	GridBagConstrainer.constrain(this, new JPanel(), 
			    		0, 2, 
			    		1, 1, 
			    		GridBagConstraints.VERTICAL, GridBagConstraints.WEST, 
			    		0.0, 1.0, 
			    		0, 0, 0, 0);
			    
	    	// kernel size label and combo box
			GridBagConstrainer.constrain(this, new JLabel("Kernel size: "),
	      		1, 0, 
	      		1, 1, 
	      		GridBagConstraints.NONE, GridBagConstraints.WEST, 
	      		0.0, 0.0, 
	      		0, 0, 0, 0);		

			GridBagConstrainer.constrain(this, kernelSizeComboBox, 
			  		2, 0, 
			  		1, 1,
			  		GridBagConstraints.NONE, GridBagConstraints.WEST, 
			  		0.0, 0.0, 
			  		0, 0, 0, 0);		
			    
			GridBagConstrainer.constrain(this, new JPanel(), 
			    	1, 1, 
			    	2, 3, 
			    	GridBagConstraints.BOTH, GridBagConstraints.WEST, 
			    	1.0, 1.0, 
			    	0, 0, 0, 0);
					    
			// filler
			GridBagConstrainer.constrain(this, new JPanel(), 
			    	3, 0, 
			    	1, 3, 
			    	GridBagConstraints.BOTH, GridBagConstraints.WEST, 
			    	1.0, 1.0, 
			    	0, 0, 0, 0);	            
		}
	    	
	    /**
	     * Gets the median filter with the options specified by this panel.
	     * 
	     *
	     * @return a median filter.
	     */
	    @Override
	    public SpatialFilter getFilter(final ReadableImage inputImage)
	    {
	    	MedianFilter filter = null;
	        
	        int kernelSize = (Integer)kernelSizeComboBox.getSelectedItem();
	        
	        if (twoDButton.isSelected())
	        	filter = new MedianFilter(new int[]{kernelSize, kernelSize, 1}, BoundaryCondition.FIXED);
	        else
	        	filter = new MedianFilter(new int[]{kernelSize, kernelSize, kernelSize}, BoundaryCondition.FIXED);

            // Only the 2-D/3-D choice is saved, and only when a filter is built; the kernel size
            // is not stored.
            Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
            prefs.putBoolean(THREE_D_PREFERENCE_NAME, threeDButton.isSelected());
            
	        return filter;
	    }
	    
	}// MedianSpecifierPanel
  
} // end of MedianFilter class
