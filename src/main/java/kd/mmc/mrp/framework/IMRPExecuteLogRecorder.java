/*
 * Contract for recording one step's log and its sub-step logs; sub steps are addressed by index,
 * updated field by field, then saved together.
 */
package kd.mmc.mrp.framework;

/**
 * mrp 运行日志：一个步骤日志及其子步骤日志
 */
public interface IMRPExecuteLogRecorder {

    void createSubStepLog(int subStepIdx, String desc, int parentLogIdx);

    int getLogIdx();

    void updateStepLog(String field, Object value);

    void updateSubStepLog(int subStepIdx, String field, Object value);

    void saveStepLog(boolean isEnd);
}
