/*
 * Maps each plan order state to its stored single-letter value: A for saved, B for submitted and C
 * for audited.
 */
package kd.mmc.mrp.model.enums.status;

/**
 * 计划订单单据状态
 */
public enum PlanOrderStatus {
    SAVED("A"), SUBMITED("B"), AUDITED("C");

    private final String value;

    PlanOrderStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
