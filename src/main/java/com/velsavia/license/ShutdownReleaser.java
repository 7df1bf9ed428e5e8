package com.velsavia.license;

/**
 * A Thread used for releasing a license when a JVM exits.
 */
class ShutdownReleaser extends Thread {
    /**
     * LicenseMonitor thread to be shutdown.
     */
    private final LicenseMonitor license;

    /**
     * Constructor.
     *
     * @param observer LicenseMonitor thread to be shutdown.
     */
    ShutdownReleaser(LicenseMonitor observer) {
        this.setName(this.getClass().getSimpleName());
        this.license = observer;
    }

    // method to release the license held by the monitor.
    @Override
    public void run() {
        this.license.sendRelease();
    } // run()
}
