/*
 * Keeps one mrp_steplog object per step, linked to a run log and an index, with sub-step rows in
 * its subentryentity collection. Field updates only change the in-memory objects. saveStepLog
 * writes the whole step log to the ORM store and prints it as JSON.
 */
package kd.mmc.mrp.framework;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;

/**
 * 步骤日志：保存为 mrp_steplog 行（子步骤在 subentryentity 中），保存时打印
 */
public class MRPExecuteLogRecorder implements IMRPExecuteLogRecorder {

    private final DynamicObject stepLog = new DynamicObject("mrp_steplog");
    /**
     * Maps a sub-step number to its row, so updateSubStepLog reaches a row directly; reusing a
     * number replaces the map entry but leaves the earlier row in subEntries.
     */
    private final Map<Integer, DynamicObject> subStepLogs = new HashMap<>();
    private final DynamicObjectCollection subEntries = new DynamicObjectCollection();
    private final int logIdx;

    public MRPExecuteLogRecorder(Object runLogId, int logIdx) {
        this.logIdx = logIdx;
        stepLog.set("runlog", runLogId);
        stepLog.set("logidx", logIdx);
        stepLog.set("subentryentity", subEntries);
    }

    @Override
    public void createSubStepLog(int subStepIdx, String desc, int parentLogIdx) {
        DynamicObject sub = new DynamicObject("mrp_steplog.subentryentity");
        sub.set("subidx", subStepIdx);
        sub.set("parentidx", parentLogIdx);
        sub.set("entrystep", desc);
        subStepLogs.put(subStepIdx, sub);
        subEntries.add(sub);
    }

    @Override
    public int getLogIdx() {
        return logIdx;
    }

    @Override
    public void updateStepLog(String field, Object value) {
        stepLog.set(field, value);
    }

    @Override
    public void updateSubStepLog(int subStepIdx, String field, Object value) {
        // The sub step must have been created by createSubStepLog first.
        subStepLogs.get(subStepIdx).set(field, value);
    }

    public boolean isEnded() {
        // Reflects the isend flag last set by saveStepLog.
        return stepLog.getBoolean("isend");
    }

    @Override
    public void saveStepLog(boolean isEnd) {
        // Each call stores the flag and saves the current state of the step log and its sub rows
        // again.
        stepLog.set("isend", isEnd);
        ORM.save(stepLog);
        System.out.println("step log " + JSON.toJSONString(stepLog));
    }
}
