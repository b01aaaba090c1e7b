/*
 * Drives UpdateManager end to end against a local HTTPS update server, with a temporary home
 * folder. The tests check the query each check sends, how the reply is shown in a bar or a
 * toaster, and when the checking thread ends. One Display and one server are shared by the whole
 * class. Each test starts with no settings file, no recorded queries, an empty previous message,
 * no licence, and neither system property set. Every wait runs the SWT event loop through await,
 * so work posted to the display can run while the test waits.
 */
package t3.utils.online.updates;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import t3.common.lic.LicenseManager;
import t3.common.lic.LicenseStatus;
import t3.common.lic.LicenseStatus.LicenseTypes;
import t3.common.lic.NonCommercialLicense;
import t3.common.lic.RegisteredLicense;
import t3.common.lic.TrialLicense;
import t3.utils.gui.notifications.NotificationBar;
import t3.utils.gui.notifications.NotificationEntry;
import t3.utils.gui.notifications.NotificationHost;
import updateserver.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The stand-in server offers 1.0.0: the jar's manifest says 0.9.0 (answered "1,..."), the
 * dummy metadata 1.0.0 (answered "0,", so the thread asks again 30 s later).
 */
public class UpdateManagerTest {

    private static final String MESSAGE = "Version 1.0.0 is available";

    /**
     * Made once in startServer and shared by every test; await dispatches its events.
     */
    private static Display display;
    private static UpdateServer server;
    /**
     * The app.properties under the temporary home. Tests write it to change settings, and setUp
     * deletes it.
     */
    private static Path settings;

    /**
     * Every manager a test starts, kept so tearDown can interrupt its thread.
     */
    private final List<UpdateManager> managers = new ArrayList<>();
    private Shell shell;

    @BeforeClass
    public static void startServer() throws Exception {
        Path home = Files.createTempDirectory("home");
        // user.home is redirected before anything reads settings, and AppProperties resolves its
        // path at each call, so it finds this folder.
        System.setProperty("user.home", home.toString());
        settings = Files.createDirectories(home.resolve(".t3")).resolve("app.properties");
        server = new UpdateServer("1.0.0", Paths.get("target", "updates.p12"));
        display = new Display();
    }

    @Before
    public void setUp() throws Exception {
        Files.deleteIfExists(settings);
        server.queries.clear();
        // The field is static, so it is shared across tests and managers; the once-only toaster
        // test needs it to start empty.
        UpdateManager.prevNotificationMessage = "";
        license(LicenseTypes.NONE, null);
        System.clearProperty("3t.useDummyMetadata");
        System.clearProperty("T3Machine");
        shell = new Shell(display);
    }

    @After
    public void tearDown() {
        // Interrupts every started updater thread, so none keeps sending queries that a later test
        // would count.
        managers.forEach(manager -> manager.updaterThread.interrupt());
        shell.dispose();
    }

    @Test
    public void showsTheServersMessageInTheBar() throws Exception {
        Files.write(settings, List.of("installationUUID=1234-abcd"));
        NotificationBar bar = new NotificationBar(shell, SWT.NONE);
        UpdateManager manager = start(bar, UpdateManager.class);
        assertEquals("Updates (true)", manager.updaterThread.getName());
        assertTrue(manager.updaterThread.isDaemon());

        Label label = (Label) bar.getChildren()[0];
        assertTrue(await(45, () -> !label.getText().isEmpty()));
        assertEquals(MESSAGE, label.getText());
        assertEquals(NotificationEntry.NotificationEntryColors.BLUE.rgb, bar.getBackground().getRGB());
        // With UpdateManager.class as owner, the query is expected to carry id 12 and 0.9.0. With
        // no licence it carries NONE-0_days_left, setup is the installationUUID from the settings,
        // and notify defaults to true.
        query(1, "softwareId=12&softwareVersion=0.9.0&licenseInfo=NONE-0_days_left&setup=1234-abcd&notify=true");
    }

    @Test
    public void showsTheSameMessageOnceInAToasterWithoutABar() {
        start(null, UpdateManager.class);
        start(null, UpdateManager.class);
        // Both managers must have queried and a child shell must have appeared; the 2 s of events
        // that follow give any second toaster time to appear before counting.
        assertTrue(await(45, () -> server.queries.size() == 2 && shell.getShells().length > 0));
        await(2, () -> false);

        Shell[] toasters = shell.getShells();
        assertEquals(1, toasters.length);
        assertEquals("Notification", ((Label) toasters[0].getChildren()[0]).getText());
        assertEquals(MESSAGE, ((Label) toasters[0].getChildren()[1]).getText());
        // The toaster is expected to close itself within another 12 s.
        assertTrue(await(12, toasters[0]::isDisposed));
    }

    @Test
    public void asksButShowsNothingWhenNotifyIsOff() throws Exception {
        Files.write(settings, List.of("notifyAboutUpdates=false"));
        NotificationBar bar = new NotificationBar(shell, SWT.NONE);
        start(bar, UpdateManager.class);

        // Only the tail of the query is matched, since the check is still sent with the setting
        // off. The 2 s of events below give any message time to show.
        query(1, "&notify=false");
        await(2, () -> false);
        assertEquals("", ((Label) bar.getChildren()[0]).getText());
        assertEquals(0, shell.getShells().length);
    }

    @Test
    public void sendsEachLicenceAndStopsWhenARegisteredUserTurnsChecksOff() throws Exception {
        // An empty 3t.useDummyMetadata is expected to count as set: the query then carries id 256
        // and version 1.0.0, which the server does not see as older.
        System.setProperty("3t.useDummyMetadata", "");
        System.setProperty("T3Machine", "prop-machine");
        license(LicenseTypes.TRIAL, new TrialLicense(5));
        UpdateManager manager = start(null, UpdateManagerTest.class);

        query(1, "softwareId=256&softwareVersion=1.0.0&licenseInfo=TRIAL-5_days_left&setup=---&notify=true&3TMachine=prop-machine");
        // An empty property is expected to be passed over for another source, which must give
        // env-machine.
        System.setProperty("T3Machine", "");
        // A licence type without its licence object is expected to be sent as the bare type name.
        license(LicenseTypes.TRIAL, null);
        query(2, "&licenseInfo=TRIAL&setup=---&notify=true&3TMachine=env-machine");
        // Registered licences are expected as type, notes field, then the end date in dd-MM-yyyy
        // form.
        license(LicenseTypes.REGISTERED, new RegisteredLicense("Acme Ltd", LocalDate.of(2027, 3, 31)));
        query(3, "&licenseInfo=REGISTERED-Acme Ltd-until-31-03-2027&");
        license(LicenseTypes.NON_COMMERCIAL, new NonCommercialLicense(7));
        query(4, "&licenseInfo=NON_COMMERCIAL-7_days_in_use&");
        license(LicenseTypes.NON_COMMERCIAL, null);
        query(5, "&licenseInfo=NON_COMMERCIAL&");

        // Checks are turned off together with a registered licence. The thread is then expected to
        // end within 45 s without sending a sixth query.
        Files.write(settings, List.of("checkForUpdates=false"));
        license(LicenseTypes.REGISTERED, null);
        manager.updaterThread.join(45000);
        assertFalse(manager.updaterThread.isAlive());
        assertEquals(5, server.queries.size());
    }

    @Test
    public void endsAtOnceWithoutMetadata() throws Exception {
        // one owner is not in a jar, the other in a jar whose manifest names no software
        for (Class owner : new Class[]{UpdateManagerTest.class, Test.class}) {
            // For either owner getManifestMetadata throws IOException. The thread must then end
            // within 5 s, and no query may reach the server.
            UpdateManager manager = start(null, owner);
            manager.updaterThread.join(5000);
            assertFalse(manager.updaterThread.isAlive());
        }
        assertTrue(server.queries.isEmpty());
    }

    /**
     * Builds a manager whose host returns the test's current shell and the given bar, where null
     * means toaster, and records it for tearDown.
     */
    private UpdateManager start(NotificationBar bar, Class owner) {
        UpdateManager manager = new UpdateManager(new NotificationHost() {
            @Override
            public Shell getShell() {
                return shell;
            }

            @Override
            public NotificationBar getNotificationBar() {
                return bar;
            }
        }, owner);
        managers.add(manager);
        return manager;
    }

    /**
     * Replaces the status the licence manager reports. The query steps rely on the running thread
     * reading it at its next check.
     */
    private static void license(LicenseTypes type, Object license) {
        LicenseManager.getInstance().setLicenseStatusForTest(new LicenseStatus(type, license));
    }

    /**
     * Waits for the count-th query, counting from 1, and checks that it contains part; the query
     * itself is the failure message.
     */
    private static void query(int count, String part) {
        assertTrue("query " + count, await(45, () -> server.queries.size() >= count));
        assertTrue(server.queries.get(count - 1), server.queries.get(count - 1).contains(part));
    }

    /** Runs the UI loop until the condition holds or the seconds are over. */
    private static boolean await(int seconds, BooleanSupplier condition) {
        // seconds * 1000L multiplies in long, so a long wait cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                // The empty timer wakes display.sleep within about 20 ms, so the condition is
                // checked again even when no event arrives.
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
        // Evaluated again after the loop, so a condition that became true right at the deadline
        // still counts.
        return condition.getAsBoolean();
    }
}
