/*
 * Holds a requirement org's plan scope id, fixed at construction and possibly null.
 */
package kd.mmc.mrp.model.struct;

/**
 * 需求组织的供应关系
 */
public class SupplyStruct {

    private final Long planScope;

    public SupplyStruct(Long planScope) {
        this.planScope = planScope;
    }

    public Long getPlanScope() {
        return planScope;
    }
}
