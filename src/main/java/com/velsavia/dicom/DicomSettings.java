package com.velsavia.dicom;

import com.velsavia.dicom.association.DicomNode;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.InvalidArgumentException;

import java.io.IOException;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Contains static settings for Dicom.
 */
public abstract class DicomSettings
{
    /** The root preferences path. */
    static final String PREFERENCES_PATH = "/com/velsavia/dicom";
    /** Key for the AE Title preference. */
    public static final String AE_TITLE = "aeTitle";
    /** Key for the Data Directory preference. */
    public static final String DATA_DIRECTORY = "dataDirectory";
    /** Key for the Remote Node configuration preference. */
    public static final String REMOTE_NODE_CONFIGURATION = "remoteNodeConfiguration";

    /** Key for the USE C-MOVE preference. */
    private static final String USE_CMOVE = "useCMove";
    /** Key for the USE Storage Server preference. */
    private static final String USE_EXTERNAL_STORAGE_SERVER = "useExternalStorageServer";
    /** Key for the Internal Storage Server node spec. */
    private static final String INTERNAL_STORAGE_SERVER_NODE_KEY = "internalStorageServerNode";
    /** Key for the Storage Server node spec. */
    private static final String EXTERNAL_STORAGE_SERVER_NODE_KEY = "externalStorageServerNode";

    /** Whether the implementation supports extended negotiation. */
    public static final boolean SUPPORTS_EXTENDED_NEGOTIATION = false;

    /** Whether the implementation supports asynchronous operations. */
    public static final boolean SUPPORTS_ASYNC_OPERATIONS = false;

    /** The PACS name. */
    public static final String PACS_NAME = "XIN_PACS";
    /** The protocol version number. */
    public static final short PROTOCOL_VERSION = 0x01;
    /** The maximum PDU Length that we would like to receive from our partner. */
    public static final int MAX_PDU_LENGTH = 0x8000;
    /** Identifies this implementation class. */
    public static final Uid IMPLEMENTATION_CLASS_UID =
            Uid.getInstance(Uid.localRoot + "." + Build.getMajorVersion() + ".0",
                            "Velsavia Implementation Class UID",
                            false);
    /** The UID associated with this particular setup. */
    public static final Uid STATION_UID;

    /** Identifies this implementation. */
    public static final String IMPLEMENTATION_NAME =
        ("VELSAVIA" + Build.getMajorVersion() + "0" + Build.getMinorVersion()).toUpperCase(Locale.US);

    // initialize static constants that we couldn't do as simple assignments
    static
    {
        try
        {
            String stationId = Platform.getMacAddress();
            if (stationId == null)
                stationId = Integer.toString(Build.getMajorVersion()); // if we can't get a MAC address, use the major version
            STATION_UID = Uid.getInstance(IMPLEMENTATION_CLASS_UID.toString() + "." + Long.parseUnsignedLong(stationId, 16),
                                          "Velsavia Station UID",
                                          false);
        }
        catch (NumberFormatException e)
        {
            throw new java.lang.InternalError("couldn't create Station UID from MAC address: " + e.getMessage());
        }
        catch (IOException e)
        {
            throw new java.lang.InternalError("couldn't create Station UID from MAC address: " + e.getMessage());
        }

        if (IMPLEMENTATION_NAME.length() > 16) // could happen if major version get v. high
            throw new java.lang.InternalError("in Dicom<init>: invalid implementation " + IMPLEMENTATION_NAME + " (name too long)");
    }

    /**
     * Mustn't instantiate this class.
     */
    private DicomSettings()
    {
    }

    /**
     * Returns true if we are using C-MOVE otherwise false.
     *
     * @return true if we are using C-MOVE otherwise false.
     */
    public static boolean isUseCMove()
    {
        Preferences preferences = Preferences.userRoot().node(DicomSettings.PREFERENCES_PATH);
        // get preferences to ensure they will be up-to-date
        try
        {
            preferences.sync();
        }
        catch (BackingStoreException e)
        {
            // carry on and see what happens
        }
        return preferences.getBoolean(DicomSettings.USE_CMOVE, false); // default is don't use C-MOVE
    }

    /**
     * Set whether we should be using C-MOVE or not.
     *
     * @param useCMove if true then we should use C-MOVE, otherwise false.
     */
    public static void setUseCMove(boolean useCMove)
    {
        Preferences preferences = Preferences.userRoot().node(DicomSettings.PREFERENCES_PATH);
        preferences.putBoolean(DicomSettings.USE_CMOVE, useCMove);
        try
        {
            preferences.flush();
        }
        catch (BackingStoreException e)
        {
            // carry on and see what happens
        }
    }

    /**
     * Returns true if we are using the external Storage Server otherwise false.
     *
     * @return true if we are using the external Storage Server otherwise false.
     */
    public static boolean isUseExternalStorageServer()
    {
        Preferences preferences = Preferences.userRoot().node(DicomSettings.PREFERENCES_PATH);
        // get preferences to ensure they will be up-to-date
        try
        {
            preferences.sync();
        }
        catch (BackingStoreException e)
        {
            // carry on and see what happens
        }
        return preferences.getBoolean(DicomSettings.USE_EXTERNAL_STORAGE_SERVER, false); // default is don't use Storage Server
    }

    /**
     * Set whether we should be using a Remote Storage Server or not.
     *
     * @param useExternalStorageServer if true then we should use an external Remote Storage Server.
     */
    public static void setUseExternalStorageServer(boolean useExternalStorageServer)
    {
        Preferences preferences = Preferences.userRoot().node(DicomSettings.PREFERENCES_PATH);
        preferences.putBoolean(DicomSettings.USE_EXTERNAL_STORAGE_SERVER, useExternalStorageServer);
        try
        {
            preferences.flush();
        }
        catch (BackingStoreException e)
        {
            // carry on and see what happens
        }
    }

    /**
     * Get the configured Internal Storage server node, or if that hasn't been configured, the local node. To change this, use
     * <code>setInternalStorageServerNode</code>.
     *
     * @return the DicomNode object representing the Storage Server to be used, or <code>null</code> if one hasn't been
     * set yet and we can't get the local node.
     * @see #setInternalStorageServerNode(com.velsavia.dicom.association.DicomNode)
     */
    public static DicomNode getInternalStorageServerNode()
    {
        Preferences preferences = Preferences.userRoot().node(DicomSettings.PREFERENCES_PATH);
        // get preferences to ensure they will be up-to-date
        try
        {
            preferences.sync();
        }
        catch (BackingStoreException e)
        {
            // carry on and see what happens
        }
        try
        {
            // if we can't get from the internal node (never been saved) then the default is our internal node
            if (DicomNode.internalNode != null)
                return DicomNode.parseNode(preferences.get(
                        DicomSettings.INTERNAL_STORAGE_SERVER_NODE_KEY,
                        DicomNode.internalNode.toString()));
        }
        catch (InvalidArgumentException e)
        {
            // carry on to see what happens - probably nothing happens
        }
        return null;
    }

    /**
     * Set the Internal Storage server node.
     *
     * @param node the Internal Storage Server node as a DicomNode object, or null to use our default internal node.
     */
    public static void setInternalStorageServerNode(DicomNode node)
    {
        Preferences preferences = Preferences.userRoot().node(DicomSettings.PREFERENCES_PATH);
        if (node == null)
            preferences.remove(DicomSettings.INTERNAL_STORAGE_SERVER_NODE_KEY);
        else
            preferences.put(DicomSettings.INTERNAL_STORAGE_SERVER_NODE_KEY, node.toString());
        try
        {
            preferences.flush();
        }
        catch (BackingStoreException e)
        {
            // carry on and see what happens
        }
    }

    /**
     * Get the configured External Storage server node.
     *
     * @return the DicomNode object representing the Storage Server to be used, or <code>null</code> if none has been configured.
     * @see #setExternalStorageServerNode(com.velsavia.dicom.association.DicomNode) 
     */
    public static DicomNode getExternalStorageServerNode()
    {
        Preferences preferences = Preferences.userRoot().node(DicomSettings.PREFERENCES_PATH);
        // get preferences to ensure they will be up-to-date
        try
        {
            preferences.sync();
        }
        catch (BackingStoreException e)
        {
            // carry on and see what happens
        }
        try
        {
            return DicomNode.parseNode(preferences.get(DicomSettings.EXTERNAL_STORAGE_SERVER_NODE_KEY, ""));
        }
        catch (InvalidArgumentException e)
        {
            return null;
        }
    }

    /**
     * Set the external Storage server node.
     *
     * @param node the storage server node as a DicomNode object, or null for no node specified.
     */
    public static void setExternalStorageServerNode(DicomNode node)
    {
        Preferences preferences = Preferences.userRoot().node(DicomSettings.PREFERENCES_PATH);
        if (node == null)
            preferences.remove(DicomSettings.EXTERNAL_STORAGE_SERVER_NODE_KEY);
        else
            preferences.put(DicomSettings.EXTERNAL_STORAGE_SERVER_NODE_KEY, node.toString());
        try
        {
            preferences.flush();
        }
        catch (BackingStoreException e)
        {
            // carry on - probably nothing to see here ...
        }
    }

    /**
     * Self-test routine. Prints a report to standard out.
     * Not guaranteed to be complete.
     * <p>
     * There are currently no command-line arguments.
     *
     * @param args none required
     */
    public static void selfTest(String[] args)
    {
        System.out.println("Testing " + DicomSettings.class.getSimpleName());

        System.out.println("Implementation class UID=" + DicomSettings.IMPLEMENTATION_CLASS_UID);
        System.out.println("Station UID=" + DicomSettings.STATION_UID);
        System.out.println("Implementation name=" + DicomSettings.IMPLEMENTATION_NAME);

        System.out.println(DicomSettings.class.getSimpleName() + " PASSED.");
    }

}
