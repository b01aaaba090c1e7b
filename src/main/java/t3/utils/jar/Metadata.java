package t3.utils.jar;

/**
 * The software id and version that a jar's manifest names.
 */
public class Metadata {

    private String longVersionNumber;
    /**
     * 0 until set; JarReader sets both fields before returning it.
     */
    private int softwareId;

    public String getLongVersionNumber() {
        return longVersionNumber;
    }

    public void setLongVersionNumber(String longVersionNumber) {
        this.longVersionNumber = longVersionNumber;
    }

    public int getSoftwareId() {
        return softwareId;
    }

    public void setSoftwareId(int softwareId) {
        this.softwareId = softwareId;
    }
}
