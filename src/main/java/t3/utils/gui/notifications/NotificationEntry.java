/*
 * Carries a notification's message and its background colour, taken from a palette of RGB values
 * that has one entry, BLUE.
 */
package t3.utils.gui.notifications;

import org.eclipse.swt.graphics.RGB;

public class NotificationEntry {

    public enum NotificationEntryColors {
        BLUE(new RGB(0xd4, 0xe6, 0xff));

        public final RGB rgb;

        NotificationEntryColors(RGB rgb) {
            this.rgb = rgb;
        }
    }

    public NotificationEntryColors color;
    public String message;
}
