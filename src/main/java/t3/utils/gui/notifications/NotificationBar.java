/*
 * Shows one notification at a time in a single wrapping label that fills the bar; each notify call
 * replaces the text, paints both bar and label in the entry's colour, then lays out the parent
 * again.
 */
package t3.utils.gui.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A bar in the application's window that shows the latest notification.
 */
public class NotificationBar extends Composite {

    private final Label label;

    public NotificationBar(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        label = new Label(this, SWT.WRAP);
    }

    public void notify(NotificationEntry entry) {
        Color color = new Color(getDisplay(), entry.color.rgb);
        setBackground(color);
        label.setBackground(color);
        label.setText(entry.message);
        // The parent's whole tree is laid out again so the bar can grow or shrink to fit the
        // wrapped text.
        getParent().layout(true, true);
    }
}
