/*
 * Carries one unit of work for a calculation run: a random id fixed when the event is created, a
 * mutable parameter map, and the run's context id, sub-step index and log recorder, which are set
 * through setters. Only the id and the parameters can be read back.
 */
package kd.mmc.mrp.framework.mq.event;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;

/**
 * mrp 事件：一次运算中交给处理器的一份工作及其参数
 */
public class MRPEvent {

    /**
     * Generated once per instance, so each event gets its own random id whatever its parameters
     * are.
     */
    private final String eventId = UUID.randomUUID().toString();
    private final Map<String, Object> params = new HashMap<>();
    private String mrpContextId;
    private int subStepIdx;
    private IMRPExecuteLogRecorder recorder;

    public String getEventId() {
        return eventId;
    }

    public void setMrpContextId(String mrpContextId) {
        this.mrpContextId = mrpContextId;
    }

    /**
     * A repeated key overwrites the earlier value. A null value is stored and reads back the same
     * way as an absent key.
     */
    public void setParam(String key, Object value) {
        params.put(key, value);
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    public void setSubStepIdx(int subStepIdx) {
        this.subStepIdx = subStepIdx;
    }

    public void setRecorder(IMRPExecuteLogRecorder recorder) {
        this.recorder = recorder;
    }
}
