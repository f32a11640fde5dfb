package jp.co.cyberagent.base.parrot;

public enum  ParrotPurchaseStatus {
    INITIATED("initiated"),
    CHARGED("charged"),
    REFUNDED("refunded");

    private final String status;

    private ParrotPurchaseStatus(String status) {
        this.status = status;
    }

    /**
     * Matches the lowercase wire string exactly. It returns null for an unknown string or null
     * input, so callers must check the result.
     */
    public static ParrotPurchaseStatus of(String status){
        for (ParrotPurchaseStatus s : ParrotPurchaseStatus.values()) {
            if (s.status.equals(status)) {
                return s;
            }
        }
        return null;
    }

}
