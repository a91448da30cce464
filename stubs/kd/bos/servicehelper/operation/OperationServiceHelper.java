package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

/**
 * Stand-in for the platform's operation service. "save" saves each bill; "submit" moves a saved
 * bill (status A) to submitted (B) and saves it, and reports every other bill as an error.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operation, String entityName, DynamicObject[] objs,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : objs) {
            if ("submit".equals(operation)) {
                if (!"A".equals(obj.getString("billstatus"))) {
                    result.addError(obj.getPkValue(), "billstatus " + obj.getString("billstatus") + " is not saved (A)");
                    continue;
                }
                obj.set("billstatus", "B");
            }
            ORM.save(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }
}
