package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** Stand-in for the platform's save service: writes the objects to the stand-in store. */
public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objs) {
        ORM.save(objs);
        return objs;
    }
}
