package net.evsavo.xmlreport.errorhandling.features;

/**
 * Represents the result of a feature support check, containing the support status,
 * the feature description, and additional information.
 */
public class SupportResult {
    public enum SupportStatus {
        SUPPORTED,
        UNSUPPORTED,
        PARTIALLY_SUPPORTED;

        /**
         * Returns a fresh copy, so changing it leaves the enum's own array unaffected.
         */
        public static SupportStatus[] copyValues() {
            return values().clone();
        }

        public static SupportStatus fromName(String name) {
            // The name must match a constant exactly. An unknown name throws
            // IllegalArgumentException, and null throws NullPointerException.
            return SupportStatus.valueOf(SupportStatus.class, name);
        }
    }

    private final SupportStatus status;
    private final String featureDescription;
    private final String additionalInfo;

    /**
     * Creates a support result with only a status (no feature description or additional info).
     */
    public SupportResult(SupportStatus status) {
        // Description and info stay null. reportFeatureSupport would print them as "null" if this
        // status were not SUPPORTED.
        this.status = status;
        this.featureDescription = null;
        this.additionalInfo = null;
    }

    /**
     * Creates a support result with status, feature description, and additional info.
     */
    public SupportResult(SupportStatus status, String featureDescription, String additionalInfo) {
        this.status = status;
        this.featureDescription = featureDescription;
        this.additionalInfo = additionalInfo;
    }

    public SupportStatus getStatus() {
        return status;
    }

    public String getFeatureDescription() {
        return featureDescription;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }
}
