// Stand-in for the vendor's licensing library, which cannot be had.
package t3.common.lic;

public class TrialLicense {

    private final int daysRemaining;

    public TrialLicense(int daysRemaining) {
        this.daysRemaining = daysRemaining;
    }

    public int getDaysRemaining() {
        return daysRemaining;
    }
}
