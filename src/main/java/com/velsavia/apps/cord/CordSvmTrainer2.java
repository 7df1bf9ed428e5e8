package com.velsavia.apps.cord;

import com.velsavia.util.InvalidArgumentException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Support Vector Machine training for cord ROI selection.
 *
 */
public class CordSvmTrainer2
{
    /**
     * The name for this trainer, as used in messages.
     */
    static final String TRAINER_NAME = "SVMTrain";

    /**
     * The name of the JAR file from which the support vector model is loaded.
     */
    private static final String jarName = "cord.jar";

    /**
     * The name of the support vector model file created when this classifier is trained.
     */
    private static final String modelFileName = "cord.svm";

    /**
     * The cord image tags that identify the images used to train the SVM.
     */
    private final String[] imageTags;

    /**
     * Set to switch on verbose logging.
     */
    private final boolean verbose;

    /**
     * The folders that contain the training data.
     */
    private final File[] folders;

    /**
     * Constructor.
     *
     * @param folderNames names of folders that contain training data.
     * @param imageTags   cord image tags that identify the images used to train the SVM.
     * @param verbose     set if verbose output is required.
     *
     * @throws InvalidArgumentException if the model file cannot be written, the specified folders
     *                                  could not be found, or no image tags are given.
     */
    CordSvmTrainer2( final String[] folderNames,
                     final String[] imageTags,
                     final boolean verbose )
        throws InvalidArgumentException
    {
        // The model file is resolved against the working directory. Checking or creating it here
        // means an unwritable location is reported before any training time is spent.
        final File modelFile = new File( CordSvmTrainer2.modelFileName );

        if ( modelFile.exists() )
        {
            if ( !modelFile.canWrite() )
                throw new InvalidArgumentException( "cannot write to support vector machine file " +
                                                        CordSvmTrainer2.modelFileName );
        }
        else
        {
            try
            {
                // This creates an empty file. train() later saves the trained model under the same
                // name.
                com.velsavia.platform.Platform.createFile( modelFile.toPath() );
            }
            catch ( IOException ex )
            {
                throw new InvalidArgumentException( "cannot create support vector machine file " +
                                                        CordSvmTrainer2.modelFileName );
            }
        }

        // There is one File per name. An empty folderNames array is accepted here, and train()
        // then rejects it with "no training data found".
        this.folders = new File[ folderNames.length ];

        int index = 0;
        for ( String folderName : folderNames )
        {
            this.folders[ index ] = new File( folderName );
            // Construction stops at the first name that is missing or not a directory, so no
            // trainer is built with a partly valid folder list.
            if ( !this.folders[ index ].exists() )
                throw new InvalidArgumentException( "folder \"" + folderName + "\" does not exist" );
            if ( !this.folders[ index ].isDirectory() )
                throw new InvalidArgumentException( "\"" + folderName + "\" is not a folder" );
            index++;
        }

        // The folders are checked before the tags, so a bad folder is reported even when no tags
        // are given.
        this.imageTags = imageTags;

        if ( ( this.imageTags == null ) ||
             ( this.imageTags.length == 0 ) )
            throw new InvalidArgumentException( "cord image tag(s) must be specified" );

        this.verbose = verbose;
    }


    /**
     * Train the cord SVM using the training images, save the model and report its performance
     * on the training data.
     *
     * @throws InvalidArgumentException if there was a problem loading the training images.
     * @throws IOException              if there was an I/O error accessing the training images.
     */
    public void train()
        throws InvalidArgumentException, IOException
    {
        // load up training data
        final List<com.velsavia.math.TrainingExample> examples = new ArrayList<com.velsavia.math.TrainingExample>();
        // Samples are taken from each folder and from its immediate sub-folders only. Deeper
        // levels are never searched.
        for ( File folder : this.folders )
        {
            examples.addAll( CordSvmTrainer.loadTrainingSamples( folder, this.imageTags, TRAINER_NAME, this.verbose ) );
            // also search the immediate sub-folders
            for ( File subFolder : folder.listFiles() )
                if ( subFolder.isDirectory() )
                    examples.addAll( CordSvmTrainer.loadTrainingSamples( subFolder,
                                                                         this.imageTags, TRAINER_NAME, this.verbose ) );
        }

        // This also covers an empty folder list and folders whose images match none of the tags.
        if ( examples.size() == 0 )
            throw new InvalidArgumentException( "no training data found" );

        if ( this.verbose )
        {
            System.out.println( TRAINER_NAME + ": total number of training patches=" +
                                    examples.size() );
        }

        // shuffle the training examples
        Collections.shuffle( examples );

        // instantiate the training data structures for the svm
        final com.velsavia.svm.SvmProblem problem =
            new com.velsavia.svm.SvmProblem( examples.size() );
        // Entries are filled in the shuffled order, and the same index pairs each input with its
        // desired output.
        int index = 0;
        for ( com.velsavia.math.TrainingExample example : examples )
        {
            problem.inputs[ index ] = example.getInput();
            problem.outputs[ index ] = example.getDesiredOutput();
            index++;
        }

        // With weights and weightLabels both null, no per-label weights are passed to training.
        final double[] genCVecs = null;
        final com.velsavia.svm.SvmParameters params =
            new com.velsavia.svm.SvmParameters();
        // C-SVC with an RBF kernel. The cost and gamma set below are the values echoed in the
        // summary line.
        params.svmType = com.velsavia.svm.SvmType.C_SVC;
        params.kernelType = com.velsavia.svm.KernelType.RBF;
        params.degree = 1;
        params.probability = true;
        params.coef0 = 0;
        params.nu = 0.5;
        params.cacheSize = 1000;
        params.eps = 0.001;
        params.svrEpsilon = 0.1;
        params.shrinking = true;
        params.weightLabels = null;
        params.weights = genCVecs;
        params.cost = 100.0; // C
        params.gamma = 1.0;

        // train using our parameters and save the model
        System.out.println( TRAINER_NAME + ": " + params.toString() );
        // The line is ended with "done." only in verbose mode.
        System.out.print( TRAINER_NAME + ": training ." );
        final com.velsavia.svm.SvmModel model = com.velsavia.svm.Svm.train( problem, params );
        // The model is saved before the evaluation below, so it is written even if the report
        // fails.
        com.velsavia.svm.Svm.saveModel( CordSvmTrainer2.modelFileName, model );
        if ( this.verbose )
        {
            System.out.println( "done." );
            System.out.println( TRAINER_NAME + ": model saved to " +
                                    CordSvmTrainer2.modelFileName );
        }

        // predictValues fills two values per example. Index 0 larger than index 1 counts as a
        // positive prediction, and a desired output above zero counts as a positive label.
        final float[] svmClasses = new float[ 2 ];
        int truePositives = 0;
        int trueNegatives = 0;
        int falsePositives = 0;
        int falseNegatives = 0;
        // The evaluation reuses the training examples, so these counts measure fit to the training
        // data.
        for ( int i = 0; i < problem.count; i++ )
        {
            com.velsavia.svm.Svm.predictValues( model, problem.inputs[ i ],
                                                                          svmClasses );
            final boolean positive = problem.outputs[ i ] > 0;
            final boolean predictedPositive = svmClasses[ 0 ] > svmClasses[ 1 ];
            if ( positive && predictedPositive )
                truePositives++;
            else if ( positive && !predictedPositive )
                falseNegatives++;
            else if ( !positive && predictedPositive )
                falsePositives++;
            else
                trueNegatives++;
        }
        // Example: 80 true positives, 20 false positives and 20 false negatives give precision
        // 0.8, recall 0.8 and f = 2*0.64/1.6 = 0.8. With no true positives both are 0 or NaN, and
        // f is NaN.
        final float precision = (float)truePositives /
            (float)( truePositives + falsePositives );
        final float recall = (float)truePositives /
            (float)( truePositives + falseNegatives );
        System.out.println( "C=" + Double.toString( params.cost ) +
                                " Gamma=" + Double.toString( params.gamma ) +
                                " Sensitivity=" + Double.toString( ( (float)truePositives ) /
                                                                       ( ( (float)( truePositives + falseNegatives ) ) ) ) +
                                " Specificity=" + Double.toString( ( (float)trueNegatives ) /
                                                                       ( ( (float)( trueNegatives + falsePositives ) ) ) ) +
                                " Precision=" + Double.toString( precision ) +
                                " Recall=" + Double.toString( recall ) +
                                " f=" + Float.toString( 2 * precision * recall / ( precision + recall ) ) );
    }


    /**
     * Get the support vector machine model used to classify the cord
     *
     * @return the support vector machine model
     *
     * @throws IOException if the model could not be read.
     * @throws ParseException if the model file could not be parsed.
     */
    static com.velsavia.svm.SvmModel loadModel()
        throws IOException, ParseException
    {
        // The model is taken from the first class-path entry that ends in "cord.jar" after
        // lower-casing, exists, and contains "cord.svm". Matching entries without the model are
        // skipped, and longer names such as "xcord.jar" also match.
        final String classPath = System.getProperties().getProperty( "java.class.path" );
        final StringTokenizer tokenizer = new StringTokenizer( classPath, File.pathSeparator );
        String jarFile;
        while ( tokenizer.hasMoreTokens() )
        {
            if ( ( jarFile = tokenizer.nextToken() ).toLowerCase( java.util.Locale.US ).endsWith( jarName ) )
            {
                if ( new File( jarFile ).exists() )
                {
                    // try-with-resources closes the jar, and the reader below, even when the
                    // parsed model is returned.
                    try ( final JarFile jar = new JarFile( jarFile ) )
                    {
                        final ZipEntry model = jar.getEntry( CordSvmTrainer2.modelFileName );
                        if ( model != null )
                        {
                            try ( final InputStream is = jar.getInputStream( model );
                                  final BufferedReader in = new BufferedReader( new InputStreamReader( is ) ) )
                            {
                                return com.velsavia.svm.Svm.loadModel( in );
                            }
                        }
                    }
                }
            }
        }
        // This is reached only when no class-path entry yields the model. The cord.svm file
        // written by train() in the working directory is not read here.
        throw new IOException( "support vector machine " + modelFileName + " not found" );
    }


    /**
     * Train the cord ROI selection support vector machine classifier with hard-coded settings.
     *
     * @param args arguments - not used.
     */
    public static void runTraining( final String[] args )
    {
        // set up hard-coded training parameters
        final String[] folders = new String[] {"/home/jdoe/images/Spinal_cord_per_Alex/"};
        final String[] imageTags = new String[] {"mpr_ax1mm.", "mpr_ax_rec"};
        final boolean verbose = true;

        try
        {
            final CordSvmTrainer2 trainer =
                new CordSvmTrainer2( folders, imageTags, verbose );
            trainer.train();
        }
        catch ( InvalidArgumentException | IOException e )
        {
            // The JVM ends with a non-zero status after the stack trace is printed.
            e.printStackTrace();
            System.exit( -1 );
        }
    }
}
