// Stand-in for the vendor's licensing library, which cannot be had.
package t3.common.lic;

public class NonCommercialLicense {

    private final int daysUsed;

    public NonCommercialLicense(int daysUsed) {
        this.daysUsed = daysUsed;
    }

    public int getDaysUsed() {
        return daysUsed;
    }
}
