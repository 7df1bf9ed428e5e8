package com.velsavia.dicomdir;

import com.velsavia.apps.convert.ImageTreeFrame;
import com.velsavia.dicom.db.DatabaseManagerFrame;
import com.velsavia.image.InvalidImageException;
import com.velsavia.util.Beep;
import com.velsavia.util.MonitorWorker;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * JTree that contains image information.
 */
public class SeriesTree extends JTree implements DragGestureListener
{
	
	/** DragSource object for implementing drag and drop */
	DragSource dragSource = DragSource.getDefaultDragSource();
	
	static final DragSourceHandler dragHandler = new DragSourceHandler();
	
	/**
	 * Constructor.
	 */
	public SeriesTree(javax.swing.tree.TreeNode root)
	{
		super(root);
		
		// Set this JTree component as a drag source
		this.dragSource.createDefaultDragGestureRecognizer(
				this,
				DnDConstants.ACTION_COPY_OR_MOVE, this);
		
		this.setAutoscrolls(true); // enable autoscroll
	}
	
	
	/**
	 * Constructor.
	 */
	public SeriesTree(TreeNode root,
					  DatabaseManagerFrame dbTool)
	{
		super(root);
		
		this.setAutoscrolls(true); // enable autoscrolling
		
	} // constructor
	
	
	/**
	 * Gets the selected node and initiates a drag of it.
	 *
	 * @param e the drag gesture event.
	 */
	public void dragGestureRecognized(DragGestureEvent e)
	{
		TreePath path = this.getSelectionPath();
		if (path == null)
		{
			Beep.boop();
			return;
		}
		
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
		// Only RecordNode nodes can be dragged; any other selected node starts nothing and gives
		// no beep.
		if (node instanceof RecordNode)
			this.dragSource.startDrag(e, DragSource.DefaultCopyDrop, (RecordNode) node, dragHandler);
	}
	
	
	/**
	 * Builds the DicomImageTree from the files in the supplied array.
	 *
	 * @param rootNode    the tree root node to add image records to.
	 * @param f           array of image files or directories.
	 * @param statusOutS  where output messages should be written.
	 * @param errorOutS   where error messages should be written.
	 * @param verbose     if set (interactive mode) then error messages are written.
	 */
	static public void loadFiles(DefaultMutableTreeNode rootNode,
								 File[] f,
								 PrintStream statusOutS,
								 PrintStream errorOutS,
								 boolean verbose)
	{
		// With no frame and no worker there is no progress display and no cancellation.
		SeriesTree.loadFiles(rootNode, f, statusOutS, errorOutS, (ImageTreeFrame) null, (MonitorWorker) null, verbose);
	} // loadFiles
	
	
	/**
	 * Builds the DicomImageTree from the files in the supplied array.
	 *
	 * @param rootNode    the tree root node to add image records to.
	 * @param f           array of image files or directories.
	 * @param statusOutS  where output messages should be written.
	 * @param errorOutS   where error messages should be written.
	 * @param tool        called to update status (may be null).
	 * @param worker      the background worker (may be null)
	 * @param verbose     if set (interactive mode) then error messages are written.
	 */
	static public void loadFiles(DefaultMutableTreeNode rootNode,
								 File[] f,
								 PrintStream statusOutS,
								 PrintStream errorOutS,
								 ImageTreeFrame tool,
								 MonitorWorker worker,
								 boolean verbose)
	{
		int nFilesFound = 0;
		
		// Find the number of files we're going to try to read. This is needed so that we can
		// give some progress information to the user.
		for (int i = 0; i < f.length; ++i)
			nFilesFound += countFiles(f[i], worker);
		
		// now load all the files
		
		if (worker != null)
			worker.setAction("Reading files ...", 0, nFilesFound);
		
		// initialise a thread-safe counter of files read
		AtomicInteger nFilesRead = new AtomicInteger();
		
		SeriesTree.loadFileArray(rootNode,
				f,
				statusOutS,
				errorOutS,
				tool,
				worker,
				verbose,
				nFilesFound,
				nFilesRead);
	} // loadFiles
	
	
	/**
	 * Populates the DicomImageTree from the array of files f.
	 *
	 * @param rootNode    the top of the tree.
	 * @param f           the array of files.
	 * @param statusOutS  where information is written.
	 * @param errorOutS   where errors are written.
	 * @param tool        where status is written (may be null).
	 */
	private static void loadFileArray(DefaultMutableTreeNode rootNode,
									  File[] f,
									  PrintStream statusOutS,
									  PrintStream errorOutS,
									  ImageTreeFrame tool,
									  MonitorWorker worker,
									  boolean verbose,
									  int nFilesFound,
									  AtomicInteger nFilesRead)
	{
		int n = 0;
		
		if (f != null)
		{
			n = f.length;
			for (int i = 0; i < n; ++i)
			{
				// Checked before each entry so a cancel takes effect between top-level files; null
				// entries are skipped.
				if (worker != null)
					worker.checkCancelled();
				if (f[i] != null)
					SeriesTree.loadFile(rootNode, f[i],
							statusOutS,
							errorOutS,
							tool,
							worker,
							verbose,
							nFilesFound,
							nFilesRead);
			}
		}
	} // loadFileArray
	
	
	/**
	 * Populates the DicomImageTree from the single file.
	 *
	 * @param rootNode    the top of the tree.
	 * @param f           the file.
	 * @param statusOutS  where information is written.
	 * @param errorOutS   where errors are written.
	 * @param tool        where status is written (may be null).
	 * @param worker      the background worker (may be null).
	 */
	static void loadFile(DefaultMutableTreeNode rootNode,
						 File f,
						 PrintStream statusOutS,
						 PrintStream errorOutS,
						 ImageTreeFrame tool,
						 MonitorWorker worker,
						 boolean verbose,
						 int nFilesFound,
						 AtomicInteger nFilesRead)
	{
		if (f.isDirectory())
		{
			String[] l = f.list();
			
			// list() returns null when the directory cannot be read; such a directory then adds
			// nothing and is not reported.
			if (l != null)
			{
				int n = l.length;
				
				for (int i = 0; i < n; ++i)
				{
					if (worker != null)
						worker.checkCancelled();
					
					SeriesTree.loadFile(rootNode, new File(f, l[i]),
							statusOutS,
							errorOutS,
							tool,
							worker,
							verbose,
							nFilesFound,
							nFilesRead);
				}
			}
		} // directory
		else
		{ // not a directory - a real file
			// Counted before the read, so files that fail or are not images still advance the
			// progress.
			nFilesRead.incrementAndGet();
			try
			{
				if (tool != null)
				{
					// Integer division: 37 read of 250 found gives 3700 / 250 = 14%. Requiring
					// more than one file also keeps zero out of the divisor.
					if (nFilesFound > 1)
						tool.showStatus("Read " + nFilesRead.get() * 100 / nFilesFound + "%");
					else
						tool.showStatus("Reading ... ");
				}
				
				if (worker != null)
					worker.checkCancelled("Reading file " + Integer.toString(nFilesRead.get()) + ": " + f.getName(),
							nFilesRead.get());
				
				ImageInfo image = ImageImporter.readImage(f, worker, false);
				
				// add it to the tree of images
				PatientRecord patientRecord = new PatientRecord(image);
				DefaultMutableTreeNode patientNode = SeriesTree.addSorted(rootNode,
						new DefaultMutableTreeNode(patientRecord));
				
				SeriesInfo seriesRecord = new SeriesInfo(image);
				// addSorted may return an existing series node, so the count incremented below
				// belongs to the record already in the tree and grows by one for each file that
				// lands in that series; the acquisition node works the same way.
				DefaultMutableTreeNode seriesNode = SeriesTree.addSorted(patientNode,
						new RecordNode(seriesRecord, RecordNode.nodeFlavor));
				
				((SeriesInfo) seriesNode.getUserObject()).incrementImageCount();
				
				AcquisitionRecord acquisitionRecord = new AcquisitionRecord(image);
				SliceInfo sliceInfo = new SliceInfo(image);
				
				DefaultMutableTreeNode acquisitionNode = SeriesTree.addSorted(seriesNode,
						new RecordNode(acquisitionRecord, RecordNode.nodeFlavor));
				
				((AcquisitionRecord) acquisitionNode.getUserObject()).incrementImageCount();
				
				// insert the slice into the tree inn a sorted way
				DefaultMutableTreeNode node = null;
				Enumeration childEnum = acquisitionNode.children();
				int idx = 0;
				// The index moves past every existing slice that compares equal or lower, so a
				// slice equal to one already present goes after it; unlike addSorted, equal slices
				// are all kept. Every child of an acquisition node must hold a SliceInfo or the
				// cast fails.
				while (childEnum.hasMoreElements() && sliceInfo.compareRecord((SliceInfo) ((DefaultMutableTreeNode) childEnum.nextElement()).getUserObject()) >= 0)
					idx++;
				
				acquisitionNode.insert(new RecordNode(sliceInfo, RecordNode.nodeFlavor), idx);
				
				if (verbose && statusOutS != null)
				{
					// Locking the stream keeps each message a whole line when several loads write
					// at once.
					synchronized (statusOutS)
					{
						statusOutS.println(f.toString() + ": loaded " + image.getImageTypeName() + " image.");
					}
				}
						
			} // try to read the image
			catch (FileNotFoundException e)
			{
				if (verbose && errorOutS != null)
				{
					synchronized (errorOutS)
					{
						errorOutS.println(f.toString() + ": file not found.");
					}
				}
			}
			catch (InvalidImageException e)
			{
				// An unrecognised file is reported on the status stream, not the error stream, and
				// only in verbose mode; otherwise it is skipped silently.
				if (verbose && statusOutS != null)
				{
					synchronized (statusOutS)
					{
						statusOutS.println(f.toString() + ": not a recognised format.");
					}
				}
			}
			
		} // reading a real file
		
	} // loadFile
	
	
	/**
	 * Counts the number of files in f.
	 *
	 * @param f      the file.
	 * @param worker the background worker (may be null).
	 */
	private static int countFiles(File f,
								  MonitorWorker worker)
	{
		if (worker != null)
			worker.checkCancelled();
		
		if (f.isDirectory())
		{
			String[] l = f.list();
			
			int n = 0;
			if (l != null)
			{
				for (int i = 0; i < l.length; i++)
				{
					n += SeriesTree.countFiles(new File(f, l[i]), worker);
				}
				
			}
			return n;
		}
		else
		{ // it's not a directory
			// Every non-directory counts as one, whether or not it later reads as an image, so the
			// total matches what loadFile increments.
			return 1;
		}
	} // countFiles
	
	
	/**
	 * Adds treeNode into the supplied parent DefaultMutableTreeNode sorted by ascending key.
	 * <p>
	 * If there is already a DefaultMutableTreeNode with the same key as treeNode, then the
	 * other treeNode is returned, instead of treeNode.
	 *
	 * @param parent   the parent DefaultMutableTreeNode object to which treeNode should be added in a sorted fashion.
	 * @param treeNode DefaultMutableTreeNode object to sort into parent.
	 * @return DefaultMutableTreeNode, which is the inserted treeNode, or an existing node, if any.
	 */
	public static DefaultMutableTreeNode addSorted(DefaultMutableTreeNode parent,
												   DefaultMutableTreeNode treeNode)
	{
		// Locking the parent makes the search and the insertion one step for threads that lock the
		// same parent, so two of them cannot both miss a match and add the same record twice.
		synchronized (parent)
		{
			// look through all the nodes for one whose user object matches the one supplied
			Enumeration childEnum = parent.children();
			DefaultMutableTreeNode foundNode = null;
			while (childEnum.hasMoreElements())
			{
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) childEnum.nextElement();
				// A child that compares equal (result 0) is taken as the same record: it is
				// returned and the supplied node is dropped. This is how files of one patient,
				// series or acquisition merge. All user objects must be DicomRecords.
				if (((DicomRecord) treeNode.getUserObject()).compareTo((DicomRecord) child.getUserObject()) == 0)
				{
					// we found a node whose image is the same
					return child; // return it now, as no need to do anything
				}
			}
			
			// if we get here, we haven't found an existing node, so we have to insert
			
			// find where to put the new node
			int index = 0;
			childEnum = parent.children();
			while (childEnum.hasMoreElements())
			{
				DefaultMutableTreeNode thisNode = (DefaultMutableTreeNode) childEnum.nextElement();
				// Stops at the first child that sorts after the new node, so the node goes in
				// front of it and ascending children stay ascending. If no child is larger, index
				// ends at the child count and the node is appended.
				if (((DicomRecord) treeNode.getUserObject()).compareTo((DicomRecord) thisNode.getUserObject()) < 0)
					break;
				index++;
			} // while child node available
			
			// add the new node at index
			parent.insert(treeNode, index);
			
			return treeNode;
		} // synchronized
	} // addSorted(DefaultMutableTreeNode, DefaultMutableTreeNode)
	
} // end of SeriesTree class
