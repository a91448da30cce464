/*
 * Gives the plan scope of a run-log row, read from the held row on each call.
 */
package kd.mmc.mrp.integrate.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 运算日志（mrp_caculatelog 行）
 */
public class RunLogModel {

    private final DynamicObject runLog;

    public RunLogModel(DynamicObject runLog) {
        this.runLog = runLog;
    }

    public Long getRunLogPlanScope() {
        return runLog.getLong("planscope");
    }
}
