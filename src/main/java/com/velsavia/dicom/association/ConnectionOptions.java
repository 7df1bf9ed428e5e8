package com.velsavia.dicom.association;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * The ConnectionOptions interface declares the labels for the command-line options
 * used for establishing a DICOM connection with another node.
 */
public interface ConnectionOptions
{
    /** The default value for the TCP/IP port number. */
    int DEFAULT_PORT = 11112;

    /** The name of the TCP/IP port number option. */
    String PORT_OPT_NAME = "port";

    /** The name of the TCP/IP port timeout option. */
    String TIMEOUT_OPT_NAME = "timeout";

    /** The name of the hostname option. */
    String HOSTNAME_OPT_NAME = "hostname";

    /** The option representing the port number. */
    Option PORT_OPTION = ConnectionOptions.createPortOption();

    /** The option representing the connection timeout. */
    Option TIMEOUT_OPTION = ConnectionOptions.createTimeoutOption();

    /** The option representing the IP address. */
    Option IP_ADDRESS_OPTION = ConnectionOptions.createIpAddressOption();

    private static Option createPortOption()
    {
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specifies the TCP/IP port number.");
        OptionBuilder.withLongOpt(PORT_OPT_NAME);
        OptionBuilder.withArgName("integer");
        OptionBuilder.withType(0);
        return OptionBuilder.create("p");
    }

    private static Option createTimeoutOption()
    {
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specifies the port timeout in seconds.");
        OptionBuilder.withLongOpt(TIMEOUT_OPT_NAME);
        OptionBuilder.withArgName("integer");
        OptionBuilder.withType(0);
        return OptionBuilder.create("t");
    }

    private static Option createIpAddressOption()
    {
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specifies the remote server's I/P address.");
        OptionBuilder.withLongOpt("ip-address");
        OptionBuilder.withArgName("address");
        OptionBuilder.withType("");
        return OptionBuilder.create("i");
    }

}
