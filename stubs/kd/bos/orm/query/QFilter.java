package kd.bos.orm.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * Stand-in for the platform's query filter: property, operator ("=" or "in") and value, evaluated
 * on the rows of the stand-in store. A reference field matches by its key; numbers match by value.
 */
public class QFilter {

    private String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String toSerializedString() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        return json.toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        JSONObject json = JSON.parseObject(text);
        return new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
    }

    public boolean test(DynamicObject row) {
        Object actual = ORM.value(row, property);
        // Any operator other than "in" is tested as equality here, while the platform's filters
        // also evaluate other operators, such as "<", ">" and "like".
        if (!QCP.in.equals(cp)) {
            return same(actual, value);
        }
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singleton(value);
        return values.stream().anyMatch(v -> same(actual, v));
    }

    private static boolean same(Object actual, Object expected) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Number || expected instanceof Number) {
            try {
                return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return actual.equals(expected);
    }
}
