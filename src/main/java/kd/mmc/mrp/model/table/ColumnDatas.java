/*
 * Builds a sorted index from values to row numbers over one column of a DataTable, once, at
 * construction. The index does not follow later changes to the table.
 */
package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * 列索引：列值 -> 行号（升序），空值不入索引
 */
public class ColumnDatas {

    /**
     * Values of the same class compare naturally. Different classes are ordered by class name, so
     * a java.lang.Long key sorts before a java.lang.String key and the two are never compared with
     * each other.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final Comparator<Object> ORDER = (a, b) -> a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b)
            : a.getClass().getName().compareTo(b.getClass().getName());

    private final TreeMap<Object, List<Integer>> index = new TreeMap<>(ORDER);

    ColumnDatas(DataTable table, String col) {
        for (int row = 0; row < table.size(); row++) {
            Object value = table.getValue(col, row);
            // Only Comparable values are indexed, so get finds no rows for null or for
            // non-comparable values.
            if (value instanceof Comparable) {
                index.computeIfAbsent(value, k -> new ArrayList<>()).add(row);
            }
        }
    }

    /** The rows holding the value, as a new list. */
    public List<Integer> get(Object value) {
        // The key is normalized the way the table stores values, so Integer 5 finds rows holding
        // Long 5. A copy of the list is returned, so callers may change it freely.
        List<Integer> rows = value == null ? null : index.get(DataTable.normalize(value));
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Iterator<Comparable<?>> ascendingIterator() {
        return (Iterator) index.keySet().iterator();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Iterator<Comparable<?>> descendingIterator() {
        return (Iterator) index.descendingKeySet().iterator();
    }
}
