package com.velsavia.dicom.db;

import com.velsavia.apps.convert.StorageServer;
import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.FileMetaException;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.Association;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicom.services.DCMStatus;
import com.velsavia.dicom.services.FindResponse;
import com.velsavia.dicom.services.GetResponse;
import com.velsavia.dicom.services.ImageWriterHandler;
import com.velsavia.dicom.services.MoveResponse;
import com.velsavia.dicom.services.RequestMessage;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.dicomdir.SeriesInfo;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.derby.client.ClientAutoloadedDriver;
import org.apache.derby.drda.NetworkServerControl;

/**
 * Class for management of a database of DICOM images.
 */
public class DbManager
{
	// constants
	static final String commentsColumn = "Comments";
	public static final boolean debugMode = false;
	
	/**
	 * The default database name.
	 */
	public static final String defaultDbName = "XINAPSEDB";
	
	/**
	 * The user's home directory: this is where Derby will store the database if the dbDirectory value is not set.
	 */
	public static final File userHome = new File(System.getProperty("user.home"));
	
	/**
	 * Prefix for every log and console message from this class.
	 */
	static final String logTag = "DBManager";
	
	// preferences keys
	private static final String prefsNodePath = "com/velsavia/dicom/db";
	/**
	 * Values saved under these keys persist per user. Renaming a key makes earlier saved settings
	 * unreadable, and the defaults apply instead.
	 */
	private static final String storeToDatabaseKey = "storeToDatabase";
	private static final String dbNameKey = "dbName";
	private static final String dbDirectoryKey = "dbDirectory";
	
	// columns
	static final String deletedFlagColumn = "DeletedFlag";
	static final String enteredDateColumn = "EnteredDate";
	static final String modifiedDateColumn = "ModifiedDate";
	
	// constants
	private static final int maxStartWaitMillis = 10000; // wait for up to 10 seconds for the database to start up
	/**
	 * Must name a class that can be cast to ClientAutoloadedDriver.
	 */
	private static final String derbyDriverClass = "org.apache.derby.client.ClientAutoloadedDriver";
	private static final String jdbcUrlPrefix = "jdbc:derby://";
	
	// fields
	
	private static DbManager instance = null;
	
	private static DbManager instanceWithStore = null;
	
	/**
	 * This is read inside the constructor before setVerbose can be called, so the constructor's
	 * console messages follow only this initial value.
	 */
	private boolean verbose = false;
	
	/**
	 * Guards both instance and instanceWithStore, and shutdown also takes it.
	 */
	private static final Object instanceLock = new Object();
	
	/**
	 * These four values identify an instance. getInstance and getInstanceWithStore compare them
	 * with the current settings to decide whether to rebuild.
	 */
	final String dbName;
	final File dbDirectory;
	final int port;
	final File imageStoreDir;
	
	private final Driver driver;
	/**
	 * May be null. Most writers check for null before printing.
	 */
	private final PrintStream logStream; // stream to which to log activity
	
	/**
	 * Get a flag as to whether to store uploaded files in the database.
	 *
	 * @return a flag as to whether to aim to store the uploaded files in a database.
	 */
	public static boolean isStoreToDatabase()
	{
		final Preferences prefs = Preferences.userRoot().node(prefsNodePath);
		return prefs.getBoolean(storeToDatabaseKey, false);
	} // isStoreToDatabase
	
	/**
	 * Set a flag as to whether to store uploaded files in the database.
	 *
	 * @param storeToDatabase if true, store uploaded files in the database.
	 */
	public static void setStoreToDatabase(final boolean storeToDatabase)
	{
		final Preferences prefs = Preferences.userRoot().node(prefsNodePath);
		prefs.putBoolean(storeToDatabaseKey, storeToDatabase);
	} // setStoreToDatabase
	
	
	/**
	 * Gets the database name.
	 *
	 * @return the database name.
	 */
	public static String getDbName()
	{
		final Preferences prefs = Preferences.userRoot().node(prefsNodePath);
		return prefs.get(dbNameKey, defaultDbName);
	} // getDbName
	
	
	/**
	 * Set the database name.
	 *
	 * @param name the database name to set.
	 */
	public static void setDbName(final String name)
	{
		final Preferences prefs = Preferences.userRoot().node(prefsNodePath);
		prefs.put(dbNameKey, name);
	} // setDbName
	
	
	/**
	 * Get the directory in which the database will be stored or found.
	 * By default, this will be the user's home directory.
	 * 
	 * @return the database directory.
	 */
	public static File getDbDirectory()
	{
		final Preferences prefs = Preferences.userRoot().node(prefsNodePath);
		// When no directory has been saved, the user's home directory is used.
		return new File(prefs.get(dbDirectoryKey, userHome.toString()));
	} // getDbDirectory
	
	
	/**
	 * Set the database directory. This is the directory in which the database will be found.
	 *
	 * @param dbDirectory the database directory.
	 */
	public static void setDbDirectory(final File dbDirectory)
			throws InvalidArgumentException
	{
		// The checks run in order: exists, is a directory, writable. Nothing is stored unless all
		// pass. A null argument fails at the first check with a NullPointerException rather than
		// InvalidArgumentException.
		final Preferences prefs = Preferences.userRoot().node(prefsNodePath);
		
		// basic checks on database directory
		if (!dbDirectory.exists())
			throw new InvalidArgumentException("directory for database " + dbDirectory + " does not exist");
		if (!dbDirectory.isDirectory())
			throw new InvalidArgumentException("location of database " + dbDirectory + " is not a directory");
		if (!dbDirectory.canWrite())
			throw new InvalidArgumentException("database dirctory " + dbDirectory + " is not writable");

		prefs.put(dbDirectoryKey, dbDirectory.toString());
	} // setDbDirectory
	
	
	/**
	 * Gets the database port (defaults to the standard port).
	 *
	 * @return the database port.
	 */
	public static int getPort()
	{
		final Preferences prefs = Preferences.userRoot().node(prefsNodePath);
		// The "port" key is written literally here and in setPort, and the two must match. 1527 is
		// the Derby network server's default port.
		return prefs.getInt("port", 1527);
	} // getPort
	
	
	/**
	 * Set the database port. Default is the standard database port.
	 *
	 * @param port the database port to set.
	 */
	public static void setPort(final int port)
	{
		final Preferences prefs = Preferences.userRoot().node(prefsNodePath);
		prefs.putInt("port", port);
	} // setPort
	
	
	/**
	 * Gets an instance of the database manager, using the default name, directory and port settings.
	 * If the database name, directory or port has changed since the instance was created,
	 * then the old instance will be shut down and a new one created.
	 *
	 * @param logStream a stream to which to send database logging.
	 * 
	 * @return an instance of the database manager.
	 *
	 * @throws InstantiationException if there was a problem instantiating the database.
	 */
	public static DbManager getInstance(final PrintStream logStream)
			throws InstantiationException
	{
		synchronized (instanceLock)
		{
			// Settings are re-read from preferences on every call. A change of name, directory or
			// port shuts the old instance down and builds a new one. A change of the image store
			// directory alone keeps the existing instance.
			if (instance != null) // if we have created one...
			{
				if (
					(!instance.dbName.equals(getDbName())) ||
					(!instance.dbDirectory.equals(getDbDirectory())) ||
					(instance.port != getPort())
				)
				{
					// something has changed such that we need to remake the instances.
					instance.shutdown();
					instance = null;
				} // if
			} // if
			
			// If the constructor throws, the field stays null and the next call tries again.
			if (instance == null)
				instance = new DbManager(getDbName(), getDbDirectory(), getPort(), StorageServer.getDataDirectory(), logStream);
			
		} // synchronized
		
		// Returned outside the lock. A later call with changed settings can shut this instance
		// down while the caller still holds it.
		return instance;
		
	} // getInstance
	
	
	/**
	 * Gets an instance of the database manager which has storage
	 * @param logStream a stream to which to send database logging.
	 * @return a database manager with file storage.
	 *
	 * @throws InstantiationException if there was a problem instantiating the database.
	 */
	public static DbManager getInstanceWithStore(final PrintStream logStream)
			throws InstantiationException
	{
		// The settings are read once, so the comparison below and the constructor see the same
		// values even if preferences change in between.
		final String currentDbName = getDbName();
		final File currentDbDirectory = getDbDirectory();
		final int currentDbPort = getPort();
		final File currentImageStoreDir = StorageServer.getDataDirectory();
		synchronized (instanceLock)
		{
			// check if settings need updating
			if (instanceWithStore != null)
			{
				if ( // something has changed such that we need to remake the instance
					 	!instanceWithStore.dbName.equals(currentDbName) ||
						!instanceWithStore.dbDirectory.equals(currentDbDirectory) ||
						instanceWithStore.port != currentDbPort ||
						!instanceWithStore.imageStoreDir.equals(currentImageStoreDir)
					)
				{
					// shutdown also takes instanceLock. Java monitors are re-entrant, so calling
					// it while holding the lock does not block.
					instanceWithStore.shutdown();
					instanceWithStore = null;
				} // if
			} // if
		
			// (re-)create the instance
			if (instanceWithStore == null)
				instanceWithStore = new DbManager(currentDbName, currentDbDirectory, currentDbPort,
																				 currentImageStoreDir, logStream);
		
		} // synchronzied
		
		return instanceWithStore;
		
	} // getInstanceWithStore
	
	/**
	 * Constructs a database manager.
	 *
	 * @param dbName         the name for the database.
	 * @param dbDirectory    the directory in which to store or find the database.
	 * @param portNumber     the port number for the database server.
	 * @param imageStoreDir  the directory in which to store the images. Must not be null.
	 * @param logStream      a PrintStream to which to send log messages.
	 *
	 * @throws InstantiationException if there was a problem instantiating the database.
	 */
	private DbManager(final String dbName,
										final File dbDirectory,
										final Integer portNumber,
										final File imageStoreDir,
										final PrintStream logStream)
					throws InstantiationException
	{
		// A null name, directory or port falls back to the defaults; a null image store is
		// rejected.
		if (dbName == null)
			this.dbName = defaultDbName;
		else
			this.dbName = dbName;
		if (dbDirectory == null)
			this.dbDirectory = userHome;
		else
			this.dbDirectory = dbDirectory;
		if (portNumber == null)
			this.port = 1527;
		else
			this.port = portNumber;
		if (imageStoreDir == null)
			throw new InstantiationException("the image storage directory must be specified");
		else
			this.imageStoreDir = imageStoreDir;
		
		// Empty properties: no user or password is sent on any connect.
		Properties props = new Properties(); // connection properties
				
		// set the derby.system.home property, so that the embedded database is stored appropriately
		System.setProperty("derby.system.home", dbDirectory.toString());
		if (this.verbose)
			System.out.println("DBManager: database directory is " + dbDirectory);
		
		// try and connect to the database server if it's not there, we'll get an exception
		try
		{
			// The same loopback address and port are used for the ping and for starting the
			// server, and later for the JDBC URL.
			NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("localhost"),portNumber);
			try
			{
				// A successful ping means a server is already listening on this port, whether
				// started earlier in this JVM or elsewhere. In that case nothing is started.
				server.ping();
				if (this.verbose)
					System.out.println("DBManager: database is running.");
			} // try
			catch (Exception ex)
			{
				// ping failed - must not be running
				if (this.verbose)
					System.out.println("DBManager: database is not running; will attempt to start it.");
				
				// When not verbose, start is given null, which disables Derby's console output.
				PrintWriter derbyLog = null;
				if (this.verbose)
					derbyLog = new PrintWriter(System.out);
				
				// try to start the server in the same JVM as us.
				server.start(derbyLog);
				
				// try and wait until it's really started
				try
				{
					// Initial pause before polling, since start returns before the server
					// necessarily accepts pings.
					Thread.sleep(1000);
				} // try
				catch (InterruptedException ex2)
				{
					// nothing
				} // catch
				
				// Poll until a ping succeeds or maxStartWaitMillis has been slept. With 1000 ms
				// steps after the first 1 s pause, that is at most 10 more pings, so about 11 s of
				// sleeping in the worst case. If the server never answers, the loop just ends
				// without an exception, and the connect attempts below are what fail.
				boolean pingOK = false;
				int totalWait = 0;
				while (!pingOK && totalWait < maxStartWaitMillis)
				{
					try
					{
						server.ping();
						pingOK = true;
					} // try
					catch (Exception e)
					{
						// nothing
					} // catch
					try
					{
						Thread.sleep(1000);
						// Only completed sleeps count toward the limit. An interrupted sleep adds
						// nothing, so repeated interrupts keep the loop going longer.
						totalWait += 1000;
					} // try
					catch (InterruptedException ex2)
					{
						// nothing
					} // catch
				} // while
			} // catch
		} // try
		catch (Exception ex)
		{
			// Any failure creating, pinging or starting the server ends up here. Only the message
			// is kept, not the cause.
			throw new InstantiationException("could not start database server: " + ex.getMessage());
		} // catch
			
		// now create the database driver instance
		try
		{
			// Loaded by name through reflection. The cast requires derbyDriverClass to name
			// ClientAutoloadedDriver, and the reflective failures are caught at the end of this
			// try.
			this.driver = (ClientAutoloadedDriver)Class.forName(derbyDriverClass).getDeclaredConstructor().newInstance();
			
			// try to connect to the database; if that fails, create it
			String url = jdbcUrlPrefix + "localhost" + ":" + Integer.toString(portNumber) + "/" + dbName;
			Connection conn = null;
			try
			{
				// connect to the database, which will throw an exception if the database doesn't exist.
				conn = this.driver.connect(url, props);
			} // try
			catch (SQLException sqlEx)
			{
				// This is the constructor parameter; the logStream field is not assigned until the
				// end of the constructor. Null means creation is not logged.
				if (logStream != null)
					logStream.println("DBManager: creating database " + dbName);
				
				try
				{
					// try and create the new database
					url = jdbcUrlPrefix + "localhost" + ":" + Integer.toString(portNumber) + "/" + dbName + ";create=true";
					conn = this.driver.connect(url, props);
					
					// create the relevant tables.
					PatientTable.createTable(conn, logStream);
					StudyTable.createTable(conn, logStream);
					SeriesTable.createSeriesTable(conn, logStream);
					ImageTable.createTable(conn, logStream);
					SponsorTable.createTable(conn, logStream);
					ClinicalTrialTable.createTable(conn, logStream);
					TimePointTable.createTable(conn, logStream);
					TrialSiteTable.createTable(conn, logStream);
					TrialSeriesTable.createTable(conn, logStream);
				} // try
				catch (SQLException sqlEx2)
				{
					sqlEx2.printStackTrace();
					throw new InstantiationException("could not create database: " + sqlEx2.getMessage());
				} // catch
				finally
				{
					try
					{
						// connect with the drop option; any failure is ignored.
						url = jdbcUrlPrefix + "localhost" + ":" + Integer.toString(portNumber) + "/" + dbName + ";drop=true";
						this.driver.connect(url, props);
					}
					catch (SQLException sqlEx2)
					{
						// nothing here
					}
				} // finally
			} // catch
			try
			{
				if (conn != null)
					conn.close();
			} // try
			catch (SQLException sqlEx)
			{
				// nothing to do.
			} // catch
		} // try
		catch (NoSuchMethodException | ClassNotFoundException | InvocationTargetException |
					 IllegalAccessException e)
		{
			throw new InstantiationException(e.getMessage());
		} // catch
		
		this.logStream = logStream;
		
	} // DbManager constructor
	
	
	/**
	 * Sets the verbose flag. If true, lots of information is output to System.out.
	 *
	 * @param verbose if true, set verbose output.
	 */
	public void setVerbose(final boolean verbose)
	{
		this.verbose = verbose;
	} // setVerbose
	
	
	/**
	 * Gets a connection to the database managed by this instance.
	 *
	 * @return a connection to the database.
	 *
	 * @throws SQLException if there was a problem connecting to the database.
	 */
	public Connection getConnection()
					throws SQLException
	{
		// Each call opens a new connection; the caller owns it and must close it.
		Properties props = new Properties(); // connection properties
		
		Connection conn;
		try
		{
			// connect to the database, which will throw an exception if the database doesn't exist.
			conn = this.driver.connect(jdbcUrlPrefix + "localhost" + ":" + this.port + "/" + this.dbName, props);
		} // try
		catch (SQLException sqlEx)
		{
			// The rethrown exception keeps only the message. Its SQLState is null and its error
			// code is 0, whatever the original had.
			throw new SQLException("connection to database failed: " + sqlEx.getMessage());
		} // catch
		
		// Driver.connect returns null rather than throwing when the URL is not one this driver
		// accepts, so null is turned into an exception here.
		if (conn != null)
			return conn;
		else
			throw new SQLException("connection failed");
		
	} // getConnection
	
	
	/**
	 * Shuts down the database that this class manages.
	 */
	private void shutdown()
	{
		Properties props = new Properties(); // connection properties
		
		synchronized (instanceLock)
		{
			// Derby reports a database shutdown by throwing an SQLException, so an exception here
			// is the expected outcome and is ignored.
			try
			{
				// connect to the database, specifying the ";shutdown=true" option in the URL
				this.driver.connect(jdbcUrlPrefix + "localhost" + ":" + this.port + "/" + dbName + ";shutdown=true", props);
				instanceWithStore = null;
			} // try
			catch (SQLException sqlEx)
			{
				// nothing to do.
			} // catch
		} // synchronized
	} // shutdown
	
	
	/**
	 * Stores a DICOM object in the database, and adds the associated entries
	 * in the patient, study and series tables if necessary.
	 *
	 * @param image     a DICOM object with the image and associated patient,
	 *                  study and series information.
	 * @param source    the source file that we are processing.
	 * @param logStream a stream to which to log what we're doing.
	 *
	 * @throws SQLException if there was any problem storing the object.
	 */
	public void storeFile(final DCMObject image,
												final File source,
												final PrintStream logStream)
					throws SQLException
	{
		// Auto-commit is off so that the patient, study, series and image rows go in as one
		// transaction. Each key feeds the next lookup, and a failure at any level rolls back the
		// rows added above it.
		Connection conn = this.getConnection();
		conn.setAutoCommit(false);

		try
		{
			int patientKey = PatientTable.getOrInsertKey(conn, image, logStream);
			int studyKey = StudyTable.findOrCreateStudyKey(conn, image, patientKey, logStream);
			int seriesKey = SeriesTable.findOrInsertSeries(conn, image, studyKey, logStream);
			ImageTable.getOrCreateImageKey(conn, image, seriesKey, source, logStream);
			conn.commit();
		} // try
		catch (SQLException sqlEx)
		{
			if (logStream != null)
				printSqlException(logStream, sqlEx);
			conn.rollback();
			throw sqlEx;
		} // catch
		finally
		{
			if (conn != null)
				conn.close();
		} // finally

	} // storeFile
	
	
	/**
	 * Prints details of an SQLException to the specified PrintStream.
	 *
	 * @param logStream   the PrintStream to which to print the details.
	 * @param sqlException the SQL exception.
	 */
	private static void printSqlException(final PrintStream logStream, final SQLException sqlException)
	{
		// Only the exception is checked for null; logStream must not be null.
		if (sqlException != null)
		{
			logStream.println(logTag + ": " + "SQLException: ");
			logStream.println("  SQLState: " + sqlException.getSQLState());
			// The vendor error code is printed under the Severity label.
			logStream.println("  Severity: " + sqlException.getErrorCode());
			logStream.println("  Message: " + sqlException.getMessage());
			sqlException.printStackTrace(logStream);
		} // if
	} // printSqlException
	
	
	/**
	 * Handles a DICOM C-FIND Request from the network.
	 * Returns a list of {@link com.velsavia.dicom.services.FindResponse} Messages
	 * to be sent back to the originating host.
	 *
	 * @param source   the source Association.
	 * @param resultID the result ID.
	 * @param commandFieldValue the RequestMessage command field value.
	 * @param command the command field.
	 * @param keys the DICOM keys in the request.
	 *
	 * @return a list of {@link com.velsavia.dicom.services.FindResponse} Messages
	 * to be sent back to the originating host.
	 *
	 * @throws DCMValueException   if there were problems reading the keys in the request.
	 * @throws DCMDecodeException  if there were problems decoding values in the request.
	 * @throws DicomDataException  if the request was incorrect in some way.
	  */
	public List<FindResponse> findObjects(final Association source,
																				final short resultID,
																				final int commandFieldValue,
																				final DCMObject command,
																				final DCMObject keys)
					throws DCMValueException, DCMDecodeException, DicomDataException
	{
		// Each rejection returns a single response with the status, a message and no data object.
		List<FindResponse> responses = new LinkedList<>(); // to be returned
		
		// figure out what sort of operation we are to perform.
		final DicomElement classUidElement = command.lookupElement(DicomTag.TAG_0000_0002);
		if (classUidElement == null)
		{
			responses.add(new FindResponse(source, resultID, commandFieldValue, null, DCMStatus.DATASET_DOES_NOT_MATCH_SOP_CLASS,
																		 "affected class UID not present in command"));
			return responses;
		} // if
		Uid classUid = classUidElement.getUid();
		// The SOP class check compares references, so it matches only when getUid returns these
		// same constant Uid instances.
		if (classUid != Uid.patientRootQrFind && classUid != Uid.studyRootQrFind && classUid != Uid.patientStudyOnlyQrFind)
		{
			responses.add(new FindResponse(source, resultID, commandFieldValue, null, DCMStatus.SOP_CLASS_NOT_SUPPORTED,
																		 "cannot handle SOP class " + classUid.getDescription() + " (not implemented)"));
			return responses;
		} // if
		
		// get data on what level we are doing the query at.
		final DicomElement queryRetrieveLevel = keys.lookupElement(DicomTag.TAG_0008_0052);
		if (queryRetrieveLevel == null)
		{
			responses.add(new FindResponse(source, resultID, commandFieldValue, null, DCMStatus.DATASET_DOES_NOT_MATCH_SOP_CLASS,
																		 "query level not present in message"));
			return responses;
		} // if
		String queryLevel = queryRetrieveLevel.formatValue((DicomCharacterSet[]) null);
		// A blank or whitespace-only level is rejected like a missing one.
		if ((queryLevel == null) || (queryLevel.trim().length() == 0))
		{
			responses.add(new FindResponse(source, resultID, commandFieldValue, null, DCMStatus.DATASET_DOES_NOT_MATCH_SOP_CLASS,
																		 "unset query level in message"));
			return responses;
		} // if
		queryLevel = queryLevel.trim();
		
		// ok, we can do the query.
		Connection conn = null;
		List<DCMObject> items = null;
		try
		{
			conn = this.getConnection();
			// No worker is passed, so no progress is reported. A CancelledException is still
			// answered with a CANCELLED response.
			final MonitorWorker worker = null;
			// The query level is matched case-insensitively after trimming. For studies and
			// series, false sits where traverseObjects passes its showDeleted flag.
			if (queryLevel.equalsIgnoreCase("PATIENT"))
				items = PatientTable.findObjects(conn, keys, false, worker, this.logStream);
			else if (queryLevel.equalsIgnoreCase("STUDY"))
				items = StudyTable.loadStudies(conn, keys, false, worker, this.logStream);
			else if (queryLevel.equalsIgnoreCase("SERIES"))
				items = SeriesTable.getSeriesObjects(conn, keys, false, worker, this.logStream);
			else if (queryLevel.equalsIgnoreCase("IMAGE"))
				items = ImageTable.getImages(conn, keys, worker, this.logStream);
			else
			{
				responses.add(new FindResponse(source, resultID, commandFieldValue, null, DCMStatus.DATASET_DOES_NOT_MATCH_SOP_CLASS,
																			 "invalid query level for C-FIND (" + queryLevel + ")"));
				return responses;
			}
		} // try
		catch (SQLException sqlEx)
		{
			sqlEx.printStackTrace();
			responses.add(new FindResponse(source, resultID, commandFieldValue, null,
																		 DCMStatus.UNABLE_TO_PROCESS, sqlEx.getMessage()));
			return responses;
		} // catch
		catch (CancelledException ce)
		{
			responses.add(new FindResponse(source, resultID, commandFieldValue, null,
																		 DCMStatus.CANCELLED, "unexpected cancellation"));
			return responses;
		} // catch
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			} // try
			catch (SQLException sqlEx)
			{
				// nothing to do.
			} // catch
		} // finally
		
		// items is non-null here because every path that leaves it unassigned has already
		// returned. An empty match list gives an empty response list. Only CONTINUING (pending) responses are
		// added; no final status response is appended by this method.
		for (DCMObject result : items)
			// loop over all the responses
			responses.add(new FindResponse(source, resultID, commandFieldValue, result, DCMStatus.CONTINUING, ""));
		
		return responses;
		
	} // findObjects
	
	
	/**
	 * Handles a C-GET message from the network.
	 * Returns a List of {@link com.velsavia.dicom.services.GetResponse} messages.
	 *
	 * @param source the source Association.
	 * @param resultID the result ID.
	 * @param commandFieldValue the value of the command field in the original RequestMessage.
	 * @param command the command field.
	 * @param keys the DICOM keys in the request.
	 *
	 * @return a list of {@link com.velsavia.dicom.services.GetResponse} messages,
	 * to be sent back to the originating host.
	 *
	 * @throws DCMValueException   if there were problems reading the keys in the request.
	 * @throws DCMDecodeException  if there were problems decoding values in the request.
	 * @throws DicomDataException  if the request was incorrect in some way.
   */
	public List<GetResponse> getObjects(final Association source,
																			final short resultID,
																			final int commandFieldValue,
																			final DCMObject command,
																			final DCMObject keys)
					throws DCMValueException, DCMDecodeException, DicomDataException
	{
		List<GetResponse> responses = new LinkedList<>(); // to be returned
		
		// figure out what SOP class we are to handle.
		final DicomElement classUidElement = command.lookupElement(DicomTag.TAG_0000_0002);
		if (classUidElement == null)
		{
			responses.add(new GetResponse(source, resultID, commandFieldValue, null, DCMStatus.DATASET_DOES_NOT_MATCH_SOP_CLASS,
							"affected class UID not present in command"));
			return responses;
		} // if
		final Uid classUid = classUidElement.getUid();
		if (classUid != Uid.patientRootQrGet && classUid != Uid.studyRootQrGet && classUid != Uid.patientStudyOnlyQrGet)
		{
			responses.add(new GetResponse(source, resultID, commandFieldValue, null, DCMStatus.SOP_CLASS_NOT_SUPPORTED,
							"cannot handle SOP class " + classUid.getDescription() + " (not implemented)"));
			return responses;
		} // if
		
		// get data on what level we are doing the query at.
		final DicomElement queryRetrieveLevel = keys.lookupElement(DicomTag.TAG_0008_0052);
		if (queryRetrieveLevel == null)
		{
			responses.add(new GetResponse(source, resultID, commandFieldValue, null, DCMStatus.DATASET_DOES_NOT_MATCH_SOP_CLASS,
							"query level not present in message"));
			return responses;
		} // if
		String queryLevel = queryRetrieveLevel.formatValue((DicomCharacterSet[]) null);
		if ((queryLevel == null) || (queryLevel.trim().length() == 0))
		{
			responses.add(new GetResponse(source, resultID, commandFieldValue, null, DCMStatus.DATASET_DOES_NOT_MATCH_SOP_CLASS,
							"unset query level in message"));
			return responses;
		} // if
		queryLevel = queryLevel.trim();
		
		// ok, we can do the query.
		Connection conn = null;
		List<DCMObject> items = null;
		try
		{
			conn = this.getConnection();
			final MonitorWorker worker = null;
			// These loaders are the same ones moveObjects uses, so C-GET and C-MOVE select the
			// same objects for a given level.
			if (queryLevel.equalsIgnoreCase("PATIENT"))
				items = PatientTable.findAllObjects(conn, keys, false, worker, this.logStream);
			else if (queryLevel.equalsIgnoreCase("STUDY"))
				items = StudyTable.loadStudies(conn, keys, false, worker, this.logStream);
			else if (queryLevel.equalsIgnoreCase("SERIES"))
				items = SeriesTable.loadSeriesImages(conn, keys, false, worker, this.logStream);
			else if (queryLevel.equalsIgnoreCase("IMAGE"))
				items = ImageTable.loadImages(conn, keys, worker, this.logStream);
			else
			{
				responses.add(new GetResponse(source, resultID, commandFieldValue, null, DCMStatus.DATASET_DOES_NOT_MATCH_SOP_CLASS,
								"unimplemented query level for C-GET (" + queryLevel + ")"));
				return responses;
			}
		} // try
		catch (SQLException sqlEx)
		{
			sqlEx.printStackTrace();
			responses.add(new GetResponse(source, resultID, commandFieldValue, null,
							DCMStatus.UNABLE_TO_PROCESS, sqlEx.getMessage()));
			return responses;
		} // catch
		catch (CancelledException ce)
		{
			responses.add(new GetResponse(source, resultID, commandFieldValue, null,
							DCMStatus.CANCELLED, "unexpected cancellation"));
			return responses;
		} // catch
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			} // try
			catch (SQLException sqlEx)
			{
				// nothing to do.
			} // catch
		} // finally
		
		for (DCMObject result : items)
			// loop over all the responses
			responses.add(new GetResponse(source, resultID, commandFieldValue, result, DCMStatus.CONTINUING, ""));
	
		return responses;
		
	} // getObjects
	
	
	/**
	 * Handles a C-MOVE Request from the network.
	 * Returns a List of {@link com.velsavia.dicom.services.MoveResponse} messages.
	 *
	 * @param source   the source Association.
	 * @param resultID the result ID.
	 * @param commandFieldValue the value of the command field in the original RequestMessage.
	 * @param command the command field.
	 * @param keys the DICOM keys in the request.
	 *
	 * @return a list of {@link com.velsavia.dicom.services.MoveResponse} messages
	 * to be sent back to the originating host.
	 *
	 * @throws DCMValueException   if there were problems reading the keys in the request.
	 * @throws DCMDecodeException  if there were problems decoding values in the request.
	 * @throws DicomDataException  if the request was incorrect in some way.
  */
	public List<MoveResponse> moveObjects(final Association source,
																				final short resultID,
																				final int commandFieldValue,
																				final DCMObject command,
																				final DCMObject keys)
					throws DCMValueException, DCMDecodeException, DicomDataException
	{
		// The responses only carry the destination node; this method sends no images. Missing
		// class UID or query level is reported here as UNABLE_TO_PROCESS, whereas C-FIND and C-GET
		// report it as DATASET_DOES_NOT_MATCH_SOP_CLASS.
		List<MoveResponse> responses = new LinkedList<>(); // to be returned
		
		// first figure out the destination AETitle
		final DicomElement moveDestinationElement = command.lookupElement(DicomTag.TAG_0000_0600);
		if (moveDestinationElement == null)
		{
			responses.add(new MoveResponse(source, resultID, commandFieldValue, null, null, DCMStatus.MOVE_DESTINATION_UNKNOWN,
																		 "move destination not present in command"));
			return responses;
		} // if
		String moveDestination = moveDestinationElement.formatValue((DicomCharacterSet[]) null);
		if ((moveDestination == null) || (moveDestination.trim().length() == 0))
		{
			responses.add(new MoveResponse(source, resultID, commandFieldValue, null, null, DCMStatus.MOVE_DESTINATION_UNKNOWN,
																		 "empty move destination in command"));
			return responses;
		} // if
		moveDestination = moveDestination.trim();
		// The destination must be a known node. An unknown title gives MOVE_DESTINATION_UNKNOWN
		// before the SOP class is even checked.
		DicomNode destinationNode = DicomNode.findNodeByAeTitle(moveDestination);
		if (destinationNode == null)
		{
			responses.add(new MoveResponse(source, resultID, commandFieldValue, null, destinationNode, DCMStatus.MOVE_DESTINATION_UNKNOWN,
																		 "unknown move destination AE Title in command (" + moveDestination + ")"));
			return responses;
		} // if
		// A move whose destination is this node's own local AE title is refused.
		if (moveDestination.equals(source.getLocalTitle()))
		{
			responses.add(new MoveResponse(source, resultID, commandFieldValue, null, destinationNode, DCMStatus.MOVE_DESTINATION_UNKNOWN,
																		 "move source and move destination are the same"));
			return responses;
		} // if
				
		// figure out what sort of operation we are to perform.
		final DicomElement classUidElement = command.lookupElement(DicomTag.TAG_0000_0002);
		if (classUidElement == null)
		{
			responses.add(new MoveResponse(source, resultID, commandFieldValue, null, destinationNode, DCMStatus.UNABLE_TO_PROCESS,
																		 "affected class UID not present in command"));
			return responses;
		} // if
		Uid classUid = classUidElement.getUid();
		if (classUid != Uid.patientRootQrMove && classUid != Uid.studyRootQrMove && classUid != Uid.patientStudyOnlyQrMove)
		{
			responses.add(new MoveResponse(source, resultID, commandFieldValue, null, destinationNode, DCMStatus.SOP_CLASS_NOT_SUPPORTED,
																		 "cannot handle SOP class " + classUid.getDescription() + " (not implemented)"));
			return responses;
		} // if
		
		// get data on what level we are doing the query at.
		final DicomElement queryRetrieveLevel = keys.lookupElement(DicomTag.TAG_0008_0052);
		if (queryRetrieveLevel == null)
		{
			responses.add(new MoveResponse(source, resultID, commandFieldValue, null, destinationNode, DCMStatus.UNABLE_TO_PROCESS,
																		 "query level not present in message"));
			return responses;
		} // if
		String queryLevel = queryRetrieveLevel.formatValue((DicomCharacterSet[]) null);
		if ((queryLevel == null) || (queryLevel.trim().length() == 0))
		{
			responses.add(new MoveResponse(source, resultID, commandFieldValue, null, destinationNode, DCMStatus.UNABLE_TO_PROCESS,
																		 "unset query level in message"));
			return responses;
		} // if
		queryLevel = queryLevel.trim();
		
		// ok, we can do the query.
		Connection conn = null;
		List<DCMObject> items = null;
		try
		{
			conn = this.getConnection();
			final MonitorWorker worker = null;
			if (queryLevel.equalsIgnoreCase("PATIENT"))
				items = PatientTable.findAllObjects(conn, keys, false, worker, this.logStream);
			else if (queryLevel.equalsIgnoreCase("STUDY"))
				items = StudyTable.loadStudies(conn, keys, false, worker, this.logStream);
			else if (queryLevel.equalsIgnoreCase("SERIES"))
				items = SeriesTable.loadSeriesImages(conn, keys, false, worker, this.logStream);
			else if (queryLevel.equalsIgnoreCase("IMAGE"))
				items = ImageTable.loadImages(conn, keys, worker, this.logStream);
			else
			{
				responses.add(new MoveResponse(source, resultID, commandFieldValue, null, destinationNode, DCMStatus.UNABLE_TO_PROCESS,
																			 "unimplemented query level for C-MOVE (" + queryLevel + ")"));
				return responses;
			}
		} // try
		catch (SQLException sqlEx)
		{
			sqlEx.printStackTrace();
			responses.add(new MoveResponse(source, resultID, commandFieldValue, null, destinationNode, DCMStatus.UNABLE_TO_PROCESS,
																		 sqlEx.getMessage()));
			return responses;
		} // catch
		catch (CancelledException ce)
		{
			responses.add(new MoveResponse(source, resultID, commandFieldValue, null, destinationNode, DCMStatus.CANCELLED,
																		 "unexpected cancellation"));
			return responses;
		} // catch
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			} // try
			catch (SQLException sqlEx)
			{
				// nothing to do.
			} // catch
		} // finally
		
		for (DCMObject result : items)
			// loop over all the responses
			responses.add(new MoveResponse(source, resultID, commandFieldValue, result, destinationNode, DCMStatus.CONTINUING, ""));
		
		return responses;
		
	} // moveObjects
	
	
	/**
	 * Traverses all objects in the database, and constructs a study-series-patient tree
	 * for display in the database manager.
	 *
	 * @param selected  a DICOM object containing the search criteria.
	 * @param mainFrame the database manager main frame.
	 * @param monitor   a MonitorWorker cancellable SwingWorker.
	 */
	public void traverseObjects(final DCMObject selected,
															final DatabaseManagerFrame mainFrame,
															final MonitorWorker monitor)
					throws AbstractDicomException
	{
		Connection conn = null;
		try
		{
			conn = this.getConnection();
			// A null mainFrame fails here and is caught by the Throwable handler below, so it is
			// only logged.
			final boolean showDeleted = mainFrame.isIncludeDeleted();
			List<DCMObject> studies = StudyTable.loadStudies(conn, selected, showDeleted, monitor, this.logStream);
			List<DCMObject> series = SeriesTable.getSeriesObjects(conn, selected, showDeleted, monitor, this.logStream);
			
			// add the studies and series to the tree
			for (DCMObject study : studies)
				mainFrame.findStudyNode(study, study.isDeleted());
			for (DCMObject object : series)
				mainFrame.findOrAddSeriesNode(object, object.isDeleted());
			mainFrame.removeEmptyNodes();
		} // try
		catch (SQLException sqlEx)
		{
			sqlEx.printStackTrace(this.logStream);
		} // catch
		catch (Throwable th)
		{
			// Any failure, including runtime errors from the frame, is only logged; the caller
			// gets no indication.
			th.printStackTrace(this.logStream);
		} // catch
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			} // try
			catch (SQLException sqlEx)
			{
				// nothing to do.
			} // catch
		} // finally
	} // traverseObjects
	
	
	/**
	 * Deletes or undeletes the selected objects from the database.
	 *
	 * @param selected  the list of objects to delete/undelete.
	 * @param mainFrame the database manager main frame, or null if there isn't one.
	 * @param monitor   a MonitorWorker cancellable SwingWorker.
	 * @param delete    if true, the objects are to be deleted, otherwise they will be undeleted.
	 *
	 * @throws DicomDataException if any of the objects are not of the expected type or are malformed.
	 */
	public void deleteOrUndelete(final List<DCMObject> selected,
															 final DatabaseManagerFrame mainFrame,
															 final MonitorWorker monitor,
															 final boolean delete)
					throws DicomDataException
	{
		Connection conn = null;
		try
		{
			conn = this.getConnection();
			
			// An object with a study instance UID is handled as a study even if it also has a
			// series UID. Each change is committed as it runs, so throwing for an unrecognised
			// object leaves earlier objects already changed.
			for (DCMObject object : selected)
			{
				if (object.lookupElement(DicomTag.TAG_0020_000D) != null) // has a study instance UID
					StudyTable.setDeletedForStudies(conn, object, delete, monitor, this.logStream);
				else if (object.lookupElement(DicomTag.TAG_0020_000E) != null) // has a series instance UID
					SeriesTable.setSeriesDeleted(conn, object, delete, monitor, this.logStream);
				else
					throw new DicomDataException("don't know how to delete/undelete from request " + object.toString());
			} // for
			
		} // try
		catch (SQLException sqlEx)
		{
			sqlEx.printStackTrace(this.logStream);
		} // catch
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			} // try
			catch (SQLException sqlEx)
			{
				// nothing to do.
			} // catch
		} // finally
	} // deleteOrUndelete
	
	
	/**
	 * Undeletes all items in the database that have been flagged as deleted.
	 *
	 * @param mainFrame the database manager main frame, or null if none.
	 * @param verbose   if true, print out some useful info on what's going on.
	 */
	void undeleteAll(final DatabaseManagerFrame mainFrame,
									 final boolean verbose)
	{
		Connection conn = null;
		try
		{
			conn = this.getConnection();
			
			if (verbose)
				System.out.println(logTag + ": undeleting all deleted items in database ...");
			
			// The flags are cleared table by table, each on its own. A failure partway leaves
			// earlier tables already undeleted.
			PatientTable.clearDeletedFlags(conn);
			StudyTable.restoreAllStudies(conn);
			SeriesTable.undeleteAllSeries(conn);
			ImageTable.clearDeletedFlags(conn);
			
			if (verbose)
				System.out.println(logTag + ": ... undeletion done.");
			
		} // try
		catch (SQLException sqlEx)
		{
			sqlEx.printStackTrace(this.logStream);
		} // catch
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			} // try
			catch (SQLException sqlEx)
			{
				// nothing to do.
			} // catch
		} // finally
	} // undeleteAll
	
	
	/**
	 * Purges the database of any records flagged as deleted.
	 *
	 * @param mainFrame    the database manager main frame.
	 * @param deleteImages if true, also delete the image files associated with the deleted records.
	 * @param monitor      a MonitorWorker cancellable SwingWorker.
	 * @param verbose   if true, print out some useful info on what's going on.
	 */
	void purge(final DatabaseManagerFrame mainFrame,
						 final boolean deleteImages,
						 final MonitorWorker monitor,
						 final boolean verbose)
	{
		Connection conn = null;
		try
		{
			conn = this.getConnection();
			
			if (verbose)
				System.out.println(logTag + ": purging database ...");
			if (this.logStream != null)
				this.logStream.println(logTag + ": purging database ...");

			PatientTable.purgeDeleted(conn, deleteImages, monitor);
			
			if (verbose)
				System.out.println(logTag + ": ... database purged.");
			if (this.logStream != null)
				this.logStream.println(logTag + ": ... database purged.");
			
		} // try
		catch (SQLException sqlEx)
		{
			sqlEx.printStackTrace(this.logStream);
		} // catch
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			} // try
			catch (SQLException sqlEx)
			{
				// nothing to do.
			} // catch
		} // finally
	} // purge
	
	
	/**
	 * Imports a directory full of DICOM files into the database, in the
	 * same way that importing a CD with the Database manager does.
	 *
	 * @param mainFrame the database manager main frame, if it's being run from the front end, otherwise null.
	 * @param directory the directory which contains the files.
	 * @param monitor   a MonitorWorker cancellable SwingWorker.
	 * @param verbose   if true, print out some useful info on what's going on.
	 *
	 * @throws IOException if there was an error importing the files in the directory.
	 */
	void importFiles(final DatabaseManagerFrame mainFrame,
									 final File[] directory,
									 final MonitorWorker monitor,
									 final boolean verbose)
					throws IOException
	{
		Connection conn = null;
		ImageWriterHandler imageWriterHandler = null;
		try
		{
			conn = this.getConnection();
			if (this.imageStoreDir != null)
				imageWriterHandler = new ImageWriterHandler(this.imageStoreDir, this, this.logStream);
			// One connection serves the whole tree and is closed once when the import ends.
			this.importFilesInto(mainFrame, directory, conn, imageWriterHandler, monitor, verbose);
		} // try
		catch (SQLException sqlEx)
		{
			sqlEx.printStackTrace(this.logStream);
		} // catch
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			} // try
			catch (SQLException sqlEx)
			{
				// nothing to do.
			} // catch
		} // finally
		
	} // importFiles
	
	
	/**
	 * Import all files in a files or directory tree into the database,
	 * using the supplied Connection object.
	 *
	 * @param mainFrame            the database manager main frame, if it's being run from the front end, otherwise null.
	 * @param directory            the directory or file to import.
	 * @param conn                 the connection object representing our connection to the database.
	 * @param imageWriterHandler   an image writer handler, if the files are to be stored.
	 * @param monitor              a SwingWorker MonitorWorker which can be cancelled.
	 * @param verbose              if true, print out some useful info on what's going on.
	 * @throws IOException if there was an error importing the files in the directory.
	 */
	private void importFilesInto(final DatabaseManagerFrame mainFrame,
															 final File[] directory,
															 final Connection conn,
															 final ImageWriterHandler imageWriterHandler,
															 final MonitorWorker monitor,
															 final boolean verbose)
					throws IOException
	{
		for (File file : directory)
		{
			// Cancellation is checked before each entry, including each directory before it is
			// descended into.
			if (monitor != null)
				monitor.checkCancelled(); // check if we have been cancelled by the user
			// now check if it's a directory
			if (file.isDirectory())
				importFilesInto(mainFrame, file.listFiles(), conn, imageWriterHandler, monitor, verbose);
			else
			{
				// Per-file read and database errors are logged and the loop moves on. Other
				// IOExceptions propagate and end the whole import, including files not yet
				// reached.
				try
				{
					final DCMImage image = new DCMImage(file, true);
					try
					{
						if (imageWriterHandler != null)
						{
							// we're going to store the files on disk
							Modality modality = image.getModality();
							// A modality is required for the SOP class UID in the command, so a
							// file without one is stored as MR.
							if (modality == null)
								modality = Modality.MAGNETIC_RESONANCE;
							DicomElement sopInstanceUIDElement = image.lookupElement(DicomTag.TAG_0008_0018);
							Uid sopInstanceUID = null;
							if (sopInstanceUIDElement != null)
								sopInstanceUID = sopInstanceUIDElement.getUid();
							if (sopInstanceUID == null)
							{
								// no SOP instance UID - set it to a new one
								sopInstanceUID = new Uid("SOP Instance UID");
								// Put into the image before it is written, so the stored bytes and
								// the command carry the same UID.
								image.replaceElement(new DicomElement(DicomTag.TAG_0008_0018, sopInstanceUID));
							} // if
							// store the image to the image store with a dummy request message
							DCMObject command = new DCMObject();
							command.replaceElement(RequestMessage.dataSetPresentElement);
							command.replaceElement(new DicomElement(DicomTag.TAG_0000_0002, modality.getPrimaryStorageUid()));
							command.replaceElement(new DicomElement(DicomTag.TAG_0000_1000, sopInstanceUID));
							// The image is re-encoded in its own transfer syntax, and that same
							// syntax is passed to the handler with the bytes.
							final Uid tsUID = image.getTransferSyntax();
							// The whole encoded image is held in memory while it is handed over.
							try (ByteArrayOutputStream os = new ByteArrayOutputStream())
							{
								image.write(os, tsUID);
								imageWriterHandler.handleDataObject(command, os, tsUID);
							} // try
						} // if
						else // no storage - just store the file details in the database
							this.storeFile(image, file, this.logStream);
						
						if (verbose)
							System.out.println(logTag + ": imported " + file + " (" + image.getPatientName() + ")");
					} // try
					catch (SQLException sqlEx) // error poking the image into the database
					{
			      printSqlException(this.logStream, sqlEx);
					} // catch SQLException
				} // try
				catch (FileMetaException fme)
				{
					if (verbose)
						System.out.println(logTag + ": " + "WARNING: " + file + ": " + fme.getMessage() + ".");
					if (this.logStream != null)
						this.logStream.println(logTag + ": " + "WARNING: " + file + ": " + fme.getMessage() + ".");
				} // catch
				catch (FileNotFoundException fnfe)
				{
					if (verbose)
						System.out.println(logTag + ": " + "WARNING: " + file + ": not found.");
					if (this.logStream != null)
						this.logStream.println(logTag + ": " + "WARNING: " + file + ": not found.");
				} // catch
				catch (AbstractDicomException de)
				{
					if (verbose)
						System.out.println(logTag + ": " + "WARNING: " + file + ": " + de.getMessage() + ".");
					if (this.logStream != null)
						this.logStream.println(logTag + ": " + "WARNING: " + file + ": " + de.getMessage() + ".");
				} // catch AbstractDicomException
			} // else
		} // for
		
	} // importFilesInto
	
	
	/**
	 * Gets the key for the clinical trial associated with the given study.
	 *
	 * @param conn   the connection to the database.
	 * @param object a patient record containing the study instance UID.
	 *
	 * @return the key for the clinical trial.
	 *
	 * @throws SQLException if the record did not contain a study instance UID, or if there was a problem querying the database.
	 */
	Integer getClinicalTrialKey(final Connection conn,
															final PatientRecord object)
					throws SQLException
	{
		final Uid studyInstanceUID = object.getStudyInstanceUid();
		// A missing study UID is reported as an SQLException, as are lookup failures.
		if (studyInstanceUID != null)
			return StudyTable.getClinicalTrialKey(conn, object.getStudyInstanceUid(), this.logStream);
		else
			throw new SQLException("study instance UID not present in request to get clinical trial key: " + object.toString());
	} // getClinicalTrialKey
	
	
	/**
	 * Associates a clinical trial with the selected objects in the database.
	 *
	 * @param selected  the list of objects to which to assign the clinical trial.
	 * @param mainFrame the database manager main frame, if it's being run from the front end,
	 *                  otherwise null.
	 * @param monitor   a MonitorWorker cancellable SwingWorker.
	 * @param trial     the clinical trial to assign.
	 *
	 * @throws DicomDataException if any of the objects are not of the expected type or are malformed.
	 */
	void assignClinicalTrial(final List<DCMObject> selected,
													 final DatabaseManagerFrame mainFrame,
													 final MonitorWorker monitor,
													 final ClinicalTrial trial)
					throws DicomDataException
	{
		Connection conn = null;
		try
		{
			conn = this.getConnection();
			
			// An object without a study instance UID stops the loop. Objects before it have
			// already been assigned, and database errors are only logged.
			for (DCMObject object : selected)
				if (object.lookupElement(DicomTag.TAG_0020_000D) != null) // has a study instance UID
					StudyTable.setClinicalTrialForStudies(conn, object, trial, monitor, this.logStream);
				else
					throw new DicomDataException("study instance UID not present in request to assign clinical trial: " + object.toString());
			
		} // try
		catch (SQLException sqlEx)
		{
			sqlEx.printStackTrace(this.logStream);
		} // catch
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			} // try
			catch (SQLException sqlEx)
			{
				// nothing to do.
			} // catch
		} // finally
	} // assignClinicalTrial
	
	
	/**
	 * Gets the key for the time point associated with the given study.
	 *
	 * @param conn   the connection to the database.
	 * @param object a patient record containing the study instance UID.
	 *
	 * @return the key for the time point.
	 *
	 * @throws SQLException if the record did not contain a study instance UID, or if there was a problem querying the database.
	 */
	Integer getTimePointKey(final Connection conn,
													final PatientRecord object)
					throws SQLException
	{
		final Uid studyInstanceUID = object.getStudyInstanceUid();
		if (studyInstanceUID != null)
			return StudyTable.getTimePointKey(conn, object.getStudyInstanceUid(), this.logStream);
		else
			throw new SQLException("study instance UID not present in request to get time point key: " + object.toString());
	} // getTimePointKey
	
	
	/**
	 * Associates a time point with a patient in a clinical trial.
	 *
	 * @param selected      the list of objects in which the study associated with the time point is to be found.
	 * @param mainFrame     the database manager main frame, if it's being run from the front end,
	 *                      otherwise null.
	 * @param monitor       a MonitorWorker cancellable SwingWorker.
	 * @param timePoint     the time point to be set.
	 * @param clinicalTrialKey the key for the clinical trial.
	 *
	 * @throws DicomDataException if any of the objects are not of the expected type or are malformed.
	 */
	void assignTimePoint(final List<DCMObject> selected,
											 final DatabaseManagerFrame mainFrame,
											 final MonitorWorker monitor,
											 final TimePoint timePoint,
											 final Integer clinicalTrialKey)
					throws DicomDataException
	{
		Connection conn = null;
		try
		{
			conn = this.getConnection();
			for (DCMObject object : selected)
				if (object.lookupElement(DicomTag.TAG_0020_000D) != null) // has a study instance UID
					StudyTable.setTimePointForStudies(conn, object, timePoint, clinicalTrialKey, monitor, this.logStream);
				else
					throw new DicomDataException("study instance UID not present in request to assign time point: " + object.toString());
		} // try
		catch (SQLException sqlEx)
		{
			sqlEx.printStackTrace(this.logStream);
		} // catch
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			} // try
			catch (SQLException sqlEx)
			{
				// nothing to do.
			} // catch
		} // finally
	} // assignTimePoint
	
	
	/**
	 * Associates a trial site with a patient in a clinical trial.
	 *
	 * @param selected   the list of objects in which the study associated with the trial site is to be found.
	 * @param mainFrame  the database manager main frame, if it's being run from the front end,
	 *                   otherwise null.
	 * @param monitor    a MonitorWorker cancellable SwingWorker.
	 * @param trialSite  the trial site to which the study should be mapped.
	 *
	 * @throws DicomDataException if any of the objects are not of the expected type or are malformed.
	 */
	void assignTrialSite(final List<DCMObject> selected,
											 final DatabaseManagerFrame mainFrame,
											 final MonitorWorker monitor,
											 final TrialSite trialSite)
					throws DicomDataException
	{
		Connection conn = null;
		try
		{
			conn = this.getConnection();
			
			for (DCMObject object : selected)
				if (object.lookupElement(DicomTag.TAG_0020_000D) != null) // has a study instance UID
					StudyTable.setTrialSiteForStudies(conn, object, trialSite, monitor, this.logStream);
				else
					throw new DicomDataException("study instance UID not present in request to assign trial site: " + object.toString());
		} // try
		catch (SQLException sqlEx)
		{
			sqlEx.printStackTrace(this.logStream);
		} // catch
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			} // try
			catch (SQLException sqlEx)
			{
				// nothing to do.
			} // catch
		} // finally
	} // assignTrialSite
	
	
	/**
	 * Associates a trial series with a series in a clinical trial.
	 *
	 * @param selected    the list of DCMObjects in which the trial series is to be found.
	 * @param mainFrame   the database manager main frame, if it's being run from the front end,
	 *                    otherwise null.
	 * @param monitor     a MonitorWorker cancellable SwingWorker.
	 * @param trialSeries the trial series to which the series should be mapped.
	 *
	 * @throws DicomDataException if any of the objects are not of the expected type or are malformed.
	 */
	void assignTrialSeries(final List<DCMObject> selected,
											 final DatabaseManagerFrame mainFrame,
											 final MonitorWorker monitor,
											 final TrialSeries trialSeries)
					throws DicomDataException
	{
		Connection conn = null;
		try
		{
			conn = this.getConnection();
			for (DCMObject object : selected)
				if (object.lookupElement(DicomTag.TAG_0020_000E) != null) // has a series instance UID
					SeriesTable.setTrialSeriesForObject(conn, object, trialSeries, monitor, this.logStream);
				else
					throw new DicomDataException("series instance UID not present in request to assign trial series: " + object.toString());
		} // try
		catch (SQLException sqlEx)
		{
			sqlEx.printStackTrace(this.logStream);
		} // catch
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			} // try
			catch (SQLException sqlEx)
			{
				// nothing to do.
			} // catch
		} // finally
	} // assignTrialSeries
	
	
	/**
	 * Gets the key for the trial site associated with the given study.
	 *
	 * @param conn    the connection to the database.
	 * @param dbQuery a patient record containing the study instance UID.
	 *
	 * @return the key for the trial site.
	 *
	 * @throws SQLException if the record did not contain a study instance UID, or if there was a problem querying the database.
	 */
	Integer getTrialSiteKey(final Connection conn,
													final PatientRecord dbQuery)
					throws SQLException
	{
		final Uid studyInstanceUID = dbQuery.getStudyInstanceUid();
		if (studyInstanceUID != null)
			return StudyTable.getTrialSiteKey(conn, dbQuery.getStudyInstanceUid(), this.logStream);
		else
			throw new SQLException("study instance UID not present in request to get trial site key: " + dbQuery.toString());
	} // getTrialSiteKey
	
	
	/**
	 * Gets the key for the trial series associated with the given series.
	 *
	 * @param conn     the connection to the database.
	 * @param dbSeries a series record containing the series instance UID.
	 *
	 * @return the key for the trial series.
	 *
	 * @throws SQLException if the record did not contain a series instance UID, or if there was a problem querying the database.
	 */
	Integer getTrialSeriesKey(final Connection conn,
														final SeriesInfo dbSeries)
					throws SQLException
	{
		final Uid seriesInstanceUID = dbSeries.getSeriesUID();
		// A missing series UID is reported as an SQLException, as are lookup failures.
		if (seriesInstanceUID != null)
			return SeriesTable.getTrialSeriesKey(conn, dbSeries.getSeriesUID(), this.logStream);
		else
			throw new SQLException("series instance UID not present in request to get trial series key: " + dbSeries.toString());
	} // getTrialSeriesKey
	
	
	/**
	 * Gets the stream to which log information is being sent.
	 *
	 * @return the log stream.
	 */
	public PrintStream getLogStream()
	{
		return this.logStream;
	} // getLogStream
	
	
	@Override
	public String toString()
	{
		return "Database manager, dbName=" + this.dbName + " dbDir=" + this.dbDirectory + "dbPort=" + this.port + ", images store=" + this.imageStoreDir;
	} // toString
	
	
	/**
	 * Application entry point.
	 *
	 * @param args command line arguments.
	 */
	public static void main(final String[] args)
	{
		// This acts as a connectivity check. It finds or starts the server, connects, shuts the
		// database down and exits with NORMAL, or with UNIT_TEST_FAIL on any error.
		try
		{
			DbManager dbManager = DbManager.getInstance(System.out);
			if (dbManager == null)
			{
				System.err.println(logTag + ": ERROR: could not connect to database (unknown reason).");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			} // if
			System.out.println(logTag + ": connected to " + dbManager.getConnection().toString());
			System.out.println(logTag + ": shutting down " + dbManager.getConnection().toString());
			dbManager.shutdown();
			System.exit(ExitStatus.NORMAL.getStatus());
		} // try
		catch (InstantiationException e)
		{
			System.err.println(logTag + ": ERROR: could not connect to database: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		} // catch
		catch (SQLException sqlEx)
		{
			System.err.println(logTag + ": ERROR: could not connect to database: " + sqlEx.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		} // catch
	} // main
	
	
	/**
	 * Check if a search text string is all wildcards.
	 * @param searchText the search string.
	 * @return true if the search string is non-null,
	 * has non-zero length,
	 * and consists only of '*' characters.
	 */
	static boolean isAllWildcards(final String searchText)
	{		
		// For example "***" gives true, while "*a", "?", "" and null all give false.
		if (searchText == null || searchText.length() <= 0)
			return false;
		for (int i = 0; i < searchText.length(); i++)
			if (searchText.charAt(i) != '*')
				return false;
		return true;		
	}
	
	/**
	 * DBManager provides a GUI for managing a database of DICOM objects.
	 */
	public static final class DBManager
	{
		/**
		 * Prefixes every error message, and is the application name passed to the licence check.
		 */
		private final static String appName = "DBManager";
		private final static String productName = "JimTools";
	
		private File importFile = null;
		static final Option logFileOption;
		private boolean undeleteRequested = false;
		private boolean purgeRequested = false;
		private boolean deleteImagesRequested = false;
		private boolean verbose = false;
		private PrintStream logStream = null;

		/**
		 * Run the Database Management application.
		 * @param args the command line arguments.
		 */
		public static void main(final String[] args)
		{
			new DBManager(args);
		}

		private static final Option importOption;
		private static final Option undeleteOption;
		private static final Option purgeOption;
		private static final Option deleteImagesOption;
		private static final Options options;

		/**
		 * OptionBuilder holds its settings in static state until create() is called, so each option's
		 * builder calls must stay together and end in create() before the next option begins.
		 */
		static
		{
			// option to record logs to a file
			OptionBuilder.hasArg(true);
			OptionBuilder.withDescription("Specifies the file for logging (default: no logging).");
			OptionBuilder.withLongOpt("log-file");
			OptionBuilder.withArgName("file-name");
			// The log-file option's value is only ever read with getOptionValue as a string.
			OptionBuilder.withType("");
			logFileOption = OptionBuilder.create("l");

			// import files option
			OptionBuilder.hasArg(true);

			OptionBuilder.withDescription("Specifies the DICOM file or folder of " +
				"files is to be imported into the database.");
			OptionBuilder.withLongOpt("import");
			OptionBuilder.withArgName("file");
			OptionBuilder.withType("String");
			importOption = OptionBuilder.create("I");

			// undelete all option
			OptionBuilder.hasArg(false);
			OptionBuilder.withDescription("Specifies that the all deleted items in the database are to be undeleted.");
			OptionBuilder.withLongOpt("undelete");
			undeleteOption = OptionBuilder.create("U");

			// purge database option
			OptionBuilder.hasArg(false);
			OptionBuilder.withDescription("Specifies that the database is to be purged.");
			OptionBuilder.withLongOpt("purge");
			purgeOption = OptionBuilder.create("P");

			// delete images during purge option
			OptionBuilder.hasArg(false);
			OptionBuilder.withDescription("Specifies that any images that are purged from the database" +
				" will also be deleted from disk.");
			OptionBuilder.withLongOpt("delete-images");
			deleteImagesOption = OptionBuilder.create("D");

			// and set up the command line arguments
			options = new Options();
			options.addOption(CommonOptions.HELP);
			options.addOption(CommonOptions.VERSION);
			options.addOption(CommonOptions.VERBOSE);
			options.addOption(importOption);
			options.addOption(undeleteOption);
			options.addOption(purgeOption);
			options.addOption(deleteImagesOption);
			options.addOption(logFileOption);		
		}

		/**
		 * Construct the DBManager application.
		 */
		private DBManager(final String[] args)
		{
			Platform.initialise();
		
			License license = License.getLicense(productName, Build.getMajorVersion());
			// No licence ends the process before any argument is parsed, so even help and version
			// requests need a licence.
			if (license == null)
			{
				System.exit(ExitStatus.NO_LICENSE.getStatus());
			}
			Platform.registerProgram(appName, license);
			
			CommonOptions.checkForDuplicateOptions(options);
			// Parsing can itself exit the process: on help, version, a bad option, a missing import
			// file or a log file that cannot be opened.
			DBManager.this.parseArguments(args);
		
			try
			{
				final DbManager dbManager = DbManager.getInstanceWithStore(this.logStream);
				// With no action option the GUI opens instead. Verbose or delete-images given alone
				// still open the GUI, and delete-images only has an effect together with purge.
				if (this.importFile == null && !this.undeleteRequested && !this.purgeRequested)
				{
					final DatabaseManagerFrame frame = DatabaseManagerFrame.getInstance(this.logStream);
					frame.setVisible(true);
					// and wait until it finishes
					while (!frame.hidden)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (final InterruptedException e)
						{
						}
					}
				} 
				else
				{
					// Undelete and purge together are rejected only when at least one action was
					// requested, before any of them runs.
					if (this.undeleteRequested && this.purgeRequested)
					{
						System.err.println(appName + ": ERROR: options to undelete and purge may not be used together.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
					try
					{
						// Actions run in the fixed order import, undelete, purge. A failure in one
						// exits before the later ones start.
						if (this.importFile != null)
							dbManager.importFiles(null, new File[] { this.importFile }, null, this.verbose);
						if (this.undeleteRequested)
							dbManager.undeleteAll(null, this.verbose);
						if (this.purgeRequested)
							dbManager.purge(null, this.deleteImagesRequested, null, this.verbose);
					}
					catch (final IOException e)
					{
						System.err.println(appName + ": ERROR: " + e.getMessage() + ".");
						System.exit(ExitStatus.IO_ERROR.getStatus());
					}
					catch (final CancelledException e)
					{
						System.err.println(appName + ": cancelled.");
						System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
					}
				}
			}
			catch (InstantiationException e)
			{
				System.err.println(appName + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}

			// An explicit exit ends the process even while GUI threads are still alive.
			System.exit(ExitStatus.NORMAL.getStatus());
		}

		/**
		 * Parses the command line arguments.
		 * @param args the command line arguments.
		 */
		private void parseArguments(final String[] args)
		{
			CommandLineParser parser = new GnuParser();
			CommandLine line;
			try
			{
				// parse the command line arguments
				line = parser.parse(options, args);

				// check for options
				if (line.hasOption(CommonOptions.HELP.getOpt()))
				{
					// automatically generate the help statement 
					CommonOptions.printUsage(appName, options, "");
					// Help is checked before version, so when both are given only the usage is
					// printed.
					System.exit(ExitStatus.HELP_REQUESTED.getStatus());
				}
				if (line.hasOption(CommonOptions.VERSION.getOpt()))
				{
					Build.printVersion();
					System.exit(ExitStatus.NORMAL.getStatus());
				}
				if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
					this.verbose = true;
				if (line.hasOption(importOption.getOpt()))
				{
					// Only existence is checked, so either a single file or a folder is accepted.
					importFile = new File(line.getOptionValue(importOption.getOpt()));
					if (!importFile.exists())
					{
						System.err.println(appName +
								": ERROR: file to import (" + importFile +
								") does not exist.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				if (line.hasOption(undeleteOption.getOpt()))
					this.undeleteRequested = true;
				if (line.hasOption(purgeOption.getOpt()))
					this.purgeRequested = true;
				if (line.hasOption(deleteImagesOption.getOpt()))
					this.deleteImagesRequested = true;
				if (line.hasOption(logFileOption.getOpt()))
				{
					final String logFileStr = line.getOptionValue(logFileOption.getOpt());
					final File logFile = new File(logFileStr);
					try
					{
						// FileOutputStream without append truncates an existing log. Autoflush pushes
						// each println out straight away.
						this.logStream = new PrintStream(new FileOutputStream(logFile), true);
						try
						{
							// This throws on file systems without POSIX permissions. The log is then
							// kept with whatever permissions it was created with.
							Files.setPosixFilePermissions(logFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
						}
						catch (Exception e)
						{
							// nothing we can do about that
						}
					}
					catch (final IOException ioe)
					{
						System.err.println(appName + ": ERROR: " + ioe.getMessage());
						System.exit(ExitStatus.IO_ERROR.getStatus());
					}
				}		
			}
			catch(UnrecognizedOptionException uoe)
			{ 
				System.err.println(uoe.getMessage());
				CommonOptions.printUsage(appName, options, "");
				System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
			}

			catch(ParseException exp)					// oops, something went wrong
			{ 
				System.err.println(exp.getMessage()); 
				CommonOptions.printUsage(appName, options, "");
				System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
			} 

		} // private void parseArguments(final String[] args)

	} // public class DBManager
	
} // class DbManager
