/*
 * Supplies the Mac platform behaviour: it reports itself as POSIX and BSD, and finds a host ID by
 * running a command that lists hardware ports and parsing its text. readHostId passes the process
 * output to the inherited readAdapters, which reads it into a string and calls parseAdapters.
 * parseAdapters walks the "Hardware Port", "Device" and "Ethernet Address" lines, keeps candidate
 * adapters and hands the list to NetworkAdapter.selectPhysical. selfTest sends four fixed listings
 * through the same path and exits with a status that reports the outcome.
 */
package com.velsavia.platform;

import com.velsavia.util.InvalidArgumentException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Platform-specific functionality for MacOs.
 */
public class MacOsPlatform extends Platform
{
    /**
     * The text up to the first space is the program path that readHostId checks for.
     * Runtime.exec(String) splits the whole line at whitespace, so the rest is passed as a single
     * argument.
     */
    private static final String COMMAND = new String(new char[]{
            '/','u','s','r','/',
            's','b','i','n','/',
            'n','e','t','w','o','r','k',
            's','e','t','u','p',' ',
            '-','l','i','s','t','a','l','l','h','a','r','d','w','a','r','e',
            'p','o','r','t','s'});

    /**
     * Built once when the class loads. Platform.detectPlatform returns it when os.name starts with
     * "mac os" or "Darwin", ignoring case.
     */
    static final MacOsPlatform INSTANCE = new MacOsPlatform();

    /**
     * Constructor.
     */
    private MacOsPlatform()
    {
        super("MacOS");
    }

    @Override
    public boolean isPosix()
    {
        return true;
    }

    /**
     * Both isPosix and isBsd return true here, whereas Platform's own isBsd returns false.
     */
    @Override
    public boolean isBsd()
    {
        return true;
    }

    @Override
    public NetworkAdapter readHostId()
            throws IOException
    {
        // Checks that the program file exists before running it, so a missing program gives this
        // message rather than an exec failure.
        final int firstSpace = COMMAND.indexOf(" ");
        if (!new File(COMMAND.substring(0, firstSpace)).exists())
            throw new IOException("command to find hostid is not known");

        try
        {
            final Process process = Runtime.getRuntime().exec(COMMAND);
            if (process != null)
            {
                // The output is read to its end and the stream closed here. The process itself is
                // not waited for or destroyed.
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
        throw new IOException("command to find hostid is not known");
    }

    private static final String HARDWARE_PORT_PREFIX = "Hardware Port: ";
    private static final String DEVICE_PREFIX = "Device: ";
    private static final String ETHERNET_PREFIX = "Ethernet Address: ";

    /**
     * Parses adapters from a string containing the output of the command to list network adapters.
     *
     * @param in string to parse.
     * @return the adapter selected from the physical adapters found.
     */
    @Override
    public NetworkAdapter parseAdapters(final String in)
    {
        String text = in;
        // Each marker is searched for on its own, and the loop runs only while all three are still
        // present. Text after the last address line, such as the VLAN section of the test
        // listings, is ignored.
        int hardwareIndex = text.indexOf(HARDWARE_PORT_PREFIX);
        int intDeviceIndex = text.indexOf(DEVICE_PREFIX);
        int macAddressIndex = text.indexOf(ETHERNET_PREFIX);

        final List<NetworkAdapter> adapters = new LinkedList<>();
        while (hardwareIndex >= 0 && intDeviceIndex >= 0 && macAddressIndex >= 0)
        {
            // Each value runs from just past its prefix to the end of that line.
            final String hardwareName = text.substring(hardwareIndex + HARDWARE_PORT_PREFIX.length(),
                    text.indexOf('\n', hardwareIndex));
            final String intDevice = text.substring(intDeviceIndex + DEVICE_PREFIX.length(),
                    text.indexOf('\n', intDeviceIndex));
            final String macAddress = text.substring(macAddressIndex + ETHERNET_PREFIX.length(),
                    text.indexOf('\n', macAddressIndex));
            // Because | binds tighter than &&, the test is: the device starts with "en" or
            // "bridge", and the lower-cased port name starts with "ethernet", "bluetooth" or
            // "thunderbolt bridge". Traced over the first self-test listing, en0 (Ethernet), en4
            // (Bluetooth PAN) and bridge0 (Thunderbolt Bridge) pass. MBBEthernet fails because its
            // lowered name starts with "mbb". Wi-Fi and Thunderbolt 1 and 2 fail on the port name,
            // and the first two modem ports fail on their device names.
            if ((intDevice.startsWith("en") || intDevice.startsWith("bridge")) &&
                    hardwareName.toLowerCase().startsWith("ethernet") |
                    hardwareName.toLowerCase().startsWith("bluetooth") |
                    hardwareName.toLowerCase().startsWith("thunderbolt bridge"))
            {
                try
                {
                    // An address that normalizeMac rejects drops only this adapter, and the loop
                    // goes on to the next block.
                    final String normalizedAddress = NetworkAdapter.normalizeMac(macAddress, ":");
                    adapters.add(new NetworkAdapter(intDevice, normalizedAddress));
                }
                catch (InvalidArgumentException e)
                {
                    // do nothing - not a valid adapter, look for another one
                }
            }
            // Cuts the text just past the current address prefix, so the next searches find the
            // next block's markers. Without this, the same three lines would be found on every
            // pass.
            text = text.substring(macAddressIndex + ETHERNET_PREFIX.length(), text.length());
            hardwareIndex = text.indexOf(HARDWARE_PORT_PREFIX);
            intDeviceIndex = text.indexOf(DEVICE_PREFIX);
            macAddressIndex = text.indexOf(ETHERNET_PREFIX);
        }

        // selectPhysical makes the choice among the kept adapters. For the third self-test listing
        // only bridge0 reaches it, because "thunderbolt ethernet" starts with none of the accepted
        // port names.
        return NetworkAdapter.selectPhysical(adapters);
    }

    /**
     * Returns command to list network adapters.
     *
     * @return the command
     */
    @Override
    public String getCommand()
    {
        // The same command line that readHostId runs.
        return COMMAND;
    }

    /**
     * Self-test routine, for unit testing.
     * @param args unused.
     */
    public static void selfTest(final String args[])
    {
        // Each listing goes through readAdapters, as real command output would, so both the
        // NUL-skipping read and the parse are exercised.
        final String TEST_IPCONFIG_1 = "Hardware Port: HUAWEIMobile-\n" +
                "Device: HUAWEIMobile-Modem\n" +
                "Ethernet Address: N/A\n" +
                "\n" +
                "Hardware Port: Bluetooth DUN\n" +
                "Device: Bluetooth-Modem\n" +
                "Ethernet Address: N/A\n" +
                "\n" +
                "Hardware Port: Ethernet\n" +
                "Device: en0\n" +
                "Ethernet Address: a8:20:66:31:95:57\n" +
                "\n" +
                "Hardware Port: MBBEthernet\n" +
                "Device: en5\n" +
                "Ethernet Address: 00:1e:10:1f:00:01\n" +
                "\n" +
                "Hardware Port: Wi-Fi\n" +
                "Device: en1\n" +
                "Ethernet Address: 8c:2d:aa:33:03:e9\n" +
                "\n" +
                "Hardware Port: Bluetooth PAN\n" +
                "Device: en4\n" +
                "Ethernet Address: 8c:2d:aa:33:03:ea\n" +
                "\n" +
                "Hardware Port: Thunderbolt 1\n" +
                "Device: en2\n" +
                "Ethernet Address: 32:00:1b:25:92:c0\n" +
                "\n" +
                "Hardware Port: Thunderbolt 2\n" +
                "Device: en3\n" +
                "Ethernet Address: 32:00:1b:25:92:c1\n" +
                "\n" +
                "Hardware Port: Thunderbolt Bridge\n" +
                "Device: bridge0\n" +
                "Ethernet Address: N/A\n" +
                "\n" +
                "VLAN Configurations\n" +
                "===================\n" +
                "\n";

        // getBytes and the reader inside readAdapters both use the platform default charset, which
        // leaves this ASCII text unchanged.
        final ByteArrayInputStream in1 = new ByteArrayInputStream(TEST_IPCONFIG_1.getBytes());
        try
        {
            final NetworkAdapter adapter1 = INSTANCE.readAdapters(in1);
            // A null adapter ends the test at once with the unit-test failure status. System.exit
            // does not return, so the later listings are not tried.
            if (adapter1 == null)
            {
                System.err.println(MacOsPlatform.class.getSimpleName()+": could not find Adapter.");
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            System.out.println(MacOsPlatform.class.getSimpleName()+": adapter 1="+adapter1);

            // In this listing only en6 (Bluetooth PAN) and bridge0 (Thunderbolt Bridge) pass the
            // port filter; Wi-Fi and the four Thunderbolt ports do not.
            final String TEST_IPCONFIG_2 =
                    "Hardware Port: Wi-Fi\n" +
                    "Device: en0\n" +
                    "Ethernet Address: 3c:22:fb:e6:17:f0\n" +
                    "\n" +
                    "Hardware Port: Bluetooth PAN\n" +
                    "Device: en6\n" +
                    "Ethernet Address: 3c:22:fb:b1:ba:2f\n" +
                    "\n" +
                    "Hardware Port: Thunderbolt 1\n" +
                    "Device: en1\n" +
                    "Ethernet Address: 82:84:12:62:ac:01\n" +
                    "\n" +
                    "Hardware Port: Thunderbolt 2\n" +
                    "Device: en2\n" +
                    "Ethernet Address: 82:84:12:62:ac:00\n" +
                    "\n" +
                    "Hardware Port: Thunderbolt 3\n" +
                    "Device: en3\n" +
                    "Ethernet Address: 82:84:12:62:ac:05\n" +
                    "\n" +
                    "Hardware Port: Thunderbolt 4\n" +
                    "Device: en4\n" +
                    "Ethernet Address: 82:84:12:62:ac:04\n" +
                    "\n" +
                    "Hardware Port: Thunderbolt Bridge\n" +
                    "Device: bridge0\n" +
                    "Ethernet Address: 82:84:12:62:ac:01\n";

            final ByteArrayInputStream in2 = new ByteArrayInputStream(TEST_IPCONFIG_2.getBytes());
            final NetworkAdapter adapter2 = INSTANCE.readAdapters(in2);
            if (adapter2 == null)
            {
                System.err.println(MacOsPlatform.class.getSimpleName() + ": could not find Adapter.");
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            System.out.println(MacOsPlatform.class.getSimpleName() + ": adapter 2=" + adapter2);

            final String TEST_IPCONFIG_3 =
                            "Hardware Port: Thunderbolt Ethernet\n" +
                            "Device: en3\n" +
                            "Ethernet Address: ac:87:a3:32:61:7d\n" +
                            "\n" +
                            "Hardware Port: Wi-Fi\n" +
                            "Device: en0\n" +
                            "Ethernet Address: a4:5e:60:cc:94:7d\n" +
                            "\n" +
                            "Hardware Port: Thunderbolt 1\n" +
                            "Device: en1\n" +
                            "Ethernet Address: 82:13:03:72:98:00\n" +
                            "\n" +
                            "Hardware Port: Thunderbolt 2\n" +
                            "Device: en2\n" +
                            "Ethernet Address: 82:13:03:72:98:01\n" +
                            "\n" +
                            "Hardware Port: Thunderbolt Bridge\n" +
                            "Device: bridge0\n" +
                            "Ethernet Address: 82:13:03:72:98:00\n";

            final ByteArrayInputStream in3 = new ByteArrayInputStream(TEST_IPCONFIG_3.getBytes());
            final NetworkAdapter adapter3 = INSTANCE.readAdapters(in3);
            if (adapter3 == null)
            {
                System.err.println(MacOsPlatform.class.getSimpleName() + ": could not find Adapter.");
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            System.out.println(MacOsPlatform.class.getSimpleName() + ": adapter 3=" + adapter3);

            // Same shape as the second listing: only en5 (Bluetooth PAN) and bridge0 qualify.
            final String TEST_IPCONFIG_4 =
                    "Hardware Port: Wi-Fi\n" +
                            "Device: en0\n" +
                            "Ethernet Address: a4:83:e7:3a:f8:5a\n" +
                            "\n" +
                            "Hardware Port: Bluetooth PAN\n" +
                            "Device: en5\n" +
                            "Ethernet Address: a4:83:e7:32:98:72\n" +
                            "\n" +
                            "Hardware Port: Thunderbolt 1\n" +
                            "Device: en1\n" +
                            "Ethernet Address: 82:46:48:67:d8:01\n" +
                            "\n" +
                            "Hardware Port: Thunderbolt 2\n" +
                            "Device: en2\n" +
                            "Ethernet Address: 82:46:48:67:d8:00\n" +
                            "\n" +
                            "Hardware Port: Thunderbolt 3\n" +
                            "Device: en3\n" +
                            "Ethernet Address: 82:46:48:67:d8:05\n" +
                            "\n" +
                            "Hardware Port: Thunderbolt 4\n" +
                            "Device: en4\n" +
                            "Ethernet Address: 82:46:48:67:d8:04\n" +
                            "\n" +
                            "Hardware Port: Thunderbolt Bridge\n" +
                            "Device: bridge0\n" +
                            "Ethernet Address: 82:46:48:67:d8:01\n";

            final ByteArrayInputStream in4 = new ByteArrayInputStream(TEST_IPCONFIG_4.getBytes());
            final NetworkAdapter adapter4 = INSTANCE.readAdapters(in4);
            if (adapter4 == null)
            {
                System.err.println(MacOsPlatform.class.getSimpleName() + ": could not find Adapter.");
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            System.out.println(MacOsPlatform.class.getSimpleName() + ": adapter 4=" + adapter4);
        }
        catch (Throwable t)
        {
            // Any exception or error, including one thrown while parsing, fails the test with the
            // same status.
            t.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        // Reached only when all four listings yielded an adapter.
        System.exit(ExitStatus.NORMAL.getStatus());
    }
}
