/*
 * Stores rows as Object arrays addressed by column name through colIdx. Indexes over a column are
 * built lazily by getCol and cached in cols. Every write goes through updateValue, which
 * normalizes the value and drops that column's cached index; adding, filtering or clearing rows
 * drops all cached indexes. A row can be shorter than colIdx when a column was added after the row
 * was created: reads past its end return null, and writes grow it. The methods that change or read
 * rows lock the table, but getColIdx and getSrcDatas return the live structures without locking.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.model.enums.DefaultField;

/**
 * 数据表：按列名取值的行（Object[]），列索引按需建立。
 * 整数存为 Long、小数存为 BigDecimal、引用存为其主键，使同一列的值可比较。
 */
public class DataTable {

    protected final Map<String, Integer> colIdx = new LinkedHashMap<>();
    protected final SrcDatas srcDatas = new SrcDatas();
    private final Map<String, ColumnDatas> cols = new HashMap<>();

    public DataTable(DefaultField... fields) {
        for (DefaultField field : fields) {
            // Each field takes the next position, so the given fields become columns 0 to n-1 in
            // the order passed.
            colIdx.put(field.getName(), colIdx.size());
        }
    }

    /** Adds a row of the given column values (new columns are added) and returns its index. */
    public synchronized int addRow(Map<String, ?> values) {
        // The new row is sized to the current columns; updateValue extends it when a value names a
        // new column.
        srcDatas.datas.add(new Object[colIdx.size()]);
        int row = srcDatas.datas.size() - 1;
        values.forEach((col, value) -> updateValue(col, row, value));
        // Every cached index is dropped because none of them includes the new row.
        cols.clear();
        return row;
    }

    public synchronized <T> T getValue(String col, int row) {
        Integer idx = colIdx.get(col);
        Object[] data = srcDatas.datas.get(row);
        @SuppressWarnings("unchecked")
        T value = idx == null || idx >= data.length ? null : (T) data[idx];
        return value;
    }

    public synchronized void updateValue(String col, int row, Object value) {
        // An unknown column is registered at the next position. For example, with the 12 BOM
        // columns a new column gets index 12.
        int idx = colIdx.computeIfAbsent(col, k -> colIdx.size());
        Object[] data = srcDatas.datas.get(row);
        if (idx >= data.length) {
            // The row grows to the full current column count, not just to idx + 1.
            data = Arrays.copyOf(data, colIdx.size());
            srcDatas.datas.set(row, data);
        }
        data[idx] = normalize(value);
        // Only this column's cached index is out of date after the write.
        cols.remove(col);
    }

    public synchronized ColumnDatas getCol(String col) {
        // Built on first request and reused until a write drops it. A ColumnDatas already handed
        // out does not update itself afterwards.
        return cols.computeIfAbsent(col, k -> new ColumnDatas(this, k));
    }

    /** Keeps the rows whose index passes. */
    public synchronized void retainRows(IntPredicate keep) {
        // Surviving rows are renumbered from 0 in their old order, so any row numbers held
        // elsewhere no longer point at the same rows.
        List<Object[]> kept = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            if (keep.test(i)) {
                kept.add(srcDatas.datas.get(i));
            }
        }
        srcDatas.datas.clear();
        srcDatas.datas.addAll(kept);
        cols.clear();
    }

    public synchronized int size() {
        return srcDatas.datas.size();
    }

    public synchronized void clear() {
        srcDatas.datas.clear();
        cols.clear();
    }

    public Map<String, Integer> getColIdx() {
        return colIdx;
    }

    public SrcDatas getSrcDatas() {
        return srcDatas;
    }

    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Small integer types become Long, for example Integer 3 becomes 3L, so values from
            // different sources compare within one column.
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            // Converting from the decimal text makes 0.1 become BigDecimal 0.1 rather than the
            // binary expansion of the double.
            return new BigDecimal(value.toString());
        }
        // A referenced object is replaced by its normalized primary key. Any other value,
        // including null, is kept as is.
        return value instanceof DynamicObject ? normalize(((DynamicObject) value).getPkValue()) : value;
    }

    /** 源数据行 */
    public static class SrcDatas {

        private final List<Object[]> datas = new ArrayList<>();

        public List<Object[]> getDatas() {
            return datas;
        }
    }
}
