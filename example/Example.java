import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.notifications.NotificationBar;
import t3.utils.gui.notifications.NotificationHost;
import t3.utils.online.updates.UpdateManager;

/**
 * The caller's part: a window with a notification bar, and an UpdateManager
 * that reads the metadata from the manifest of the jar holding UpdateManager.
 * With any argument the host has no bar, so the message shows as a toaster.
 */
public class Example {

    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("UpdateManager example");
        shell.setLayout(new GridLayout());
        NotificationBar bar = args.length > 0 ? null : new NotificationBar(shell, SWT.NONE);
        if (null != bar) {
            // FILL and grab horizontally so the bar spans the window; TOP without vertical grab
            // keeps it at its own height.
            bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        }
        new UpdateManager(new NotificationHost() {
            @Override
            public Shell getShell() {
                return shell;
            }

            @Override
            public NotificationBar getNotificationBar() {
                return bar;
            }
        }, UpdateManager.class);
        shell.setSize(480, 240);
        shell.open();
        // Timers and posted runnables, like the toaster's closing timer, run only inside
        // readAndDispatch; sleep waits for the next event.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }
}
