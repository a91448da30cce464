package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's business data service: loads whole bills as copies of the stored rows. */
public class BusinessDataServiceHelper {

    /**
     * The fields argument is ignored and every stored field is copied, whereas the platform loads
     * only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        List<DynamicObject> rows = ORM.select(entityName, filters);
        DynamicObject[] ret = new DynamicObject[rows.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new DynamicObject(entityName, rows.get(i));
        }
        return ret;
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return load(type.getName(), "", new QFilter[] {new QFilter(type.getPrimaryKeyName(), "in", pks)});
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> ret = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, fields, filters)) {
            ret.put(obj.getPkValue(), obj);
        }
        return ret;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
