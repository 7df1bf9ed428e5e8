package com.velsavia.platform;

import com.velsavia.license.License;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.CodeSource;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.prefs.Preferences;

/**
 * Used to obtain the host software details. Its static part holds what every program sets up at
 * start: the run mode (command line or windowed), the program's name and the licence it registers,
 * the permissions given to the files it writes, and the user-interface settings shared by the
 * programs (look and feel, cursors, scrolling).
 */
public abstract class Platform
{
    /**
     * To identify Windows operating systems.
     */
    private static final String WINDOWS_OS_NAME = "Windows";

    /**
     * To identify Linux operating systems.
     */
    private static final String LINUX_OS_NAME = "Linux";

    /**
     * To identify Mac OS X operating systems.
     */
    private static final String MAC_OS_NAME = "mac os";

    /**
     * To identify Mac OS Darwin operating systems.
     */
    private static final String DARWIN_OS_NAME = "Darwin";

    /**
     * Current platform.
     */
    public static final Platform CURRENT;

    /**
     * Detection runs once, when the class is first initialized. An unsupported OS throws
     * InternalError here; being an Error, it propagates unwrapped, and later uses of the class
     * then fail with NoClassDefFoundError.
     */
    static
    {
        CURRENT = detectPlatform();
    }

    /**
     * Operating system name.
     */
    private final String osName;

    /**
     * Protected constructor.
     */
    protected Platform(final String osName)
    {
        this.osName = osName;
    }

    /**
     * Returns platform for current operating system.
     *
     * @return current platform; never <code>null</code>.
     * @throws InternalError the current operating system is not supported.
     */
    private static Platform detectPlatform()
    {
        // Each test is a case-insensitive prefix match; for example, "Mac OS X" matches "mac os"
        // and "Windows 11" matches "Windows". The length checks keep substring in range.
        final String osName = System.getProperty("os.name");
        if (osName != null)
        {
            // Windows is tested first, then either Mac name, then Linux.
            if (osName.length() >= WINDOWS_OS_NAME.length() &&
                    osName.substring(0, WINDOWS_OS_NAME.length()).equalsIgnoreCase(WINDOWS_OS_NAME))
                return WindowsPlatform.INSTANCE;
            else if ((osName.length() >= MAC_OS_NAME.length() &&
                        osName.substring(0, MAC_OS_NAME.length()).equalsIgnoreCase(MAC_OS_NAME)) ||
                    (osName.length() >= DARWIN_OS_NAME.length() &&
                            osName.substring(0, DARWIN_OS_NAME.length()).equalsIgnoreCase(DARWIN_OS_NAME)))
                return MacOsPlatform.INSTANCE;
            else if (osName.length() >= LINUX_OS_NAME.length() &&
                    osName.substring(0, LINUX_OS_NAME.length()).equalsIgnoreCase(LINUX_OS_NAME))
                return LinuxHostId.INSTANCE;
        }

        // Also reached when os.name is null, which gives the message "Operating System null is not
        // supported".
        throw new InternalError("Operating System "+osName+" is not supported");
    }

    /**
     * Does this platform adhere to Posix standards?
     *
     * @return true if Posix.
     */
    public abstract boolean isPosix();

    /**
     * Does this platform itself require elevation?
     * @return true if required, false if not.
     */
    public boolean requiresElevation ()
    {
        return false;
    }

    /**
     * Is this a BSD computer?
     *
     * @return true if BSD.
     */
    public boolean isBsd()
    {
        return false;
    }

    /**
     * Is this a Windows computer?
     *
     * @return true if a windows computer.
     */
    public boolean isWindows()
    {
        return false;
    }

    /**
     * Read the host ID for this platform.
     *
     * @return the network adapter identifying this host.
     * @throws IOException if the HostID cannot be determined.
     */
    public abstract NetworkAdapter readHostId()
            throws IOException;

    /**
     * Read network adapters from the result of adapter-reporting command.
     *
     * @param in InputStream possibly containing adapter information for current platform.
     * @return the adapter parsed from the stream contents.
     * @throws IOException if the stream cannot be read.
     */
    NetworkAdapter readAdapters(final InputStream in)
            throws IOException
    {
        final StringBuilder sb = new StringBuilder();
        String text;
        int ch;
        // Decodes with the platform default charset. Closing the reader also closes the given
        // stream.
        try (InputStreamReader inReader = new InputStreamReader(in))
        {
            while ((ch = inReader.read()) != -1)
            {
                // Only NUL characters are dropped; everything else, line ends included, reaches
                // the parser.
                if ((char) ch != '\0') // skip NUL characters
                    sb.append((char) ch);
            }
        }
        text = sb.toString();
        return parseAdapters(text);
    }

    /**
     * Parses adapter from string containing output of command to list network adapters.
     *
     * @param in string to parse.
     * @return the adapter parsed from the string.
     */
    public abstract NetworkAdapter parseAdapters(final String in);

    /**
     * Returns command to list network adapters.
     *
     * @return the command
     */
    public abstract String getCommand();

    /**
     * Returns the operating system name.
     *
     * @return the operating system name.
     */
    public String getOsName()
    {
        // Reads the live system property, not the name passed to the constructor.
        return System.getProperty("os.name");
    }

    // ------------------------------------------------------------------------------------------
    // The static part: run mode, registered program and licence, file permissions, UI settings.
    // ------------------------------------------------------------------------------------------

    /**
     * The line separator of this platform.
     */
    public static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * The system property that switches on GCP (Good Clinical Practice) mode, in which ROI files
     * carry a checksum that is checked when they are read.
     */
    private static final String GCP_PROPERTY = "Platform.GCP";

    /**
     * The system property that, set to "true", puts the programs in text (command-line) mode.
     */
    private static final String TEXT_MODE_PROPERTY = "TextMode";

    /**
     * The permissions given to the files that the programs write: read and write by the owner only.
     */
    public static final Set<PosixFilePermission> DEFAULT_FILE_PERMISSIONS =
            Collections.unmodifiableSet(EnumSet.of(PosixFilePermission.OWNER_READ,
                                                   PosixFilePermission.OWNER_WRITE));

    /**
     * The permissions given to the directories that the programs create: owner only.
     */
    private static final Set<PosixFilePermission> DIRECTORY_PERMISSIONS =
            Collections.unmodifiableSet(EnumSet.of(PosixFilePermission.OWNER_READ,
                                                   PosixFilePermission.OWNER_WRITE,
                                                   PosixFilePermission.OWNER_EXECUTE));

    /**
     * The distance in screen pixels within which a click picks a point (e.g. closes an ROI).
     */
    public static final double PICK_DISTANCE = 5.0;

    /**
     * The preferences node for the settings kept by this class.
     */
    private static final String PREFERENCES_NODE = "/com/velsavia/platform";

    /**
     * The preference key for the look and feel.
     */
    private static final String LOOK_AND_FEEL_KEY = "lookAndFeel";

    /**
     * The preference key for whether scrolling down zooms out.
     */
    private static final String SCROLL_DOWN_ZOOMS_OUT_KEY = "scrollDownZoomsOut";

    /**
     * The look and feels installed in this Java runtime.
     */
    public static final UIManager.LookAndFeelInfo[] installedLookAndFeels = UIManager.getInstalledLookAndFeels();

    /**
     * The look and feel used by default, and when the preferred one cannot be set.
     */
    public static final UIManager.LookAndFeelInfo defaultLookAndFeel = findLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());

    /**
     * The cursor for picking an intensity from an image.
     */
    public static final Cursor pickCursor = makeCursor("pick");

    /**
     * The cursor shown while an ROI is being interactively edited.
     */
    public static final Cursor activeCursor = makeCursor("active");

    /**
     * The cursor for creating ROIs.
     */
    public static final Cursor createCursor = makeCursor("create");

    /**
     * The cursor for rotating (e.g. the MPR rotation handles).
     */
    public static final Cursor rotationCursor = makeCursor("rotation");

    /**
     * The custom pointer of the image display frames.
     */
    public static final Cursor CUSTOM_CURSOR = makeCursor("custom");

    /**
     * Whether the program runs from the command line (true) or with windows (false); null until
     * set by {@link #initialise()} or first asked for.
     */
    private static Boolean commandLine = null;

    /**
     * The name of the program that registered with {@link #registerProgram(String, License)}.
     */
    private static String programName = null;

    /**
     * The licence registered by the program; null when it registered none.
     */
    private static License programLicense = null;

    /**
     * Initialises the platform for a program: decides whether the program runs from the command
     * line. It does so when there is no display, or when it was given command-line arguments.
     */
    public static synchronized void initialise()
    {
        commandLine = detectCommandLine();
    }

    /**
     * Initialises the platform for a program that says itself whether it runs from the command
     * line.
     *
     * @param runFromCommandLine true for a command-line program.
     */
    public static synchronized void initialise(final boolean runFromCommandLine)
    {
        commandLine = runFromCommandLine;
    }

    /**
     * Registers the program that is running and the licence it obtained.
     *
     * @param name    the program's name.
     * @param license the licence that the program obtained, or null if it needs none.
     */
    public static synchronized void registerProgram(final String name, final License license)
    {
        programName = name;
        programLicense = license;
    }

    /**
     * Whether the program runs from the command line (text mode), without windows.
     *
     * @return true when run from the command line, in text mode or with no display; false with
     * windows.
     */
    public static synchronized boolean isCommandLine()
    {
        // The "TextMode" system property forces text (command-line) mode at any time; the
        // licence code sets it to keep its diagnostic re-run free of dialogs.
        if (Boolean.getBoolean(TEXT_MODE_PROPERTY))
            return true;
        if (commandLine == null)
            commandLine = detectCommandLine();
        return commandLine;
    }

    /**
     * Whether there is no display, so that no windows or dialogs can be shown.
     *
     * @return true with no display.
     */
    public static boolean isHeadless()
    {
        return GraphicsEnvironment.isHeadless();
    }

    /**
     * Decides the run mode: command line when there is no display, or when the program was given
     * arguments on its command line (the launcher's "sun.java.command" property names the main
     * class or jar followed by the arguments).
     *
     * @return true for command-line mode.
     */
    private static boolean detectCommandLine()
    {
        if (GraphicsEnvironment.isHeadless())
            return true;
        final String command = System.getProperty("sun.java.command");
        if (command == null)
            return false;
        return command.trim().split("\\s+").length > 1;
    }

    /**
     * Whether GCP (Good Clinical Practice) mode is on, in which ROI files carry a checksum, are
     * checked when read, and are never appended to.
     *
     * @return true in GCP mode.
     */
    public static boolean isGCPMode()
    {
        return Boolean.getBoolean(GCP_PROPERTY);
    }

    /**
     * Creates a directory, readable and writable by its owner only where the file system supports
     * POSIX permissions.
     *
     * @param dir the directory to create.
     * @return the directory.
     * @throws IOException if it could not be created.
     */
    public static Path createDirectory(final Path dir)
            throws IOException
    {
        if (supportsPosix(dir))
            return Files.createDirectory(dir, PosixFilePermissions.asFileAttribute(DIRECTORY_PERMISSIONS));
        return Files.createDirectory(dir);
    }

    /**
     * Creates a directory and any missing parents, the new ones readable and writable by their
     * owner only where the file system supports POSIX permissions.
     *
     * @param dir the directory to create.
     * @return the directory.
     * @throws IOException if it could not be created.
     */
    public static Path createDirectories(final Path dir)
            throws IOException
    {
        if (supportsPosix(dir))
            return Files.createDirectories(dir, PosixFilePermissions.asFileAttribute(DIRECTORY_PERMISSIONS));
        return Files.createDirectories(dir);
    }

    /**
     * Creates a new empty file, readable and writable by its owner only where the file system
     * supports POSIX permissions.
     *
     * @param file the file to create.
     * @return the file.
     * @throws IOException if it could not be created, e.g. because it exists.
     */
    public static Path createFile(final Path file)
            throws IOException
    {
        if (supportsPosix(file))
        {
            final FileAttribute<Set<PosixFilePermission>> attribute = PosixFilePermissions.asFileAttribute(DEFAULT_FILE_PERMISSIONS);
            return Files.createFile(file, attribute);
        }
        return Files.createFile(file);
    }

    /**
     * Whether the file system of a path supports POSIX permissions.
     *
     * @param path the path.
     * @return true if it does.
     */
    private static boolean supportsPosix(final Path path)
    {
        return path.getFileSystem().supportedFileAttributeViews().contains("posix");
    }

    /**
     * Returns the licensing host ID of this computer: the MAC address of its preferred network
     * adapter, as 12 hex digits.
     *
     * @return the host ID.
     * @throws IOException if no host ID can be found.
     */
    public static String getHostID()
            throws IOException
    {
        final String macAddress = getMacAddress();
        if (macAddress == null)
            throw new IOException("no network adapter found for the host ID");
        return macAddress;
    }

    /**
     * Returns the MAC address of this computer's preferred network adapter, as 12 hex digits.
     *
     * @return the MAC address, or null if there is no adapter.
     * @throws IOException if the adapters could not be read.
     */
    public static String getMacAddress()
            throws IOException
    {
        final NetworkAdapter adapter = CURRENT.readHostId();
        return (adapter == null) ? null : adapter.macAddress;
    }

    /**
     * Returns the path of a native library shipped with the programs, in the folder that holds
     * the programs' classes or jar, or in its "lib" sub-folder.
     *
     * @param libraryName the library name, without platform prefix and suffix.
     * @return the library's absolute path, or null if it is not there (load it from the normal
     * library path).
     */
    public static String getLibraryPath(final String libraryName)
    {
        final String fileName = System.mapLibraryName(libraryName);
        try
        {
            final CodeSource codeSource = Platform.class.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null)
                return null;
            File dir = new File(codeSource.getLocation().toURI());
            if (dir.isFile())
                dir = dir.getParentFile();
            for (File candidate : new File[] {new File(dir, fileName), new File(new File(dir, "lib"), fileName)})
            {
                if (candidate.isFile())
                    return candidate.getAbsolutePath();
            }
        }
        catch (URISyntaxException | SecurityException | IllegalArgumentException e)
        {
            // not found where the programs are: use the normal library path
        }
        return null;
    }

    /**
     * Returns the version of the Java runtime.
     *
     * @return the version, e.g. "17.0.9".
     */
    public static String getJavaVersion()
    {
        return System.getProperty("java.version");
    }

    /**
     * Whether the Java runtime is 64-bit.
     *
     * @return true for a 64-bit runtime.
     */
    public static boolean is64Bit()
    {
        String model = System.getProperty("sun.arch.data.model");
        if (model == null)
            model = System.getProperty("com.ibm.vm.bitmode");
        if (model != null)
            return model.contains("64");
        return System.getProperty("os.arch", "").contains("64");
    }

    /**
     * Finds an installed look and feel by class name.
     *
     * @param className the class name.
     * @return the look and feel; if not installed, the first installed one (or the Java default).
     */
    private static UIManager.LookAndFeelInfo findLookAndFeel(final String className)
    {
        for (UIManager.LookAndFeelInfo info : installedLookAndFeels)
        {
            if (info.getClassName().equals(className))
                return info;
        }
        if (installedLookAndFeels.length > 0)
            return installedLookAndFeels[0];
        return new UIManager.LookAndFeelInfo("Metal", "javax.swing.plaf.metal.MetalLookAndFeel");
    }

    /**
     * Finds an installed look and feel by name, ignoring case.
     *
     * @param name the name.
     * @return the look and feel, or null if none has that name.
     */
    private static UIManager.LookAndFeelInfo findLookAndFeelByName(final String name)
    {
        if (name != null)
        {
            for (UIManager.LookAndFeelInfo info : installedLookAndFeels)
            {
                if (info.getName().equalsIgnoreCase(name))
                    return info;
            }
        }
        return null;
    }

    /**
     * Returns the look and feel in use.
     *
     * @return the installed look and feel in use, or the default if it is not an installed one.
     */
    public static UIManager.LookAndFeelInfo currentLookAndFeel()
    {
        if (UIManager.getLookAndFeel() == null)
            return defaultLookAndFeel;
        return findLookAndFeel(UIManager.getLookAndFeel().getClass().getName());
    }

    /**
     * Returns the look and feel that the user prefers.
     *
     * @return the preferred look and feel, or the default if none is saved or it is not installed.
     */
    public static UIManager.LookAndFeelInfo getPreferredLookAndFeel()
    {
        final Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);
        final UIManager.LookAndFeelInfo info = findLookAndFeelByName(prefs.get(LOOK_AND_FEEL_KEY, null));
        return (info == null) ? defaultLookAndFeel : info;
    }

    /**
     * Sets the look and feel, and saves it as the preferred one. If it cannot be set, the default
     * look and feel is saved instead, for future sessions.
     *
     * @param name the name of an installed look and feel.
     * @throws ClassNotFoundException          if its class cannot be found.
     * @throws InstantiationException          if it cannot be made.
     * @throws IllegalAccessException          if its class cannot be accessed.
     * @throws UnsupportedLookAndFeelException if it is not supported on this platform.
     */
    public static void setLookAndFeel(final String name)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException
    {
        final Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);
        final UIManager.LookAndFeelInfo info = findLookAndFeelByName(name);
        try
        {
            if (info == null)
                throw new ClassNotFoundException("no installed look and feel named " + name);
            UIManager.setLookAndFeel(info.getClassName());
            prefs.put(LOOK_AND_FEEL_KEY, info.getName());
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e)
        {
            prefs.put(LOOK_AND_FEEL_KEY, defaultLookAndFeel.getName());
            throw e;
        }
    }

    /**
     * Whether the user prefers scrolling down (the mouse wheel towards the user) to zoom out,
     * i.e. "natural" scrolling.
     *
     * @return true if scrolling down zooms out; false (the default) if it zooms in.
     */
    public static boolean getPreferredScrollDownZoomsOut()
    {
        return Preferences.userRoot().node(PREFERENCES_NODE).getBoolean(SCROLL_DOWN_ZOOMS_OUT_KEY, false);
    }

    /**
     * Saves whether scrolling down zooms out.
     *
     * @param scrollDownZoomsOut true if scrolling down zooms out.
     */
    public static void savePreferredScrollDownZoomsOut(final boolean scrollDownZoomsOut)
    {
        Preferences.userRoot().node(PREFERENCES_NODE).putBoolean(SCROLL_DOWN_ZOOMS_OUT_KEY, scrollDownZoomsOut);
    }

    /**
     * Returns the cursor for painting with a round brush.
     *
     * @param brushSize the brush diameter in screen pixels.
     * @return the cursor: a circle of the brush size (a cross-hair where custom cursors cannot be
     * made).
     */
    public static Cursor getPaintCursor(final int brushSize)
    {
        try
        {
            final Toolkit toolkit = Toolkit.getDefaultToolkit();
            final int diameter = Math.max(brushSize, 3);
            final Dimension size = toolkit.getBestCursorSize(diameter + 2, diameter + 2);
            if (size.width <= 0 || size.height <= 0)
                return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
            final BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            final int d = Math.min(diameter, Math.min(size.width, size.height) - 2);
            final int cx = size.width / 2;
            final int cy = size.height / 2;
            g.setColor(Color.BLACK);
            g.drawOval(cx - d / 2 - 1, cy - d / 2 - 1, d + 2, d + 2);
            g.setColor(Color.WHITE);
            g.drawOval(cx - d / 2, cy - d / 2, d, d);
            g.dispose();
            return toolkit.createCustomCursor(image, new Point(cx, cy), "paint" + brushSize);
        }
        catch (HeadlessException | IndexOutOfBoundsException e)
        {
            return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }
    }

    /**
     * Makes one of the programs' cursors.
     *
     * @param kind "pick", "active", "create", "rotation" or "custom".
     * @return the cursor; a predefined one where custom cursors cannot be made.
     */
    private static Cursor makeCursor(final String kind)
    {
        final Cursor fallback;
        switch (kind)
        {
            case "active":
                fallback = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                break;
            case "rotation":
                fallback = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                break;
            default:
                fallback = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
        }
        if (GraphicsEnvironment.isHeadless())
            return fallback;
        try
        {
            final Toolkit toolkit = Toolkit.getDefaultToolkit();
            final Dimension size = toolkit.getBestCursorSize(16, 16);
            if (size.width < 16 || size.height < 16)
                return fallback;
            final BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            final int c = 7;
            Point hotSpot = new Point(c, c);
            for (int pass = 0; pass < 2; pass++)
            {
                // a white outline, then the black shape over it
                g.setColor(pass == 0 ? Color.WHITE : Color.BLACK);
                g.setStroke(new BasicStroke(pass == 0 ? 3.0F : 1.0F));
                switch (kind)
                {
                    case "pick": // a cross-hair with an open centre
                        g.drawLine(c, 0, c, c - 3);
                        g.drawLine(c, c + 3, c, 2 * c);
                        g.drawLine(0, c, c - 3, c);
                        g.drawLine(c + 3, c, 2 * c, c);
                        g.drawRect(c - 1, c - 1, 2, 2);
                        break;
                    case "active": // a four-way arrow
                        g.drawLine(c, 0, c, 2 * c);
                        g.drawLine(0, c, 2 * c, c);
                        g.drawLine(c - 2, 2, c, 0);
                        g.drawLine(c + 2, 2, c, 0);
                        g.drawLine(c - 2, 2 * c - 2, c, 2 * c);
                        g.drawLine(c + 2, 2 * c - 2, c, 2 * c);
                        g.drawLine(2, c - 2, 0, c);
                        g.drawLine(2, c + 2, 0, c);
                        g.drawLine(2 * c - 2, c - 2, 2 * c, c);
                        g.drawLine(2 * c - 2, c + 2, 2 * c, c);
                        break;
                    case "rotation": // an open circle with an arrow head
                        g.drawArc(2, 2, 2 * c - 4, 2 * c - 4, 60, 300);
                        g.drawLine(2 * c - 4, 2, 2 * c - 2, c - 3);
                        g.drawLine(2 * c - 2, c - 3, c + 2, c - 3);
                        break;
                    default: // "create" and "custom": a fine cross-hair
                        g.drawLine(c, 0, c, 2 * c);
                        g.drawLine(0, c, 2 * c, c);
                        break;
                }
            }
            g.dispose();
            return toolkit.createCustomCursor(image, hotSpot, kind);
        }
        catch (HeadlessException | IndexOutOfBoundsException e)
        {
            return fallback;
        }
    }
}
