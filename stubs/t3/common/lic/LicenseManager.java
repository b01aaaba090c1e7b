// Stand-in for the vendor's licensing library, which cannot be had.
// It always answers NONE (unlicensed); only a test's own call sets another status.
package t3.common.lic;

public class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();

    private volatile LicenseStatus licenseStatus = new LicenseStatus(LicenseStatus.LicenseTypes.NONE, null);

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    public LicenseStatus getLicenseStatus() {
        return licenseStatus;
    }

    /**
     * For tests only.
     */
    public void setLicenseStatusForTest(LicenseStatus licenseStatus) {
        this.licenseStatus = licenseStatus;
    }
}
