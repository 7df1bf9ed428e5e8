package com.velsavia.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Used to obtain the host software details.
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
}
