/*
 * Reads one row of a DataTable by the index given at construction and converts the value on each
 * read. The index is not adjusted if rows are later removed.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.mmc.mrp.utils.MRPUtil;

/**
 * 数据表中的一行
 */
public class RowData {

    protected final DataTable table;
    protected final int row;

    public RowData(DataTable table, int row) {
        this.table = table;
        this.row = row;
    }

    public Object get(String col) {
        return table.getValue(col, row);
    }

    public Object getValue(String col) {
        return get(col);
    }

    public String getString(String col) {
        Object value = get(col);
        return value == null ? null : value.toString();
    }

    public Long getLong(String col) {
        Object value = get(col);
        // A null cell stays null. Any other value goes through MRPUtil.convert with 0L as the
        // fallback argument.
        return value == null ? null : MRPUtil.convert(value, 0L);
    }

    public Boolean getBoolean(String col) {
        Object value = get(col);
        return value == null ? null : MRPUtil.convert(value, Boolean.FALSE);
    }

    public BigDecimal getBigDecimal(String col) {
        Object value = get(col);
        return value == null ? null : MRPUtil.toBigDecimal(value);
    }

    @Override
    public String toString() {
        Map<String, Object> values = new LinkedHashMap<>();
        // Walks the columns in colIdx order and leaves out null cells, so the text shows only
        // filled columns, for example {MATERIAL=101, QTY=5}.
        for (String col : table.getColIdx().keySet()) {
            if (get(col) != null) {
                values.put(col, get(col));
            }
        }
        return values.toString();
    }
}
