/*
 * Gives step results as lowercase aliases, which AbstractMRPStep writes into the step log's
 * entryresult field.
 */
package kd.mmc.mrp.model.enums.status;

/**
 * 步骤执行状态
 */
public enum MRPExecuteStatus {
    FINISHED("finished"), FAILED("failed");

    private final String alias;

    MRPExecuteStatus(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
