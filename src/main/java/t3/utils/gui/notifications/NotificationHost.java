package t3.utils.gui.notifications;

import org.eclipse.swt.widgets.Shell;

/**
 * Implemented by the application: its main window, and its notification bar
 * or null when it has none.
 */
public interface NotificationHost {

    Shell getShell();

    /**
     * When null, notifications show as a toaster over getShell() instead.
     */
    NotificationBar getNotificationBar();
}
