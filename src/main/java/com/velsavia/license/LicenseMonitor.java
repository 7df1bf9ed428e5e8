package com.velsavia.license;

import com.velsavia.platform.ExitStatus;

import java.awt.HeadlessException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JOptionPane;

/**
 * Class to monitor the connection to a license server.
 * <p/>
 * An object of this class can be embedded in an application to request a license
 * from a LicenseServer, and then to refresh that license at regular intervals
 * while the application runs.
 * <p/>
 */
public class LicenseMonitor extends Thread {

    /**
     * Set up the socket factory.
     */
    static final SSLSocketFactory SOCKET_FACTORY = LicenseServer.sslContext.getSocketFactory();

    /**
     * Default connection time-out in ms.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    /**
     * Fraction of the license linger time after which a refresh attempt is made.
     */
    private static final float REFRESH_FRACTION = 0.4f;

    /**
     * Max number of warnings if connection to license server is lost.
     */
    private static final int MAX_WARNINGS = 5;

    /**
     * Number of milliseconds between retrying the license server after warnings have been issued.
     */
    private static final int WARNING_RETRY_MS = 30000;

    /**
     * Address to contact for licensing.
     */
    private final InetAddress address;

    /**
     * Port to contact for licensing.
     */
    private final int port;

    /**
     * Client name to use for licensing.
     */
    private final String clientName;

    /**
     * Number of copies to use for licensing.
     */
    private final int copies;

    /**
     * Unique UID received from license server.
     */
    private long uid;

    /**
     * Linger value received from license server, in ms.
     */
    private final long lingerMs;

    /**
     * Whether to print debugging messages.
     */
    private final boolean debug;

    /**
     * Constructor.
     * Contacts the license server and requests the correct license.
     * If successful, then this constructor establishes the unique UID for this instance
     * with the license server.
     *
     * @param address    Address to contact for licensing.
     * @param port       Port to contact for licensing.
     * @param clientName Client name for the license.
     * @param copies     Number of copies for the license.
     * @throws LicenseException if a valid license could not be granted.
     */
    LicenseMonitor(final InetAddress address,
                   final int port,
                   final String clientName,
                   final int copies)
            throws LicenseException {
        this.setName(this.getClass().getSimpleName());
        this.debug = License.isDebugEnabled();

        this.address = address;
        this.port = port;
        this.clientName = clientName;
        this.copies = copies;

        SSLSocket socket = null;
        try {
            socket = (SSLSocket) SOCKET_FACTORY.createSocket();
            // don't let it block forever
            SocketAddress socketAddress = new InetSocketAddress(address, port);
            socket.connect(socketAddress, CONNECT_TIMEOUT_MS);
            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();

            // send a License Request
            LicenseRequest licenseRequestPdu = new LicenseRequest(clientName, copies);
            licenseRequestPdu.writePdu(os, this.debug);
            os.flush();

            // now receive a response PDU
            LicensePdu licensePdu = LicensePdu.readPdu(is, this.debug);

            socket.close();

            if (licensePdu instanceof AllowPdu) {
                AllowPdu allowPdu = (AllowPdu) licensePdu;
                this.uid = allowPdu.getUid();
                this.lingerMs = allowPdu.getLinger();

                // add a shutdown hook to release the license if necessary
                Runtime.getRuntime().addShutdownHook(new ShutdownReleaser(this));
            } else {
                throw new LicenseException(licensePdu.getText());
            }

        } catch (UnknownHostException e) {
            throw new LicenseException("license request rejected: unknown host \"" +
                    e.getMessage() + "\"");
        } catch (Exception e) {
            if (e.getMessage().indexOf("handshake") >= 0) {
                throw new LicenseException("license request rejected: license server software may need to be updated " +
                        "(SSL handshake failure)");
            } else {
                throw new LicenseException("license request rejected: " + e.getMessage());
            }
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }
    } // constructor

    /**
     * Method that runs at regular intervals to verify that the license server is still going,
     * and to refresh the current UID for this license client.
     * This is called at intervals of REFRESH_FRACTION of the 'linger' value
     * returned by the license server.
     */
    @Override
    public void run() {
        int sleepMillis = (int) (this.lingerMs * REFRESH_FRACTION);
        String errMessage;
        int nWarnings = 0;
        boolean verbose = com.velsavia.platform.Platform.isCommandLine();
        try {
            // check at regular intervals that the connection is still
            // alive, then send out a refresh request.
            while (true) {
                Thread.sleep(sleepMillis);
                sleepMillis = 100;

                // first verify that we can connect to the license network,
                // asking the user whether to retry until we can.
                boolean canConnect = false;
                while (!canConnect) {
                    errMessage = "";
                    try {
                        canConnect = LicenseVerifier.verify(this.address, this.port, CONNECT_TIMEOUT_MS);
                    } catch (IOException e) {
                        errMessage = e.getMessage();
                    }
                    if (canConnect) {
                        continue;
                    }
                    String[] buttonStr = {"Retry", "Exit"};
                    int result = JOptionPane.showOptionDialog(null,
                            "License server is unreachable on port " + this.port + " (" + errMessage + "). Retry?",
                            "Network Error",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.ERROR_MESSAGE,
                            null,
                            buttonStr,
                            buttonStr[0]);
                    if (result != 0) { // should be zero for "Retry"
                        System.exit(ExitStatus.NO_LICENSE.getStatus());
                    }

                } // while
                SSLSocket socket = null;
                try {
                    socket = (SSLSocket) SOCKET_FACTORY.createSocket(this.address, this.port);
                    OutputStream os = socket.getOutputStream();
                    InputStream is = socket.getInputStream();

                    RefreshRequest refreshPdu = new RefreshRequest(this.uid);
                    refreshPdu.writePdu(os, this.debug);
                    os.flush();

                    LicensePdu responsePdu = LicensePdu.readPdu(is, this.debug);
                    if (responsePdu instanceof RefreshAck) {
                        RefreshAck rAck = (RefreshAck) responsePdu;
                        if (rAck.getUid() == this.uid) {
                            sleepMillis = (int) (this.lingerMs * REFRESH_FRACTION);
                            nWarnings = 0;
                        } else {
                            throw new LicenseException("license refresh failed: UID mismatch");
                        }
                    } else if (responsePdu instanceof RejectResponse) {
                        // the refresh was rejected, so try to establish a new license.
                        socket = (SSLSocket) SOCKET_FACTORY.createSocket(this.address, this.port);
                        os = socket.getOutputStream();
                        is = socket.getInputStream();

                        LicenseRequest licenseRequestPdu = new LicenseRequest(this.clientName, this.copies);
                        licenseRequestPdu.writePdu(os, this.debug);
                        os.flush();

                        responsePdu = LicensePdu.readPdu(is, this.debug);
                        if (responsePdu instanceof AllowPdu) {
                            AllowPdu allowPdu = (AllowPdu) responsePdu;
                            this.uid = allowPdu.getUid();
                            sleepMillis = (int) (this.lingerMs * REFRESH_FRACTION);
                            nWarnings = 0;
                        } else if (nWarnings > MAX_WARNINGS) {
                            // too many consecutive network errors
                            throw new LicenseException(responsePdu.getText());
                        } else {
                            JOptionPane.showMessageDialog(null,
                                    "Connection to license server lost (" + Integer.toString(MAX_WARNINGS - nWarnings) + " warnings left).\n" +
                                            "Save your work and restart as soon as possible.",
                                    "Network Error",
                                    JOptionPane.WARNING_MESSAGE);
                            nWarnings++;
                            sleepMillis = WARNING_RETRY_MS;
                        }
                    } // if rejected

                } catch (IOException e) {
                    if (this.debug) {
                        System.out.println("License debug: could not connect to license server " + this.address);
                    }
                    String[] buttonStr = {"Retry", "Exit"};
                    int result = JOptionPane.showOptionDialog(null,
                            "ERROR: " + e.getMessage() + ". Retry?",
                            "Licensing Error",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.ERROR_MESSAGE,
                            null,
                            buttonStr,
                            buttonStr[0]);
                    if (result != 0) { // should be zero for "Retry"
                        System.exit(ExitStatus.NO_LICENSE.getStatus());
                    }
                } catch (LicenseException e) { // on refresh only
                    if (this.debug) {
                        System.out.println("License debug: ERROR: " + e.getMessage() + ".");
                    }
                    if (verbose) {
                        System.err.println("License: ERROR: " + e.getMessage() + ".");
                    }
                    try {
                        String[] buttonStr = {"Retry", "Exit"};
                        int result = JOptionPane.showOptionDialog(null,
                                "ERROR: " + e.getMessage() + ". Retry?",
                                "Licensing Error",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.ERROR_MESSAGE,
                                null,
                                buttonStr,
                                buttonStr[0]);
                        if (result != 0) { // should be zero for "Retry"
                            System.exit(ExitStatus.NO_LICENSE.getStatus());
                        }
                    } catch (HeadlessException he) {
                        System.exit(ExitStatus.NO_LICENSE.getStatus());
                    }
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ex) {
                            // ignore
                        }
                    }
                }
            } // while
        } catch (InterruptedException e) { // sleep interrupted
            System.err.println("ERROR: connection to license server " + this.address + " lost. Exiting.");
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        } catch (HeadlessException e) {
            System.err.println("ERROR: connection to license server " + this.address + " lost. Exiting.");
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        } finally {
            // notify server that we don't need the license
            sendRelease();
        }
    } // run()

    /**
     * Method to return the unique reference UID for this license monitor.
     *
     * @return Unique reference UID.
     */
    long getUid() {
        return this.uid;
    }

    /**
     * Internal method to send a release request to the license server for this license monitor thread.
     */
    final void sendRelease() {
        try {
            SSLSocket socket = (SSLSocket) SOCKET_FACTORY.createSocket(this.address, this.port);
            OutputStream os = socket.getOutputStream();
            ReleaseRequest releasePdu = new ReleaseRequest(this.uid);
            releasePdu.writePdu(os, this.debug);
            os.flush();
            socket.close(); // release acks aren't sent back.
        } catch (IOException e) {
            // ignore: just exit doing nothing
        }
    } // sendRelease()

    /**
     * Main method used mainly for testing this class.
     *
     * @param argv command line arguments.
     */
    public static void main(String[] argv) {
        Object observer = null;
        try {
            InetAddress address = InetAddress.getByName("localhost");
            LicenseMonitor d = new LicenseMonitor(address, 7969, "Jim", 9);
            d.start();
            LicenseMonitor t = new LicenseMonitor(address, 7969, "JimTools", 9);
            t.start();
            try {
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                System.out.println("interrupted");
            }
        } catch (LicenseException e1) {
            System.err.println("License denied: " + e1.getMessage() + ".");
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        } catch (UnknownHostException e2) {
            System.err.println("License denied: " + e2.getMessage() + ".");
            System.exit(ExitStatus.UNKNOWN_HOST.getStatus());
        }
        System.exit(ExitStatus.NORMAL.getStatus());
    }

} // class LicenseMonitor
