/*
 * Polls an update server from a background daemon thread and shows the server's reply as a
 * notification in the SWT window. The constructor reads version metadata from the owner's jar
 * manifest, builds the polling runnable and starts it on a daemon thread at once. Each loop pass
 * waits, builds a query from the license status, installation UUID and notification setting, then
 * reads one response line. The text after its first comma goes to the display thread through
 * UiUpdater, which shows it in the notification bar or a toaster and skips a message equal to the
 * last one shown.
 */
package t3.utils.online.updates;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.common.lic.LicenseManager;
import t3.common.lic.LicenseStatus;
import t3.common.lic.NonCommercialLicense;
import t3.common.lic.RegisteredLicense;
import t3.common.lic.TrialLicense;
import t3.utils.Daemon3TThread;
import t3.utils.OperatingSystem;
import t3.utils.gui.notifications.NotificationBar;
import t3.utils.gui.notifications.NotificationEntry;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.gui.notifications.NotificationToaster;
import t3.utils.jar.JarReader;
import t3.utils.jar.Metadata;
import t3.utils.properties.AppProperties;

public class UpdateManager {

    private final Shell mainWindow;
    private final NotificationHost notificationHost;
    /**
     * Stays null when the manifest cannot be read and the dummy-metadata system property is
     * absent; the polling runnable then returns at once and no query is ever sent.
     */
    private Metadata metadata;

    /**
     * Started at the end of the constructor, so polling begins as soon as an UpdateManager exists.
     */
    protected final Thread updaterThread;
    protected final Runnable checkForUpdates;

    /**
     * Initializes the Update Manager and starts the daemon thread that
     * periodically checks for updates.
     *
     * @param notificationHost host providing the window and notification bar
     * used to display update notifications
     * @param owner class whose jar manifest provides the app metadata
     */
    public UpdateManager(NotificationHost notificationHost, Class owner) {
        // Taken once here and used from both the polling thread and UiUpdater, so the host must
        // already have its shell when the manager is built.
        mainWindow = notificationHost.getShell();
        this.notificationHost = notificationHost;

        try {
            metadata = JarReader.getManifestMetadata(owner); 
        } catch (IOException ex) {
            Logger.error(ex, "UpdateManager: Failed to discover the version of the app.");
            // there are situations when we simply cannot detect the jar file, but we do not care about it then.
            if (System.getProperties().containsKey("3t.useDummyMetadata")) {
                Logger.info("UpdateManager: using generated metadata.");
                metadata = new Metadata();
                metadata.setLongVersionNumber("1.0.0");
                metadata.setSoftwareId(256);
            }
        }

        // Create separate thread so that the main thread (GUI) is not affected by connectivity/latency etc.
        checkForUpdates = new Runnable() {
            @Override
            @SuppressWarnings("SleepWhileInLoop")
            public void run() {
                // Checked inside the thread rather than before starting it, so the thread is
                // always started and simply ends here without metadata.
                if (null == metadata) {
                    // do not willingly fire up the loop. We don't have 
                    // metadata.
                    return;
                }

                // Counts short waits: the first six passes sleep 30 seconds each, and the seventh
                // resets the counter and sleeps an hour, so failed requests are retried six times
                // at 30-second spacing before backing off.
                int retryCounter = 0;
                while (true) {
                    // wait ------------------------
                    try {
                        if (retryCounter < 6) {
                            retryCounter++;
                            Thread.sleep(30 * 1000);
                        } else {
                            retryCounter = 0;
                            Thread.sleep(60 * 60 * 1000);
                        }
                    } catch (InterruptedException ex) {
                        // An interrupt during any wait ends the thread for good; nothing restarts
                        // it.
                        return;
                    }

                    // optional dev machine marker from the environment or a system property
                    URL updateUrl = null;
                    String devMachine = null;
                    String devMachineProp = null;
                    // The system property wins over the environment variable when both are
                    // non-empty; an empty environment value counts as absent, so the extra query
                    // parameter is added only for a non-empty value.
                    try {
                        devMachine = System.getenv("T3Machine");
                        devMachineProp = System.getProperty("T3Machine");
                        if (devMachine != null && devMachine.isEmpty()) {
                            devMachine = null;
                        }
                        if (devMachineProp != null && !devMachineProp.isEmpty()) {
                            devMachine = devMachineProp;
                        }
                    } catch (SecurityException | NullPointerException ex) {
                        //
                    }

                    // generate query URL --------------------------------
                    LicenseManager licenseManager = LicenseManager.getInstance();

                    // Starts as the license type's name; dot-separated details are added below and
                    // then the dots are swapped for an OS-specific separator.
                    String licenseInfo = licenseManager.getLicenseStatus().getLicenseType().toString();

                    // let's check whether user is requesting not to check for updates.
                    // but only if we actually have a registered license.
                    LicenseStatus.LicenseTypes licenseType = licenseManager.getLicenseStatus().getLicenseType();
                    // A registered user who turned update checks off stops the whole thread;
                    // non-registered users are always polled and only the display step looks at
                    // their setting.
                    if (licenseType.equals(LicenseStatus.LicenseTypes.REGISTERED) && !AppProperties.INSTANCE.getCheckForUpdates()) {
                        Logger.debug("User asked us not to check for updates. Stopping the UdpateManager.");
                        return;
                    }

                    // let's augment licenseInfo with info about license
                    switch (licenseType) {
                        case NONE:
                            // Example: with no license this becomes the type name followed by
                            // ".0_days_left".
                            licenseInfo += ".0_days_left";
                            break;
                        case TRIAL:
                            TrialLicense tl = licenseManager.getLicenseStatus().getTrialLicense();
                            if (null != tl) {
                                licenseInfo += "." + licenseManager.getLicenseStatus().getTrialLicense().getDaysRemaining() + "_days_left";
                            }
                            break;
                        case REGISTERED:
                            RegisteredLicense rl = licenseManager.getLicenseStatus().getRegisteredLicense();
                            if (null != rl) {
                                // Adds the license notes and the expiry date, formatted by the
                                // license's own formatter, so both end up in the query string.
                                licenseInfo += "." + rl.getNotesField() + ".until." + rl.getDateFormatter().format(rl.getValidUntil());
                            }
                            break;
                        case NON_COMMERCIAL:
                            NonCommercialLicense ncl = licenseManager.getLicenseStatus().getNonCommercialLicense();
                            if (null != ncl) {
                                licenseInfo += "." + licenseManager.getLicenseStatus().getNonCommercialLicense().getDaysUsed() + "_days_in_use";
                            }
                            break;
                    }

                    // the separator used in licenseInfo encodes the operating system
                    if (OperatingSystem.isMac()) {
                        // On macOS the dots are left as they are, so the separator itself marks
                        // the platform among the four branches.
                        licenseInfo = licenseInfo.replace(".", ".");
                    } else if (OperatingSystem.isLinux()) {
                        licenseInfo = licenseInfo.replace(".", "-");
                    } else if (OperatingSystem.isWindows()) {
                        licenseInfo = licenseInfo.replace(".", ":");
                    } else {
                        licenseInfo = licenseInfo.replace(".", "/");
                    }

                    // A missing installation UUID is sent as "---" so the setup parameter is never
                    // empty.
                    String uuid = AppProperties.INSTANCE.getInstallationUUID();
                    if (null == uuid) {
                        uuid = "---";
                    }

                    String updateMessage;

                    try {
                        // The multi-argument URI constructor quotes characters not allowed in a
                        // query, so license notes or dates with spaces do not break the URL.
                        URI updateUri = new URI("https", "updates.vendor.example", "/check.php",
                                String.format("softwareId=%d&softwareVersion=%s&licenseInfo=%s&setup=%s&notify=%s%s",
                                        metadata.getSoftwareId(),
                                        metadata.getLongVersionNumber(),
                                        licenseInfo,
                                        uuid,
                                        AppProperties.INSTANCE.getNotifyAboutUpdates(),
                                        (null != devMachine ? "&3TMachine=" + devMachine : "")
                                ),
                                ""
                        );
                        updateUrl = updateUri.toURL();
                    } catch (URISyntaxException | MalformedURLException ex) {
                        Logger.error("UpdateManager: Failed to generate query string for updates {0}. UpdateManager aborts.", ex);
                        // A URL build failure leaves the loop and ends the thread, unlike a read
                        // failure, which only retries.
                        break;
                    }

                    try (BufferedReader in = new BufferedReader(
                                new InputStreamReader(updateUrl.openStream())
                        )) {

                        String fromServer;
                        // Only the first response line is read; an empty response becomes an empty
                        // string, which later lacks a comma and shows nothing.
                        fromServer = in.readLine();

                        if (null == fromServer) {
                            fromServer = "";
                        }

                        // The server reply is URL-encoded UTF-8 and is decoded before the comma
                        // split.
                        updateMessage = URLDecoder.decode(fromServer, "UTF-8");
                    } catch (IOException ex) {
                        Logger.error(ex, "UpdateManager: failed to read update info.");
                        // Skips the success reset below, so read failures keep counting toward the
                        // six short retries.
                        continue;
                    }

                    // even though we don't fail if user says not to check updates, 
                    // but we'll pretty much take it that we don't need to display anything.
                    boolean displayUpdateInformation = true;
                    // Registered licenses use the check-for-updates setting, all others the notify
                    // setting, to decide whether anything is shown.
                    if (licenseType.equals(LicenseStatus.LicenseTypes.REGISTERED)) {
                        displayUpdateInformation = AppProperties.INSTANCE.getCheckForUpdates();
                    } else {
                        // we check for updates on not-registered.
                        displayUpdateInformation = AppProperties.INSTANCE.getNotifyAboutUpdates();
                    }

                    if (displayUpdateInformation) {
                        // the message to display follows the first comma of the server response

                        if (!(updateMessage.contains(","))) {
                            continue;
                        }

                        // Example: a reply "1.2.0,New version available" yields "New version
                        // available"; a reply ending in a comma yields an empty message and is
                        // dropped.
                        String message = updateMessage.substring(updateMessage.indexOf(',') + 1);
                        if (message.length() == 0) {
                            continue;
                        }

                        // asyncExec hands the message to the SWT display thread, which is the only
                        // thread allowed to touch widgets; a disposed window means the message is
                        // dropped.
                        if (!mainWindow.isDisposed()) {
                            mainWindow.getDisplay().asyncExec(new UiUpdater(message));
                        }
                    }

                    // we only want to check once in an hour. After success.
                    retryCounter = 0;
                    // After a successful request the next query comes after this hour plus the
                    // 30-second wait at the top of the loop, since the counter was just reset.
                    try {
                        Thread.sleep(60 * 60 * 1000);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        };
        // The thread name records the notify setting as read at construction; later changes do not
        // rename it.
        updaterThread = new Daemon3TThread(checkForUpdates, "Updates (" + AppProperties.INSTANCE.getNotifyAboutUpdates() + ")");
        updaterThread.start();
    }

    /**
     * Static, so it is shared by every UpdateManager; it is read and written only in
     * UiUpdater.run, which runs on the display thread.
     */
    static String prevNotificationMessage = "";

    /**
     * Inner class so it can reach the host and window of the manager that created it.
     */
    public class UiUpdater implements Runnable {

        String message;

        public UiUpdater(final String message) {
            this.message = message;
        }

        @Override
        public void run() {
            // show each distinct message only once in a row
            if (this.message != null && !prevNotificationMessage.equals(message)) {

                // Looked up on every display, so a bar added or removed after construction is
                // picked up.
                NotificationBar notificationBar= notificationHost.getNotificationBar();
                if (null == notificationBar) {
                    // no notification bar, show a toaster popup
                    NotificationToaster.notify("Notification", this.message, mainWindow, 10000);
                } else {
                    NotificationEntry entry = new NotificationEntry();
                    entry.color = NotificationEntry.NotificationEntryColors.BLUE;
                    entry.message = this.message;
                    notificationBar.notify(entry);
                }

                // Updated only after showing, so a repeat of the same text is suppressed until a
                // different message has been shown.
                prevNotificationMessage = message;
            }

        }
    }
}
