/*
 * Command-line tool that checks whether a license server can be reached. The constructor parses
 * the arguments into a server address and port, exiting early on help, version or any bad
 * argument. It then runs a LicenseVerifier thread with no parent dialog, waits for it to end and
 * exits the JVM. Options are built once in static initialisers, which run in textual order, so the
 * hostname option and the port copy already exist when the second block registers them.
 */
package com.velsavia.license;

import com.velsavia.dicom.association.ConnectionOptions;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JDialog;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * A class that connects to a license server to verify the connection.
 *
 */
public class LicensePing
{
    /**
     * The program name.
     */
    static String programName = "LicensePing";


    /**
     * Option to allow specification of IP address
     */
    public static final Option ipAddressOption = (Option) ConnectionOptions.IP_ADDRESS_OPTION.clone();

    /**
     * Option (-h or --hostname) to allow specification of host name.
     */
    public static final Option hostnameOption;

    /**
     * OptionBuilder keeps its settings in shared static state: each call below adds to that state,
     * and create("h") builds the option and clears it, so no other builder use may interleave with
     * these calls.
     */
    static
    {
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specifies the license server's hostname.");
        OptionBuilder.withLongOpt("hostname");
        OptionBuilder.withArgName("name");
        OptionBuilder.withType("");
        hostnameOption = OptionBuilder.create("h");
    }

    /**
     * Option to specify port.
     */
    private static final Option portOption = (Option) LicenseServer.PORT_OPTION.clone();


    /**
     * All command line options.
     */
    private static final Options options = new Options();

    /**
     * Descriptions are set on cloned copies, so the shared option objects they were copied from
     * keep their own text.
     */
    static
    {
        ipAddressOption.setDescription("Sets the license server I/P address.");
        portOption.setDescription("Sets the license server port number. Minimum port number allowed=7500; maximum port number allowed=7999; default port number=7969.");

        options.addOption(CommonOptions.HELP);
        options.addOption(CommonOptions.VERSION);
        options.addOption(CommonOptions.VERBOSE);
        options.addOption(ipAddressOption);
        options.addOption(hostnameOption);
        options.addOption(portOption);

        // constrain certain options
        OptionGroup group = new OptionGroup();
        group.addOption(ipAddressOption);
        group.addOption(hostnameOption);

    } // static


    /**
     * The IP address of the license server.
     */
    private InetAddress serverAddress = null;

    /**
     * The port to contact.
     */
    private int serverPort = 7969;

    /**
     * Verbose output?
     */
    private boolean verbose = false;


    /**
     * The main method.
     */
    public static void main(String[] args)
    {
        new LicensePing(args);
    }


    /**
     * The constructor.
     * It never returns, but calls System.exit().
     *
     * @param args the command line arguments.
     */
    LicensePing(String[] args)
    {
        CommonOptions.checkForDuplicateOptions(options);
        this.parseArguments(args);
        // parseArguments returns only if an address was set and any given port lies in 7500..7999,
        // so both values passed here have passed those checks.
        LicenseVerifier licenseVerifier = new LicenseVerifier((JDialog) null, this.serverAddress, this.serverPort);
        if (this.verbose)
            System.out.println(programName + ": pinging license server, addr="
                    + this.serverAddress
                    + " on port="
                    + this.serverPort
                    + ".");
        licenseVerifier.start();
        try
        {
            // join blocks until the verifier thread ends, and its outcome is not read here. The
            // program then exits with the normal status, or with the cancelled-by-user status if
            // this wait is interrupted.
            licenseVerifier.join();
        }
        catch (InterruptedException ie)
        {
            System.err.println(programName + ": ERROR: interrupted.");
            System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
        }


        System.exit(ExitStatus.NORMAL.getStatus());
    } // constructor


    /**
     * Parses the command line arguments.
     * <p>
     * Causes the exit of the JVM (by calling System.exit()) if there any problems with the
     * arguments provided.
     *
     * @param args the arguments passed in on the command line.
     */
    private void parseArguments(String[] args)
    {
        CommandLineParser parser = new GnuParser();
        CommandLine commandLine = null;
        try
        {
            // parse the command line arguments
            commandLine = parser.parse(options, args);

            // Help is tested before version, so when both options are given only the usage is
            // printed, and the exit status is the help one.
            if (commandLine.hasOption(CommonOptions.HELP.getOpt()))
            {
                printUsage();
                System.exit(ExitStatus.HELP_REQUESTED.getStatus());
            }

            if (commandLine.hasOption(CommonOptions.VERSION.getOpt()))
            {
                Build.printVersion();
                System.exit(ExitStatus.NORMAL.getStatus());
            }

            if (commandLine.hasOption(CommonOptions.VERBOSE.getOpt()))
            {
                // Verbose only adds the single line printed in the constructor before the verifier
                // starts.
                this.verbose = true;
            }

            if (commandLine.hasOption(ipAddressOption.getOpt()))
            {
                // The string is parsed by DicomNode.parseIpAddress; an UnknownHostException there
                // exits with the invalid-argument status before the hostname check runs.
                String ipString = commandLine.getOptionValue(ipAddressOption.getOpt());
                try
                {
                    this.serverAddress = DicomNode.parseIpAddress(ipString);
                }
                catch (UnknownHostException e)
                {
                    System.err.println(programName + ": invalid I/P address specification: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // serverAddress is non-null here only if an IP address was given and parsed, since a
            // parse failure has already exited; giving both options is rejected.
            if (commandLine.hasOption(hostnameOption.getOpt()))
            {
                if (this.serverAddress != null)
                {
                    System.err.println(programName + ": you may not specify both the I/P address and hostname of the license server.");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }

                String hostnameString = commandLine.getOptionValue(hostnameOption.getOpt());

                try
                {
                    // Resolves the name, which may need a DNS lookup; an unknown host exits with
                    // the invalid-argument status.
                    this.serverAddress = InetAddress.getByName(hostnameString);
                }
                catch (UnknownHostException e)
                {
                    System.err.println(programName + ": " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // Neither option supplied an address, so there is nothing to ping.
            if (this.serverAddress == null)
            {
                System.err.println(programName + ": ERROR: license server must be specified with option -"
                        + ipAddressOption.getOpt()
                        + " or option -"
                        + hostnameOption.getOpt()
                        + ".");
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }

            if (commandLine.hasOption(portOption.getOpt()))
            {
                try
                {
                    // Without -port the field keeps its default of 7969. A non-numeric value such
                    // as "abc" exits here. A number is then range-checked, so 7500 and 7999 pass
                    // while 8000 exits.
                    this.serverPort = Integer.valueOf(commandLine.getOptionValue(portOption.getOpt()));
                }
                catch (NumberFormatException nfe)
                {
                    System.err.println(programName + ": ERROR: missing port number.");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
                if (this.serverPort < 7500 || this.serverPort > 7999)
                {
                    System.err.println(programName + ": ERROR: invalid port number (range 7500:7999).");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }
        }
        catch (ParseException pe)
        {
            // GnuParser throws ParseException for an unknown option or for an option missing its
            // argument; the usage is printed and the program exits.
            printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }

    } // parseArguments()


    /**
     * Prints the usage message.
     */
    static void printUsage()
    {
        String header = "";
        CommonOptions.printUsage(programName,
                options,
                header);
    } // printUsage()

} // public class LicensePing
