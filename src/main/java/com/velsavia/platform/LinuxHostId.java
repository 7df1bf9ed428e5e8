package com.velsavia.platform;

import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Determination of the hostid for Linux operating systems.
 * <p>
 * The technique used is to run ip address or ifconfig -a, and extract the MAC address from the output.
 */
public class LinuxHostId extends Platform
{
    /**
     * The ip address command, encoded as a sequence of characters.
     */
    private static final String IP_ADDRESS_COMMAND = new String(new char[]{'/', 's', 'b', 'i', 'n', '/', 'i', 'p', ' ',
            'a', 'd', 'd', 'r', 'e', 's', 's'});

    /**
     * The ifconfig command, encoded as a sequence of characters.
     */
    private static final String IFCONFIG_COMMAND = new String(new char[]{'/', 's', 'b', 'i', 'n', '/', 'i',
            'f', 'c', 'o', 'n', 'f', 'i', 'g', ' ', '-', 'a'});

    /** result of the Singleton pattern. */
    static final LinuxHostId INSTANCE = new LinuxHostId();

    /**
     * Both prefixes are compared against the line after it is trimmed and lower-cased.
     * "link/ether" is the form ip prints and "ether" the form ifconfig prints.
     */
    private static final String ETHER_PREFIX = "ether";
    private static final String LINK_ETHER_PREFIX = "link/ether";

    /**
     * Constructor.
     */
    private LinuxHostId()
    {
        super("Linux");
    }

    /** This platform requires elevation. */
    @Override
    public boolean requiresElevation()
    {
        return true;
    }

    /** This platform is POSIX */
    @Override
    public boolean isPosix()
    {
        return true;
    }
    
    /**
     * Reads the system-dependent host ID.
     * <p>
     * The host ID is derived from the MAC addresses listed by the ip or ifconfig command.
     * 
     * @return The host ID, or null if neither command is available.
     * @throws IOException if there was a problem running the commands.
     */
    @Override
    public NetworkAdapter readHostId()
            throws IOException
    {
        Process process = null;

        // run the command
        int spaceIndex = IP_ADDRESS_COMMAND.indexOf(" ");
        // The program path is the text before the first space. Checking that it exists lets a
        // missing ip fall through to ifconfig instead of failing in exec.
        File ipFile = new File(IP_ADDRESS_COMMAND.substring(0, spaceIndex));
        if (ipFile.exists())
        {
            try
            {
                // Runtime.exec(String) splits the command on whitespace, giving the program and
                // its single argument.
                process = Runtime.getRuntime().exec(IP_ADDRESS_COMMAND);
            }
            catch (IOException e2)
            {
                // If ip exists but cannot be started, this fails at once and ifconfig is not
                // tried.
                throw new IOException("could not execute command " + IP_ADDRESS_COMMAND);
            }
        }
        if (process == null) // no process yet: look for ifconfig
        {
            spaceIndex = IFCONFIG_COMMAND.indexOf(" ");
            File ifconfigFile = new File(IFCONFIG_COMMAND.substring(0, spaceIndex));
            if (ifconfigFile.exists())
            {
                try
                {
                    process = Runtime.getRuntime().exec(IFCONFIG_COMMAND);
                }
                catch (IOException e2)
                {
                    throw new IOException("command to find hostid could not be run");
                }
            }
        }

        // Returning null when neither program exists is distinct from the exception thrown when
        // one exists but cannot run.
        if (process == null)
            return null;

        // read the output
        try (InputStream is = process.getInputStream())
        {
            return this.readAdapters(is);
        }
        catch (IOException ex2)
        {
            throw new IOException("could not run command to find hostid");
        }
    }

    /**
     * Parses the list of network adapters (i.e. network interfaces).
     *
     * @param adapters the output of the network adapter listing command.
     * @return the network adapter, with exclusions for disallowed MAC addresses.
     */
    @Override
    public NetworkAdapter parseAdapters(final String adapters)
    {
        // The text before the first colon picks the parser: "1: lo: ..." goes to parseIpOutput,
        // while "eth0: flags=..." fails the integer parse and goes to parseIfconfigOutput. Input
        // with no colon, or one at position 0, yields null.
        int colonIndex = adapters.indexOf(":");
        if (colonIndex > 0)
        {
            try
            {
                // ip output starts with a numeric interface index
                Integer.parseInt(adapters.substring(0, colonIndex));
                return this.parseIpOutput(adapters);
            }
            catch (NumberFormatException nfe)
            {
                return this.parseIfconfigOutput(adapters);
            }
        }
        return null;
    }

    /**
     * Each header line "N: name: ..." is expected to be followed directly by its link line, e.g.
     * "2: eth0: <...>" then "link/ether 00:1a:2b:3c:4d:5e brd ...".
     */
    private NetworkAdapter parseIpOutput(final String adapters)
    {
        List<NetworkAdapter> networkAdapters = new LinkedList<>();

        String[] lines = adapters.lines().toArray(String[]::new);

        for (int lineNum = 0; lineNum < lines.length; lineNum++)
        {
            try
            {
                int colonIndex = lines[lineNum].indexOf(":");
                if (colonIndex > 0)
                {
                    // Lines whose text before the colon is not an integer, such as indented
                    // address lines, throw here and are skipped by the empty catch.
                    Integer.parseInt(lines[lineNum].substring(0, colonIndex));
                    String[] fields = lines[lineNum].split("\\s+");
                    colonIndex = fields[1].indexOf(":");
                    if (colonIndex > 0)
                    {
                        String interfaceName = fields[1].substring(0, colonIndex);
                        // The left-hand index is evaluated first, so both sides refer to the line
                        // after the header, which is trimmed in place.
                        lines[++lineNum] = lines[lineNum].trim();

                        if (lines[lineNum].toLowerCase().startsWith(LINK_ETHER_PREFIX) ||
                                lines[lineNum].toLowerCase().startsWith(ETHER_PREFIX))
                        {
                            // macFields[1] is the address right after the prefix word; anything
                            // after it, such as the brd address, is ignored.
                            String[] macFields = lines[lineNum].split("\\s+");
                            // make sure the MAC address is normalised
                            try
                            {
                                String macAddress = NetworkAdapter.normalizeMac(macFields[1], ":");
                                // construct a NetworkAdapter record
                                networkAdapters.add(new NetworkAdapter(interfaceName, macAddress));
                            }
                            catch (InvalidArgumentException iae)
                            {
                                // there are several disallowed prefixes - skip them
                            }
                            // Together with the loop's increment, this also skips the line after
                            // the link line.
                            lineNum++;
                        }
                    }
                }
            }
            catch (NumberFormatException nfe)
            {
            }
        }

        NetworkAdapter.selectEnPrefixed(networkAdapters);

        // select a network adapter to use
        return NetworkAdapter.selectEnPrefixed(networkAdapters);
    }

    private NetworkAdapter parseIfconfigOutput(final String adapters)
    {
        List<NetworkAdapter> networkAdapters = new LinkedList<>();
        
        String[] lines = adapters.lines().toArray(String[]::new);
        
        // Header lines begin in column 0 with "name:", e.g. "eth0: flags=...". Indented lines
        // split to an empty first field, which has no colon, so they are not taken as headers.
        for (int lineNum = 0; lineNum < lines.length; lineNum++)
        {
            String[] fields = lines[lineNum].split("\\s+");
            // lines should start with an interface name
            // the interface name should have a colon straight afterwards
            int colonIndex = fields[0].indexOf(":");
            if (colonIndex > 0)
            {
                String interfaceName = fields[0].substring(0, colonIndex);
                // Only the line immediately after a header is checked for an ether address; the
                // left-hand index is evaluated first, so that line is trimmed in place.
                lines[++lineNum] = lines[lineNum].trim();

                if (lines[lineNum].toLowerCase().startsWith(LINK_ETHER_PREFIX) ||
                    lines[lineNum].toLowerCase().startsWith(ETHER_PREFIX))
                {
                    String[] macFields = lines[lineNum].split("\\s+");
                    // make sure the MAC address is normalised
                    try
                    {
                        String macAddress = NetworkAdapter.normalizeMac(macFields[1], ":");
                        // construct a NetworkAdapter record
                        networkAdapters.add(new NetworkAdapter(interfaceName, macAddress));
                    }
                    catch (InvalidArgumentException iae)
                    {
                        // there are several disallowed prefixes - skip them
                    }
                    lineNum++;
                }
            }
        }

        NetworkAdapter.selectEnPrefixed(networkAdapters);

        // select a network adapter to use
        return NetworkAdapter.selectEnPrefixed(networkAdapters);
    }

    /**
     * Gets the command that would be run to read the host ID, for information.
     *
     * @return The command as a string.
     */
    @Override
    public String getCommand()
    {
        // For display only; the result names both commands that readHostId may try, in the order
        // it tries them.
        return IP_ADDRESS_COMMAND +
                Platform.LINE_SEPARATOR + "or" +
                Platform.LINE_SEPARATOR + IFCONFIG_COMMAND;
    } // getCommand() method

    /**
     * Main method for testing.
     *
     * @param args Command-line argument. Should be the names of HostID files to parse.
     */
    public static void main(String[] args)
    {
        try
        {
            // Any failure here exits with the failure status, so the files named in args are
            // parsed only after the live lookup succeeds.
            final NetworkAdapter mainHostId = INSTANCE.readHostId();
            if (mainHostId == null)
            {
                System.err.println(LinuxHostId.class.getSimpleName() + ": could not find Adapter.");
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            System.out.println(LinuxHostId.class.getSimpleName() + ": " + mainHostId);

            // there may be HostID files to output
            for (String arg : args)
            {
                File file = new File(arg);
                try
                {
                    FileInputStream fis = new FileInputStream(file);
                    System.out.println("For file " + arg);
                    NetworkAdapter fileHostId = INSTANCE.readAdapters(fis);
                    if (fileHostId == null)
                    {
                        System.err.println(LinuxHostId.class.getSimpleName() + ": could not get HostID.");
                        System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                    }
                    System.out.println(LinuxHostId.class.getSimpleName() + ": " + fileHostId);
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        System.exit(ExitStatus.NORMAL.getStatus());
    }
} // class LinuxHostId
