package com.velsavia.license;

import com.velsavia.platform.Platform;
import com.velsavia.platform.Platform;
import com.velsavia.util.JTextAreaOutputStream;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Represents a node-locked or floating license.
 * <p>
 * To get a license to run a program, use {@link #getLicense} as follows:
 * <pre>
 * License license = License.getLicense("some_program_name", some_program_version);
 * if (license == (License)null)
 * {
 *    // report something to user here
 *    System.exit(1);
 * }
 * </pre>
 * A license file holds a line that looks like this:
 * <pre>
 *    <code>FEATURE some_program_name some_version 12-Dec-2001 license_key HOSTID host_id ISSUER issuer [MAXUSERS n]</code>
 * </pre>
 * which is searched for in the following locations:
 * <ul>
 *    <li> the file specified by setting the Java system property <code>license.filename</code>,
 *    <li> the file <code>license.txt</code> in your home directory, or
 *    <li> the file <code>license.txt</code> in each class path directory, or in the
 *         directory holding each class path file.
 * </ul>
 * If the java system property <code>license.debug</code> is set to anything other than
 * <code>false</code>, then licensing will print out information as to what it is doing.
 * <p>
 * If no valid license can be found, <code>null</code> is returned.
 */
public class License
{
   /** Name of the system property to get the license file location. */
   public static final String FILENAME_PROPERTY = "license.filename";

   /** Name of the system property to set debugging mode. */
   public static final String DEBUG_PROPERTY = "license.debug";
   
   /** The filename to search for. */
   public static final String LICENSE_FILE_NAME = "license.txt";
   
   
   // Some things we need in the preferences
   static final String PREFERENCES_NODE = "/com/velsavia/apps/jim";
   private static final String CAL_MIN_KEY = "calMin";
   
   // license file keywords
   static final String FEATURE_KEYWORD = "FEATURE";
   static final String HOSTID_KEYWORD = "HOSTID";
   static final String ISSUER_KEYWORD = "ISSUER";
   static final String MAXUSERS_KEYWORD = "MAXUSERS";
   private static final SimpleDateFormat DATE_FORMAT = 
      (SimpleDateFormat) DateFormat.getDateInstance( DateFormat.SHORT, Locale.US );
   
   /**
    * Number of extra days grace before license actually expires.
    * This gives a chance to do something about receiving a new
    * license before the old one expires.
    */
   static final int GRACE_DAYS = 3;
   
   /** The parsed program name. */
   private final String programName;
   
   /** The parsed program version. */
   private final int version;
   
   /** The parsed expiry date. */
   private final Date expiryDate;

   /** The unique Host ID to which the license is locked. */
   private final String hostId;
   
   /** The max. number of users for floating license (not positive if node-locked). */ 
   private final int maxUsers;

   // private static fields
   
   /** Time recorded by the previous run, used to detect a clock that has been rolled back. */
   private static long calMinTime = (new Date()).getTime();

   // static initializer
   static
   {
      Preferences preferences = Preferences.userRoot().node( PREFERENCES_NODE );
      calMinTime = preferences.getLong( CAL_MIN_KEY,
                                        (new Date()).getTime() ); // never stored => now
      
      // store the current time for the next run
      preferences.putLong( CAL_MIN_KEY,
                           (new Date()).getTime() );  // now
      
      DATE_FORMAT.applyPattern( "dd-MMM-yyyy" );
   }
   
   /**
    * Returns a node-locked license for the given program name and version number for this machine,
    * or null if none found.
    * <p>
    * See {@link License} documentation for more details.
    * @param programName  the name of the program to get a license for.
    * @param version  the program version number.
    * @return a valid License object for this program on this machine, or null if no license found.
    *
    */
   public static License getLicense( final String programName,
                                     final int version )
   {
      return findLicense( programName, version, false );
   }
   
   /**
    * Returns a license for the given program name and version number.
    * <p>
    * See {@link License} documentation for more details.
    * @param programName  the name of the program to get a license for.
    * @param version  the program version number.
    * @param floating set to request a floating license, clear for a node-locked license.
    * @return a valid License object for this program on this machine, or null if no license found.
    *
    */
   public static License findLicense( final String programName,
                                      final int version,
                                      final boolean floating )
   {
      boolean debug = isDebugEnabled();
      
      // first try quietly...
      String hostId = null;
      try
      {
         hostId = Platform.getHostID();
         
         if ( debug )
            System.out.println( "License debug: licensing Host ID is " + hostId );
         
         License license = License.resolveLicense( hostId, programName, version, floating, null, null );
            
         if ( license != null )
            return license;
            
      }
      catch ( IOException e )
      {
         if ( debug )
            System.out.println( "License debug: Platform.getHostID() threw IOException: " + e.getMessage() );
      }
         
      // no license found quietly - try again, reporting the problems
      if ( debug )
         System.out.println( "License debug: no node-locked or dongle license." );
      
      return License.resolveLicense( hostId, programName, version, floating, System.out, System.out );
   }

   
   /**
    * Attempts to get a License object of the given program name and version
    * @param hostId  the Host ID for this machine
    * @param programName the program name to get a license for
    * @param version  the program version
    * @param floating set to request a floating license, clear for a node-locked license.
    * @param debugStream print out debug messages to this stream
    * @param messageStream print out error messages (with possible best fix) to this stream
    * @return a valid License object, or <code>null</code> if no valid license found
    */
   private static License resolveLicense( String hostId, 
                                          final String programName,
                                          final int version, 
                                          final boolean floating,
                                          final PrintStream debugStream,
                                          final PrintStream messageStream )
   {
      boolean debug = isDebugEnabled();

      if ( ( debug ) && ( debugStream != null ) )
         debugStream.println( "License debug: this JVM is running under " + Platform.CURRENT.getOsName() );

      String reason = "License denied for " + programName + " v. " + version + "." + Platform.LINE_SEPARATOR +
                      "OS=" + System.getProperty( "os.name" ) + ", version " 
                                     + System.getProperty( "os.version" ) 
                                     + ", arch=" + System.getProperty( "os.arch" ) + Platform.LINE_SEPARATOR;
      String message = "";
      try
      {
         if ( hostId != null )
         {
            reason += "This computer's Host ID is \"" + hostId + "\"" + Platform.LINE_SEPARATOR +
                      "e-mail this to license@vendor.example to receive a license file." + Platform.LINE_SEPARATOR;

            if ( ( new Date() ).getTime() + 1000l * 60l * 60l * 24l < calMinTime )
            {
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: license has expired." );
               throw new LicenseException( reason + "License has expired." );
            }

            reason += "No license was found." + Platform.LINE_SEPARATOR + Platform.LINE_SEPARATOR +
                      "These are the places I looked for a valid license, with their respective error messages:" + Platform.LINE_SEPARATOR;

            // look for the license file in various places...

            // 1st, the filename is specified as a property
            String filename = System.getProperty( FILENAME_PROPERTY );
            if ( filename != null )
            {
               try
               {
                  return License.readLicenseFromPath( filename, programName, version, floating, debug, debugStream );
               }
               catch ( LicenseException e )
               {
                  reason += filename + " (from system property " + FILENAME_PROPERTY + "):" +
                            Platform.LINE_SEPARATOR + "        " + e.getMessage() + Platform.LINE_SEPARATOR;
               }
               catch ( IOException e )
               {
                  reason += filename + " (from system property " + FILENAME_PROPERTY + "):" +
                            Platform.LINE_SEPARATOR + "        " + e.getMessage() + Platform.LINE_SEPARATOR;
               }
            }

            // 2nd, the filename is in home directory
            String homeDirName = System.getProperty( "user.home" );
            if ( homeDirName != null )
            {
               try
               {
                  return License.readLicenseFile( new File( homeDirName, LICENSE_FILE_NAME ),
                                                  programName,
                                                  version, 
                                                  floating, 
                                                  debug, 
                                                  debugStream );
               }
               catch ( LicenseException e )
               {
                  reason += new File( homeDirName, LICENSE_FILE_NAME ).getAbsolutePath() +
                            " (from system property " + "user.home" + "):" +
                            Platform.LINE_SEPARATOR + "        " + e.getMessage() + Platform.LINE_SEPARATOR;
               }
               catch ( IOException e )
               {
                  reason += new File( homeDirName, LICENSE_FILE_NAME ).getAbsolutePath() +
                            " (from system property " + "user.home" + "):" +
                            Platform.LINE_SEPARATOR + "        " + e.getMessage() + Platform.LINE_SEPARATOR;
               }
            }      

            // 3rd, we will look in paths in classpath
            String classPath = System.getProperty( "java.class.path" );
            TreeSet<String> classPaths = new TreeSet<String>();
            if ( classPath != null )
            {
               // get the path.separator, or set a sensible default
               String separator = System.getProperty( "path.separator" );
               if ( ( separator == null ) || ( separator.isEmpty() ) )
               {
                  separator = ":";  // sensible default for Unix
                  if ( Platform.CURRENT.isWindows() )
                     separator = ";";
               }

               for ( String pathName : classPath.split( separator ) )
               {
                  // check if it exists
                  File file = new File( pathName );
                  if ( file.exists() )
                  {
                     if ( file.isDirectory() )
                        classPaths.add( (new File( file, LICENSE_FILE_NAME )).getPath() );
                     else
                        classPaths.add( (new File( file.getParentFile(), LICENSE_FILE_NAME )).getPath() );
                  }
               }
            }

            // the set holds the candidate files sorted and without duplicates
            for ( String cp : classPaths )
            {
               if ( ( cp == null ) || ( cp.length() <= 0 ) )
                  continue;

               try
               {
                  return License.readLicenseFromPath( cp,
                                                      programName, 
                                                      version, 
                                                      floating, 
                                                      debug, 
                                                      debugStream );
               }
               catch ( LicenseException e )
               {
                  reason += cp + " (from classpath):" +
                            Platform.LINE_SEPARATOR + "        " + e.getMessage() + Platform.LINE_SEPARATOR;
               }
               catch ( IOException e )
               {
                  reason += cp + " (from classpath):" +
                            Platform.LINE_SEPARATOR + "        " + e.getMessage() + Platform.LINE_SEPARATOR;
               }

            } // end of loop over classpath entries

            // get here only if all the above failed
            reason += Platform.LINE_SEPARATOR +
                      "If your license is not in one of these locations, try starting the" +
                      Platform.LINE_SEPARATOR +
                      "java interpreter with -D" + FILENAME_PROPERTY + "=PathOfYourLicenseFile" + Platform.LINE_SEPARATOR +
                      "where PathOfYourLicenseFile is the complete path of your license file." +
                      Platform.LINE_SEPARATOR + Platform.LINE_SEPARATOR +
                      "To debug licensing problems, either click the button below, or " + Platform.LINE_SEPARATOR +
                      "in text-mode start your java interpreter with the option:" + Platform.LINE_SEPARATOR +
                      "   -D" + DEBUG_PROPERTY + "=true" + Platform.LINE_SEPARATOR +
                      "Licensing will then print out messages about what it has found." + Platform.LINE_SEPARATOR;
            throw new LicenseException( reason );

         } // end of if ( hostId != null )

         // get here only if hostId == null
         reason += "Could not find this computer's Host ID." + Platform.LINE_SEPARATOR;
         reason += "e-mail support@vendor.example to resolve this problem." + Platform.LINE_SEPARATOR;
      } // end of try block
      catch ( LicenseException e )
      {
         if ( floating )
            message = "Could not obtain a floating license. " + Platform.LINE_SEPARATOR + e.getMessage();
         else
            message = "Could not obtain a node-locked license. " + Platform.LINE_SEPARATOR + e.getMessage();
      }

      // we can't find a node-locked license - see if we can find a floating one...
      try
      {
         if ( ( ! floating ) && ( ServerConnectDialog.loadSavedAddress() != null ) )
         {
            try
            {
               return FloatingLicense.acquireFloating( programName, version );
            }
            catch ( LicenseException e )
            {
               String floatingMessage = "Could not obtain a floating License: " + Platform.LINE_SEPARATOR + e.getMessage() + Platform.LINE_SEPARATOR +
                  (e.getMessage().indexOf( "in use on " ) > 0 ?
                     "You may wish to purchase further floating licenses." + Platform.LINE_SEPARATOR :
                     "") +
                  Platform.LINE_SEPARATOR;

               if ( debug )
               {
                  message = floatingMessage + message;
               }
               else
               {
                  message = floatingMessage;
                  message += "OS=" + System.getProperty( "os.name" ) + ", version " 
                     + System.getProperty( "os.version" ) 
                     + ", arch=" + System.getProperty( "os.arch" ) + Platform.LINE_SEPARATOR;
                  try
                  {
                     hostId = Platform.getHostID();
                     if ( hostId == null )
                        throw new IOException( "no Host ID found" );
                     message += "No Node-Locked license for Host ID \"" + hostId + "\"" + Platform.LINE_SEPARATOR;
                  }
                  catch ( IOException ioe )
                  {
                     message += "Could not determine this computer's Host ID for a node-locked license: " + ioe.getMessage()
                        + Platform.LINE_SEPARATOR + "Contact support@vendor.example for assistance.";
                  }
               } // end of if ( debug ) ... else block
            }
         } // end of if ( ( ! floating ) && ( ServerConnectDialog.loadSavedAddress() != null ) ) block
      }
      catch ( UnknownHostException e )
      {
         // ignore - no usable saved server address
      }

      // check if it's OK to put up a GUI
      if ( ( ! Platform.isCommandLine() ) && ( ! floating ) )
      {  
         if ( messageStream != null )
         {
            try
            {
               NoLicenseDialog noLicenseDialog = new NoLicenseDialog( reason, programName, version );
               switch ( noLicenseDialog.showAndWait() )
               {
                  case 0:  // help - set debug property and try again
                  {
                     JTextArea textArea = new JTextArea( 100, 100 );
                     PrintStream myDebugStream = new PrintStream( new JTextAreaOutputStream( textArea ) );

                     System.setProperty( DEBUG_PROPERTY, "true" );
                     System.setProperty( "TextMode", "true" );
                     resolveLicense( hostId, programName, version, floating, myDebugStream, myDebugStream );

                     JScrollPane scroller = new JScrollPane( textArea );
                     // put up a Frame with all the messages
                     LicenseNoticeFrame licenseNoticeFrame = new LicenseNoticeFrame( scroller, programName, version );
                     licenseNoticeFrame.showAndWait();
                     break;
                  }
                  case 1:  // connect to a floating license server
                  {
                     try
                     {
                        ServerConnectDialog connectDialog = new ServerConnectDialog( (JDialog) null );
                        connectDialog.setVisible( true );
                        if ( ! connectDialog.isConfirmed() )
                        {
                           FloatingLicense license = 
                              FloatingLicense.acquireFloating( programName, version );
                           return license;
                        }
                     }
                     catch ( LicenseException e )
                     {
                        JOptionPane.showMessageDialog( null,
                                                       "Could not get floating license: " + e.getMessage(),
                                                       "No License for " + programName + " " + version,
                                                       JOptionPane.ERROR_MESSAGE,
                                                       null );
                     }
                     break;
                  }
                  default:
                     break;
               }
            }
            catch ( HeadlessException e )
            {
               // can't show messages, no head
               // continue past exception block
            }
         }
      }

      if ( messageStream != null )
         messageStream.println( message );
      return (License) null;
   }
   
   
   /**
    * Read a License from the filename specified.
    * @param filename the name of the file to read.
    * @param programName the name of the program which is being tested.
    * @param version the version of the program that the license is for.
    * @param floating set to get floating licenses, clear for node-locked licenses.
    * @param debug set to print debug messages.
    * @param debugStream PrintStream to print debugging messages to.
    * @return a valid License if successful.
    * @throws FileNotFoundException if the file cannot be found or read.
    * @throws LicenseException if the license entry is not valid.
    *
    */
   private static License readLicenseFromPath( String filename,
                                               String programName,
                                               int version,
                                               boolean floating,
                                               boolean debug,
                                               PrintStream debugStream )
   throws LicenseException, IOException
   {
      return License.readLicenseFile( new File( filename ), programName, version, floating, debug, debugStream );
   }

   
   /**
    * Read a License from the file specified.
    * @param theFile the file to read.
    * @param programName the name of the program which is being tested.
    * @param version the version of the program that the license is for.
    * @param floating set to get floating licenses, clear for node-locked licenses.
    * @param debug set to print debug messages.
    * @param debugStream PrintStream to print debugging messages to.
    * @return a valid License if successful.
    * @throws FileNotFoundException if the file cannot be found or read.
    * @throws LicenseException if the license entry is not valid.
    *
    */
   private static License readLicenseFile( File theFile,
                                           String programName,
                                           int version,
                                           boolean floating,
                                           boolean debug,
                                           PrintStream debugStream )
   throws LicenseException, IOException
   {
      if ( ! theFile.exists() )
      {
         if ( ( debug ) && ( debugStream != null ) )
            debugStream.println( "License debug: trying license file " + theFile.getAbsolutePath() + ": file not found" );
         throw new FileNotFoundException( "file not found" );
      }
   
      if ( ! theFile.canRead() )
      {
         if ( ( debug ) && ( debugStream != null ) )
            debugStream.println( "License debug: trying license file " + theFile.getAbsolutePath() + ": file is not readable" );
         throw new FileNotFoundException( "file is not readable" );
      }
   
      try ( FileInputStream inputStream = new FileInputStream( theFile ) )
      {
         License license = License.readLicenseStream( inputStream, programName, version, floating, debug, debugStream );
         if ( ( debug ) && ( debugStream != null ) )
            debugStream.println( "License debug: got license from " + theFile.getAbsolutePath() + "." );
         return license;
      }
      catch ( LicenseException e )
      {          
         if ( ( debug ) && ( debugStream != null ) )
            debugStream.println( "License debug: trying license file " + theFile.getAbsolutePath() + " gave error: " +
                                  e.getMessage() );
         throw e;
      }
   }
   
   
   /**
    * Read a License from the input stream provided.
    * @param inputStream InputStream to read from.
    * @param programName the name of the program which is being tested.
    * @param version the version of the program that the license is for.
    * @param floating set to get floating licenses, clear for node-locked licenses.
    * @param debug set to print debug messages.
    * @param debugStream PrintStream to print debugging messages to.
    * @return a valid License if successful.
    * @throws LicenseException if no valid license is found, or on an I/O error.
    *
    */
   private static License readLicenseStream( InputStream inputStream,
                                             String programName,
                                             int version,
                                             boolean floating,
                                             boolean debug,
                                             PrintStream debugStream )
   throws LicenseException
   {
      // read license line, which looks like:
      // FEATURE some_program_name some_version 1-Jan-2004 ABCDEF0123456 HOSTID 1234567890ABCD ISSUER someone MAXUSERS 1
      try ( BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) ) )
      {
         StreamTokenizer tokens = new StreamTokenizer( reader );
         
         // turn off the normal syntax
         tokens.resetSyntax();
         
         // set up characters which make up words
         tokens.wordChars( 0x31, 0x70 ); // '1' to 'p'
         tokens.wordChars( 0x41, 0x7A ); // 'A' to 'z'
         tokens.wordChars( 0x30, 0x39 ); // numbers
         tokens.wordChars( 0x2E, 0x2E ); // full stop (so 45.2 appears as one word, not 3: 45, '.', 2)
         
         // white space
         tokens.whitespaceChars( 0x20, 0x20 );  // spaces
         tokens.whitespaceChars( 0x09, 0x09 );  // tabs
         
         // ordinary characters
         tokens.ordinaryChar( 0x2D );          // hyphen
         
         // quoted words
         tokens.quoteChar( 0x22 );           // "a quoted string with spaces in it"
         
         return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, 0 );
      }
      catch ( IOException e )
      {
         throw new LicenseException( e.getMessage() );
      }
   }
   
   
   // parses the next FEATURE line; tries the following one whenever this one does not fit
   private static License parseLicenseTokens( StreamTokenizer tokens,
                                              String programName,
                                              int version,
                                              boolean floating,
                                              boolean debug,
                                              PrintStream debugStream,
                                              final int recursionCount )
   throws LicenseException            
   {
      int dayOfMonth = 0;
      int month = 0;
      int year = 0;
      
      final String failPrefix = "License for " + programName + " version " + Integer.toString( version ) +
      " not found: ";
      String key = null;
      String hostId = null;
      String issuer = null;
      int maxUsers = -1;
      
      // check we are not in some infinite recursion
      if ( recursionCount > 10000 )
      {
         throw new LicenseException( "not a license file" );
      }
      
      try
      {
         boolean loop = true;
         do
         {
            switch ( tokens.nextToken() )
            {
               case StreamTokenizer.TT_EOF:  // end of file found
                  throw new LicenseException( failPrefix + " (FEATURE keyword not found)" );
            
               case StreamTokenizer.TT_WORD: // read a word
               
                  if ( tokens.sval.equals( FEATURE_KEYWORD ) )
                  {
                     // found the FEATURE keyword - now check for the program name
                     loop = false;
                  }
                  else if ( tokens.sval.equalsIgnoreCase( "book" ) )
                  { 
                     // a Mac OS X alias file instead of the license file itself
                     throw new LicenseException( failPrefix + " (this looks like a Mac OS X Alias - save the actual license file)" );
                  }
                  break;
                 
               default:
                  break;
            }
         }
         while ( loop );
      
         // get here if feature keyword has been found
         // check if we get a valid program name
         boolean foundProgramName = false;
         switch ( tokens.nextToken() )
         {
            case StreamTokenizer.TT_EOF:                   // end of file found
               throw new LicenseException( failPrefix + " (program name not found)" );
                   
            case StreamTokenizer.TT_WORD:                   // word (i.e. program name)
               if ( tokens.sval.equals( programName ) )
               {
                  // found the program name
                  foundProgramName = true;
               }
               break;

            default:
               break;
         }
      
         // if not found the program name, try the next line
         if ( ! foundProgramName )
            return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );
      
         boolean foundProgramVersion = false;
         switch ( tokens.nextToken() )
         {
            case StreamTokenizer.TT_EOF:                   // end of file found
               throw new LicenseException( failPrefix + " (program version not found)" );
            
            case StreamTokenizer.TT_WORD:                   // found a word
               try
               {                  
                  // see if we have found the version as a word
                  if ( tokens.sval.equals( Integer.toString( version ) ) )
                     foundProgramVersion = true;
                  else
                     // accept any version number which is greater than or equal to the required number
                     if ( version <= Float.valueOf( Float.parseFloat( tokens.sval ) ) )
                     {
                        version = Integer.parseInt( tokens.sval );
                        foundProgramVersion = true;
                     }
               }
               catch ( NumberFormatException e ) { }
               
               break;

            default:
               break;                   
         }           
                 
         // we will accept any licence for higher versions
         if ( ! foundProgramVersion )
            return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );

         // get here if we have found the correct program name and version
         if ( ( debug ) &&
              ( debugStream != null ) )
            debugStream.println( "License debug: license " + License.FEATURE_KEYWORD +
                                 " for " + programName +
                                 " version " + version +
                                 " found" );
            
         // now get the expiry date
         switch ( tokens.nextToken() )
         {
            case StreamTokenizer.TT_EOF:
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: no expiry date day" );
               throw new LicenseException( failPrefix + " (expiry day not found)" );

            case StreamTokenizer.TT_WORD:
               try
               {                  
                  dayOfMonth = Integer.parseInt( tokens.sval );
               }
               catch ( NumberFormatException e )
               {
                  if ( ( debug ) && ( debugStream != null ) )
                     debugStream.println( "License debug: invalid expiry date day: " +
                                          tokens.sval );
                  throw new LicenseException( "error parsing date " + tokens.sval );
               }  
               break;

            default:
               return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );
         }

         // skip the hyphen
         tokens.nextToken();
      
         // now read the expiry date month
         String monthString = null;
         switch ( tokens.nextToken() )
         {
            case StreamTokenizer.TT_EOF:
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: no expiry date month" );
               throw new LicenseException( failPrefix + " (expiry month not found)" );
                  
            case StreamTokenizer.TT_WORD:
               monthString = tokens.sval;
               break;

            default:
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: no expiry date month" );
               return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );
         }

         // skip the hyphen
         tokens.nextToken();
      
         // now check the expiry date year
         switch ( tokens.nextToken() )
         {
            case StreamTokenizer.TT_EOF:
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: no expiry date year" );
               throw new LicenseException( failPrefix + " (expiry date year not found)" );
                  
            case StreamTokenizer.TT_WORD:
               try
               {                  
                  year = Integer.parseInt( tokens.sval );
               }
               catch ( NumberFormatException e )
               {
                  if ( ( debug ) && ( debugStream != null ) )
                     debugStream.println( "License debug: invalid expiry date year: " +
                                          tokens.sval );
                  throw new LicenseException( "error parsing date " + tokens.sval );
               }               
               break;

            default:
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: invalid expiry date year" );
               return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );
         }

         // now check the expiry date month
         if ( monthString.equalsIgnoreCase( "Jan" ) )
            month = Calendar.JANUARY;
         else if ( monthString.equalsIgnoreCase( "Feb" ) )
            month = Calendar.FEBRUARY;
         else if ( monthString.equalsIgnoreCase( "Mar" ) )
            month = Calendar.MARCH;
         else if ( monthString.equalsIgnoreCase( "Apr" ) )
            month = Calendar.APRIL;
         else if ( monthString.equalsIgnoreCase( "May" ) )
            month = Calendar.MAY;
         else if ( monthString.equalsIgnoreCase( "Jun" ) )
            month = Calendar.JUNE;
         else if ( monthString.equalsIgnoreCase( "Jul" ) )
            month = Calendar.JULY;
         else if ( monthString.equalsIgnoreCase( "Aug" ) )
            month = Calendar.AUGUST;
         else if ( monthString.equalsIgnoreCase( "Sep" ) )
            month = Calendar.SEPTEMBER;
         else if ( monthString.equalsIgnoreCase( "Oct" ) )
            month = Calendar.OCTOBER;
         else if ( monthString.equalsIgnoreCase( "Nov" ) )
            month = Calendar.NOVEMBER;
         else if ( monthString.equalsIgnoreCase( "Dec" ) )
            month = Calendar.DECEMBER;
         else
         {
            month = 12;  // invalid number
         }
         if ( month == 12 )
         {
            if ( ( debug ) && ( debugStream != null ) )
               debugStream.println( "License debug: unknown expiry date month: " +
                                    monthString );
            return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );
         }
                  
         // create the date
         final Date expiryDate = (new GregorianCalendar( year, month, dayOfMonth )).getTime();
         if ( ( debug ) && ( debugStream != null ) )
            debugStream.println( "License debug: expiry date is " +
                                 expiryDate.toString() );
           
         // check the license key
         switch ( tokens.nextToken() )
         {
            case StreamTokenizer.TT_EOF:
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: no license key" );
               throw new LicenseException( failPrefix + " (no license key)" );
                  
            case StreamTokenizer.TT_WORD:
               key = tokens.sval;
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: license key in file is " +
                                       key );              
               break;
               
            default:
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: could not read license key" );              
               return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );
         }
                  
         // check the HOSTID keyword
         boolean foundHostIdKeyword = false;
         switch ( tokens.nextToken() )
         {
            case StreamTokenizer.TT_EOF:
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: " + HOSTID_KEYWORD + " keyword not found" );
               throw new LicenseException( failPrefix + " (" + HOSTID_KEYWORD + " keyword not found)" );
                  
            case StreamTokenizer.TT_WORD:
               if ( tokens.sval.equals( HOSTID_KEYWORD ) )
                  foundHostIdKeyword = true;
               break;
                  
            default:
               break;                   
         }

         if ( ! foundHostIdKeyword )
         {
            if ( ( debug ) && ( debugStream != null ) )
               debugStream.println( "License debug: " + HOSTID_KEYWORD + " keyword not found" );                 
            return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );
         }
                 
         // check the host id
         switch ( tokens.nextToken() )
         {
            case StreamTokenizer.TT_EOF:
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: Host ID not found" );                
               throw new LicenseException( failPrefix + " (hostid not found)" );
                    
            case StreamTokenizer.TT_WORD:
               hostId = tokens.sval;
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: Host ID in file is " +
                                       hostId );              
               break;
               
            default:
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: Host ID not found" );                
               return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );
         }

         try
         {
            if ( ( debug ) && ( debugStream != null ) )
            {
               debugStream.println( "License debug:" );
               final String systemHostId = Platform.getHostID();
               if ( systemHostId != null )
                  debugStream.print( "License debug: this system's Host ID is: \"" +
                                     systemHostId + "\"" );
               else
                  debugStream.print( "License debug: dould not determine this systems's Host ID" );

               debugStream.println();
            }
              
            // check the Host ID
            if ( ! hostId.equalsIgnoreCase( Platform.getHostID() ) )
            {
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: the HostID in this " + License.FEATURE_KEYWORD +
                                       " line does not match any of this machine's Host IDs" );
            
               return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );
            }
         }
         catch ( IOException e )
         {
            if ( ( debug ) && ( debugStream != null ) )
            {
               debugStream.println( " " );
               debugStream.println( "License debug: could not find this system's HostID." );
               debugStream.println( "License debug: this gave the error \"" + e.getMessage() + "\"" );
            }
            throw new LicenseException( "could not get this system's Host ID" );
         } 
            
         // check the ISSUER keyword
         boolean foundIssuerKeyword = false;
         switch ( tokens.nextToken() )
         {
            case StreamTokenizer.TT_EOF:
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: " + 
                                       ISSUER_KEYWORD + " keyword not found" );                
               throw new LicenseException( failPrefix + " (" + 
                                           ISSUER_KEYWORD + " keyword not found)" );
               
            case StreamTokenizer.TT_WORD:
               if ( tokens.sval.equals( ISSUER_KEYWORD ) )
                  foundIssuerKeyword = true;
               break;

            default:
               break;                   
         }

         if ( ! foundIssuerKeyword )
         {
            if ( ( debug ) && ( debugStream != null ) )
               debugStream.println( "License debug: " + 
                                    ISSUER_KEYWORD + 
                                    " keyword not found" );                
            return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );
         }

         // now get the issuer details
         switch ( tokens.nextToken() )
         {
            case StreamTokenizer.TT_EOF:
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: issuer not found" );                
               throw new LicenseException( failPrefix + " (issuer not found)" );
                  
            case StreamTokenizer.TT_WORD:
               issuer = tokens.sval;
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: issuer is " +
                                       issuer );
               break;

            default:
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: issuer not found" );                
               return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );
         }
           
         // look for a MAXUSERS value
         try
         {
            switch ( tokens.nextToken() )
            {
               case StreamTokenizer.TT_EOF:
                  if ( ( debug ) && ( debugStream != null ) )
                     debugStream.println( "License debug: node-locked license" );
                  throw new EOFException( "end of license file" );
                  
               case StreamTokenizer.TT_WORD:
                  if ( tokens.sval.equals( MAXUSERS_KEYWORD ) )
                  {
                     // look for the actual MAXUSERS value
                     switch ( tokens.nextToken() )
                     {
                        case StreamTokenizer.TT_EOF:
                           if ( ( debug ) && ( debugStream != null ) )
                              debugStream.println( "License debug: max. concurrent users not found" );
                           throw new LicenseException( failPrefix + " (max. concurrent users not found)" );

                        case StreamTokenizer.TT_WORD:
                           maxUsers = Integer.valueOf( tokens.sval );
                           if ( ( debug ) && ( debugStream != null ) )
                              debugStream.println( "License debug: floating license, max. users=" +
                                                   maxUsers );
                           break;
                  
                        default:
                           if ( ( debug ) && ( debugStream != null ) )
                              debugStream.println( "License debug: max. concurrent users not found" );
                        
                           return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );
                     }
                  }
                  break;
                  
               default:
                  if ( ( debug ) && ( debugStream != null ) )
                     debugStream.println( "License debug: node-locked license" );
                  tokens.pushBack();
                  break;
            }

            if ( floating && maxUsers < 0 )
            {
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: node-locked license found, but server license requested" );   
                  
               return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );
            }
            if ( ! floating && maxUsers > 0 )
            {  
               if ( ( debug ) && ( debugStream != null ) )
                  debugStream.println( "License debug: server license found, but node-locked license requested" );   
               return License.parseLicenseTokens( tokens, programName, version, floating, debug, debugStream, recursionCount + 1 );
            }
         }
         catch ( EOFException e )
         {
            // the line ended the file: no license type checks
         }
   
         License license = new License( programName, version, expiryDate, key, hostId, maxUsers, debug, debugStream );

         // start a monitor for this license; ignored if it cannot be created
         try
         {
            new LicenseRefreshThread( programName, version, floating ).start();
         }
         catch ( InstantiationException e )
         {
         }
         return license;
      }
      catch ( IOException e )
      {
         throw new LicenseException( failPrefix + " (I/O Error)" );
      }  
   }
  
    
   /**
    * Constructor for a license object.
    * @param programName name of program to be licensed.
    * @param version version number of program.
    * @param expiryDate expiry date of program.
    * @param licenseKey license key for that program.
    * @param hostId the Host ID for the license.
    * @param maxUsers max. number of users for floating license, or not positive if node-locked.
    * @param debug set to print debug messages.
    * @param debugStream PrintStream to print debugging messages to.
    */
   License( String programName, 
            int version, 
            Date expiryDate, 
            String licenseKey, 
            String hostId,
            int maxUsers,
            boolean debug,
            PrintStream debugStream )
   throws LicenseException
   {
      // create an expiry date with an extra few days
      final GregorianCalendar graceExpiryDate = new GregorianCalendar();
      graceExpiryDate.setTime( expiryDate );
      graceExpiryDate.add( Calendar.DAY_OF_MONTH, GRACE_DAYS );
      
      if ( graceExpiryDate.getTime().before( new Date() ) )
      {
         if ( ( debug ) &&
              ( debugStream != null ) )
            debugStream.println( "License debug: license expired on " + ((DateFormat) DATE_FORMAT.clone()).format( expiryDate ) );
         throw new LicenseException( "license expired on " + ((DateFormat) DATE_FORMAT.clone()).format( expiryDate ) );
      }

      // got a license file
      final String computedKey = License.computeLicenseKey( programName,
                                                            version, 
                                                            hostId,
                                                            maxUsers, 
                                                            expiryDate );

      if ( ! licenseKey.equals( computedKey ) )
      {
         if ( ( debug ) &&
              ( debugStream != null ) )
            debugStream.println( "License debug: license key \"" + 
                                 licenseKey +
                                 "\" is invalid." );              
         throw new LicenseException( "License for program \"" + programName + "\", " +
                                     "version \"" + version + "\", host id \"" + hostId + "\", " +
                                     "max users " + Integer.toString( maxUsers ) + ", " +
                                     "expiry date \"" + ((DateFormat) DATE_FORMAT.clone()).format( expiryDate ) + "\": " + 
                                     "license key " + licenseKey + " is invalid" );
      }

      // check the Host Id for this operating system
      try
      {
         String myHostId = Platform.getHostID();
         if ( ! hostId.equals( myHostId ) )
            throw new LicenseException( "Host ID " + myHostId + " is not licensed" );
      }
      catch ( IOException e)
      {
         throw new LicenseException( e );
      }

      this.programName = programName;
      this.version = version;
      this.expiryDate = expiryDate;
      this.hostId = hostId;
      this.maxUsers = maxUsers;
   }
   
   /**
    * Alternate constructor for a license, without any checks.
    * @param programName name of program to be licensed.
    * @param version version number of program.
    * @param expiryDate expiry date of program.
    * @param hostId the Host ID for the license.
    * @param maxUsers max. number of users for floating license, or not positive if a node-locked license.
    */
   License( String programName, 
            int version, 
            Date expiryDate,
            String hostId,
            int maxUsers )
   {
      this.programName = programName;
      this.version = version;
      this.expiryDate = expiryDate;
      this.hostId = hostId;
      this.maxUsers = maxUsers;
   }
   
   /**
    * Returns a FEATURE line for a node-locked or floating license.
    * @param programName name of program to be licensed.
    * @param version version number of program.
    * @param hostId the Host ID for the license.
    * @param expiryDate expiry date of program.
    * @param maxUsers maximum number of users for floating license, or not positive for node-locked.
    * @param issuer issuer details
    * @return a String which looks like a FEATURE line for the given parameters.
    */
   public static String buildFeatureLine( final String programName,
                                          final int version,
                                          final String hostId,
                                          final Date expiryDate,
                                          final int maxUsers,
                                          final String issuer )
   {
      String line = FEATURE_KEYWORD + " " +
               programName + " " +
               Integer.toString( version ) + " " +
               ((DateFormat) DATE_FORMAT.clone()).format( expiryDate ) + " " +
               License.computeLicenseKey( programName, version, hostId, maxUsers, expiryDate ) + " " +
               HOSTID_KEYWORD + " " + hostId + " " + 
               ISSUER_KEYWORD + " " + issuer;
   
      // add on the max users if necessary
      if ( maxUsers > 0 )
      {
         line += " " + MAXUSERS_KEYWORD + " " + Integer.toString( maxUsers );  
      }
      
      return line;
   }
   
   
   /**
    * Returns the unique license key for the program name and version number, number of users and expiry date given.
    * @param programName name of program to be licensed.
    * @param version version number of program.
    * @param hostId the unique ID of the machine to which this license is locked.
    * @param maxUsers max. number of users for floating license, or not positive if node-locked license.
    * @param expiryDate expiry date of program.
    * @return the String encoding of the license key.
    *
    * @see IceCipher#encodeString
    */
   static String computeLicenseKey( String programName,
                                    int version,
                                    String hostId,
                                    int maxUsers,
                                    Date expiryDate )
   {                                    
      final String expiryString = ((DateFormat) DATE_FORMAT.clone()).format( expiryDate );  
      
      return IceCipher.encodeString( 
                        programName + Integer.toString( version ) + hostId + 
                        Integer.toString( maxUsers ) + expiryString
                        );
   }

   /**
    * Gets the program name.
    * @return the program name for which this is a license.
    *
    */
   public String getProgramName()
   {
      return this.programName;
   }

   /**
    * Gets the program version.
    * @return the program version for which this is a license.
    *
    */
   public int getVersion()
   {
      return this.version;
   }

   /**
    * Gets the program's expiry date.
    * @return the program's expiry date, or the current date if none is set.
    *
    */
   public Date getExpiryDate()
   {
      if ( this.expiryDate != null )
         return (Date) this.expiryDate.clone();
      else
         return new Date();
   }
   
 
   /**
    * Gets the Host ID to which this license is locked.
    * @return the Host ID.
    *
    */
   public String getHostId()
   {
      return this.hostId;
   }
 
   
   /**
    * Gets the number of users for a floating license.
    * @return the number of users, not positive if a node-locked license.
    *
    */
   public int getMaxUsers()
   {
      return this.maxUsers;
   }
   
   /**
    * Sees if noisy debugging is enabled.
    * @return <code>true</code> if debugging is enabled via a system property
    */
   static boolean isDebugEnabled()
   {
      boolean debug = false;
      final String debugProperty = System.getProperty( License.DEBUG_PROPERTY );
      if ( ( debugProperty != null ) &&
           ( ! debugProperty.equalsIgnoreCase( "false" ) ) )
      {
         debug = true;
      }
      
      return debug;
   }

}
