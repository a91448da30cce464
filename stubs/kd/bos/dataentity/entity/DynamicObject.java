package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the platform's data object: one row of an entity, its fields in a map.
 * Nested rows are DynamicObjects, entry lists DynamicObjectCollections.
 */
public class DynamicObject extends LinkedHashMap<String, Object> {

    private final String entityName;

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject(String entityName, Map<String, ?> values) {
        this(entityName);
        putAll(values);
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public Object getPkValue() {
        return get(getDataEntityType().getPrimaryKeyName());
    }

    public void set(String name, Object value) {
        put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : new BigDecimal(v.toString()).longValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(v.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException(name + ": " + v, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new DynamicObjectCollection();
    }
}
