// Stand-in for the vendor's licensing library, which cannot be had.
package t3.common.lic;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class RegisteredLicense {

    private final String notesField;
    private final LocalDate validUntil;

    public RegisteredLicense(String notesField, LocalDate validUntil) {
        this.notesField = notesField;
        this.validUntil = validUntil;
    }

    public String getNotesField() {
        return notesField;
    }

    public DateTimeFormatter getDateFormatter() {
        return DateTimeFormatter.ofPattern("dd.MM.yyyy");
    }

    public LocalDate getValidUntil() {
        return validUntil;
    }
}
