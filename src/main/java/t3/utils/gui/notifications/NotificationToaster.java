/*
 * Opens an on-top tool shell holding a title and a wrapped message, placed 10 pixels in from the
 * parent window's bottom right corner, and registers a display timer that disposes it after the
 * given milliseconds.
 */
package t3.utils.gui.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A small popup near the bottom right corner of a window that closes itself.
 */
public final class NotificationToaster {

    public static void notify(String title, String message, Shell parent, int millis) {
        Shell toaster = new Shell(parent, SWT.ON_TOP | SWT.TOOL);
        toaster.setLayout(new GridLayout());
        new Label(toaster, SWT.NONE).setText(title);
        new Label(toaster, SWT.WRAP).setText(message);
        toaster.pack();
        Rectangle window = parent.getBounds();
        Point size = toaster.getSize();
        // pack runs first so the size is known; for a parent at x 100, width 800, and a toaster
        // 200 wide, x = 100 + 800 - 200 - 10 = 690.
        toaster.setLocation(window.x + window.width - size.x - 10, window.y + window.height - size.y - 10);
        toaster.open();
        toaster.getDisplay().timerExec(millis, () -> {
            // The toaster may already be gone, since disposing the parent shell also disposes its
            // child shells.
            if (!toaster.isDisposed()) {
                toaster.dispose();
            }
        });
    }
}
