package com.drarenor.http.client;

/**
 * The constructor argument always replaces the false initializer, because field initializers run
 * before the constructor body.
 */
public class DWRequestOption {

    public DWRequestOption(boolean enableloadbalance) {
        this.enableloadbalance = enableloadbalance;
    }

    private boolean enableloadbalance = false;

    /**
     * Getter method enableloadbalance.
     * @return Return enableloadbalance
     */
    public boolean getEnableloadbalance() {
        return enableloadbalance;
    }

    /**
     * Setter method enableloadbalance.
     * @param enableloadbalance Set enableloadbalance.
     */
    public void setEnableloadbalance(boolean enableloadbalance) {
        this.enableloadbalance = enableloadbalance;
    }

}
