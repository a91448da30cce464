/*
 * Template for one run step. The constructor takes the step's log recorder and index from the
 * environment. execute wraps the subclass's innerExecute with step-log updates for description,
 * result, error, data count and elapsed minutes, and it saves the log whether the step succeeds or
 * throws. Subclasses set dataAmount while they work so the count is logged.
 */
package kd.mmc.mrp.framework.step;

import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * mrp 运行框架 - 步骤：执行 innerExecute，记录处理数量与步骤日志
 */
public abstract class AbstractMRPStep {

    protected IMRPEnvProvider ctx;
    protected IMRPExecuteLogRecorder lr;
    protected int dataAmount;
    protected int stepIdx;

    public AbstractMRPStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
        // The recorder is fetched before the index is read, so the step index comes from the same
        // recorder the step later writes to.
        this.lr = ctx.createLogRecorder();
        this.stepIdx = lr.getLogIdx();
    }

    public void execute() {
        long start = System.currentTimeMillis();
        lr.updateStepLog("entrystep", getStepDesc(Locale.getDefault()));
        try {
            innerExecute();
            lr.updateStepLog("entryresult", MRPExecuteStatus.FINISHED.getAlias());
        } catch (RuntimeException e) {
            lr.updateStepLog("entryresult", MRPExecuteStatus.FAILED.getAlias());
            lr.updateStepLog("entryerror", e.getMessage());
            throw e;
        } finally {
            lr.updateStepLog("entrydataamount", dataAmount);
            // Elapsed milliseconds divided by 60000 gives fractional minutes. For example, 90000
            // ms is logged as 1.5.
            lr.updateStepLog("entryoperatmin", (System.currentTimeMillis() - start) / 60000D);
            // Saving here in finally records the amount and the time on both the success path and
            // the failure path.
            lr.saveStepLog(true);
        }
    }

    public int getDataAmount() {
        return dataAmount;
    }

    protected abstract void innerExecute();

    public abstract String getStepDesc(Locale locale);
}
