package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's ORM and its database: one in-memory store of entities, each a list
 * of rows, loaded from and written back to JSON by the runner. The service helpers work on it.
 */
public class ORM {

    private static final Map<String, List<DynamicObject>> STORE = new LinkedHashMap<>();
    private static long lastId;

    public static ORM create() {
        return new ORM();
    }

    /**
     * algoKey and orderBy are ignored, so rows come back in store order rather than sorted as the
     * platform's query would return them.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy) {
        return new DataSet(QueryServiceHelper.query(entityName, fields, filters));
    }

    /** Replaces the store's content with the given rows (entity name to a list of JSON objects). */
    public static synchronized void load(Map<String, ?> entities) {
        STORE.clear();
        lastId = 0;
        entities.forEach((name, rows) -> {
            List<DynamicObject> list = rows(name);
            for (Object row : (List<?>) rows) {
                list.add((DynamicObject) wrap(name, row));
            }
        });
    }

    public static synchronized Map<String, List<DynamicObject>> entities() {
        return STORE;
    }

    public static synchronized List<DynamicObject> select(String entityName, QFilter... filters) {
        List<DynamicObject> ret = new ArrayList<>();
        for (DynamicObject row : rows(entityName)) {
            if (matches(row, filters)) {
                ret.add(row);
            }
        }
        return ret;
    }

    /** Inserts each object, with a new key when it has none, or merges it into the stored row of its key. */
    public static synchronized void save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            String name = obj.getDataEntityType().getName();
            String pk = obj.getDataEntityType().getPrimaryKeyName();
            if (obj.get(pk) == null) {
                obj.put(pk, ++lastId);
            }
            List<DynamicObject> stored = select(name, new QFilter(pk, "=", obj.get(pk)));
            if (stored.isEmpty()) {
                rows(name).add(new DynamicObject(name, obj));
            } else {
                stored.get(0).putAll(obj);
            }
        }
    }

    public static synchronized int delete(String entityName, QFilter... filters) {
        List<DynamicObject> rows = rows(entityName);
        int size = rows.size();
        rows.removeIf(row -> matches(row, filters));
        return size - rows.size();
    }

    /** The value at a dotted path of reference fields. */
    public static Object value(DynamicObject row, String path) {
        Object v = row;
        for (String name : path.split("\\.")) {
            v = v instanceof DynamicObject ? ((DynamicObject) v).get(name) : null;
        }
        return v;
    }

    private static List<DynamicObject> rows(String entityName) {
        return STORE.computeIfAbsent(entityName, k -> new ArrayList<>());
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        for (QFilter filter : filters) {
            if (!filter.test(row)) {
                return false;
            }
        }
        return true;
    }

    private static Object wrap(String name, Object value) {
        if (value instanceof Map) {
            DynamicObject obj = new DynamicObject(name);
            ((Map<?, ?>) value).forEach((k, v) -> obj.put(k.toString(), wrap(name + "." + k, v)));
            Object pk = obj.get(obj.getDataEntityType().getPrimaryKeyName());
            if (pk instanceof Number) {
                obj.put(obj.getDataEntityType().getPrimaryKeyName(), ((Number) pk).longValue());
                lastId = Math.max(lastId, ((Number) pk).longValue());
            }
            return obj;
        }
        if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof Map) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((List<?>) value).forEach(v -> rows.add((DynamicObject) wrap(name, v)));
            return rows;
        }
        return value instanceof List ? new ArrayList<>((List<?>) value) : value;
    }
}
