/*
 * Supplies the Windows platform behaviour: it reports itself as Windows and not POSIX, and finds a
 * host ID by running the adapter listing command and parsing its text. readHostId passes the
 * process output to the inherited readAdapters, which reads it into a string and calls
 * parseAdapters. parseAdapters splits the text into lines and takes one name line and one address
 * line from each adapter block. NetworkAdapter.selectPreferred then picks among the adapters it
 * kept. selfTest sends files of saved command output through the same path.
 */
package com.velsavia.platform;

import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Functionality for Windows systems.
 */
public class WindowsPlatform
    extends Platform
{
    /**
     * Runtime.exec(String) splits this at whitespace, so the program runs with one argument.
     * Unlike the Mac version, no path is checked first, and the program is found by name.
     */
    private static final String IPCONFIG_COMMAND = new String(new char[]{
            'i','p','c','o','n','f','i','g',' ','/','A','l','l'});

    static final WindowsPlatform INSTANCE = new WindowsPlatform();

    /**
     * Constructor.
     */
    private WindowsPlatform()
    {
        super("Windows");
    }

    @Override
    public boolean isWindows()
    {
        return true;
    }

    @Override
    public boolean isPosix()
    {
        return false;
    }

    @Override
    public NetworkAdapter readHostId()
            throws IOException
    {
        try
        {
            final Process process = Runtime.getRuntime().exec(IPCONFIG_COMMAND);
            if (process != null)
            {
                try (InputStream inputStream = process.getInputStream())
                {
                    return readAdapters(inputStream);
                }
            }
        }
        catch (IOException e)
        {
            // Any IOException from starting the process or from reading and parsing its output is
            // replaced by this message, and the original is dropped.
            throw new IOException("could not run command to find hostid");
        }

        // Reached only when exec returns null.
        throw new IOException("could not run command to find hostid");
    }

    /**
     * Parses adapter from string containing output of command to list network adapters.
     *
     * @param in string to parse.
     * @return the adapter selected from the adapters found.
     */
    @Override
    public NetworkAdapter parseAdapters(final String in)
    {
        // String.lines splits at \n, \r or \r\n, so no line keeps a trailing '\r'.
        final String[] lines = in.lines().toArray(String[]::new);

        final List<NetworkAdapter> adapters = new LinkedList<>();
        for (int idx = 0; idx < lines.length; )
        {
            // Moves to the next line that contains a colon, which is taken as the start of an
            // adapter block.
            while (idx < lines.length && lines[idx].indexOf(":") < 0) // skip to next adapter
                ++idx;
            // For a block whose first colon line is at index h, lines h to h+2 are passed over,
            // and the name is read from h+3 or from the first later line with a non-blank value.
            // Adding 3 also makes the outer loop advance on every round.
            idx += 3; // skip the next three lines
            if (idx < lines.length)
            {
                int colonIdx = lines[idx].indexOf(":");
                // Passes over lines whose text after the colon is blank, until one has a value.
                while (colonIdx > 0 &&
                        lines[idx].substring(colonIdx + 1, lines[idx].length()).trim().length() == 0)
                {
                    ++idx;
                    colonIdx = lines[idx].indexOf(":"); // skip lines with an empty value
                }
                if (colonIdx > 0)
                {
                    // The trimmed text after the first colon becomes the adapter's name, and the
                    // very next line must hold its address.
                    final String name = lines[idx].substring(colonIdx + 1, lines[idx].length()).trim();
                    ++idx;
                    if (!name.isEmpty() && idx < lines.length)
                    {
                        colonIdx = lines[idx].indexOf(":");
                        if (colonIdx > 0)
                        {
                            final String candidateAddress = lines[idx].substring(colonIdx + 1, lines[idx].length()).trim();
                            if (!candidateAddress.isEmpty())
                            {
                                try
                                {
                                    // Addresses are normalized with "-" as the separator. An
                                    // address that normalizeMac rejects drops only this adapter.
                                    final String address = NetworkAdapter.normalizeMac(candidateAddress, "-");
                                    adapters.add(new NetworkAdapter(name, address));
                                }
                                catch (InvalidArgumentException e)
                                {
                                    // do nothing - not a valid adapter address, look for another one
                                }
                            }
                            ++idx;
                            // Skips the rest of the block up to the blank line that ends it, so
                            // that its other colon lines are not taken as the start of a new
                            // block.
                            while (idx < lines.length && !lines[idx].isEmpty())
                                ++idx; // skip other lines until a blank line
                        }
                    }
                }
            }
        }

        // selectPreferred decides which of the kept adapters becomes the host ID.
        return NetworkAdapter.selectPreferred(adapters);
    }

    /**
     * Returns command to list network adapters.
     *
     * @return the command
     */
    @Override
    public String getCommand()
    {
        return IPCONFIG_COMMAND;
    }

    /**
     * Self-test routine, for unit testing.
     * @param args names of files containing command output to parse.
     */
    public static void selfTest(final String args[])
    {
        final String testfiles[] = args;
        for (String testfile : testfiles)
        {
            final File testFile = new File(testfile);
            try
            {
                // The reader inside readAdapters closes this stream when it finishes reading.
                final FileInputStream in = new FileInputStream(testFile);
                System.out.println("For file " + testfile);
                final NetworkAdapter adapter = INSTANCE.readAdapters(in);
                // A file that gives no adapter, or any exception, stops the run with the failure
                // status, so later files are not tried. With no file names, the method exits at
                // once with the normal status.
                if (adapter == null)
                {
                    System.err.println(WindowsPlatform.class.getSimpleName() + ": could not get HostID.");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                System.out.println(WindowsPlatform.class.getSimpleName() + ": " + adapter);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }

        System.exit(ExitStatus.NORMAL.getStatus());
    }
}
