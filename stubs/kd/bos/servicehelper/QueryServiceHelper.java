package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's query service: flat rows of the named fields; a field may be a
 * dotted path through references and may carry an alias ("billfieldtransfer.srcbill srcbill").
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        DynamicObjectCollection ret = new DynamicObjectCollection();
        for (DynamicObject row : ORM.select(entityName, filters)) {
            DynamicObject obj = new DynamicObject(entityName);
            for (String field : fields.split(",")) {
                String[] pathAlias = field.trim().split("\\s+");
                String path = pathAlias[0];
                obj.put(pathAlias.length > 1 ? pathAlias[1] : path, ORM.value(row, path));
            }
            ret.add(obj);
        }
        return ret;
    }

    public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
