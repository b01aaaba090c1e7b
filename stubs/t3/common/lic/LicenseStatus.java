// Stand-in for the vendor's licensing library, which cannot be had.
package t3.common.lic;

public class LicenseStatus {

    public enum LicenseTypes {
        NONE, TRIAL, REGISTERED, NON_COMMERCIAL
    }

    private final LicenseTypes licenseType;
    private final Object license;

    public LicenseStatus(LicenseTypes licenseType, Object license) {
        this.licenseType = licenseType;
        this.license = license;
    }

    public LicenseTypes getLicenseType() {
        return licenseType;
    }

    public TrialLicense getTrialLicense() {
        return license instanceof TrialLicense ? (TrialLicense) license : null;
    }

    public RegisteredLicense getRegisteredLicense() {
        return license instanceof RegisteredLicense ? (RegisteredLicense) license : null;
    }

    public NonCommercialLicense getNonCommercialLicense() {
        return license instanceof NonCommercialLicense ? (NonCommercialLicense) license : null;
    }
}
