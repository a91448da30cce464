package kd.mpscmm.msplan.mrp.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * Stand-in for the planning module's plan order helper: a failed drop is marked on the plan order
 * and recorded as an mrp_droplog row.
 */
public class PlanOrderHelper {

    /** Completes the drop log from the order and marks the order with the fail type and text. */
    public static void updateDropLogInfo(Map<String, Object> dropLog, DynamicObject planOrder) {
        dropLog.put("material", planOrder.get("material"));
        dropLog.put("proorpurorg", planOrder.get("proorpurorg"));
        DynamicObject mark = new DynamicObject(planOrder.getDataEntityType().getName());
        mark.set("id", planOrder.getPkValue());
        mark.set("dropstatus", dropLog.get("failtype"));
        mark.set("dropinfo", dropLog.get("schedule"));
        ORM.save(mark);
    }

    public static void recordDropPlanorderLog(Map<Long, Map<String, Object>> dropLogs, String operator, String dropType) {
        for (Map<String, Object> dropLog : dropLogs.values()) {
            DynamicObject row = new DynamicObject("mrp_droplog", dropLog);
            row.set("operator", operator);
            row.set("droptype", dropType);
            ORM.save(row);
        }
    }
}
