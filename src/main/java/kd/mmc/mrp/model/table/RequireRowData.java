/*
 * A row view that can also write: each update is passed to the table's updateValue at this view's
 * fixed row index.
 */
package kd.mmc.mrp.model.table;

/**
 * 需求表中的一行，可更新
 */
public class RequireRowData extends RowData {

    public RequireRowData(DataTable table, int row) {
        super(table, row);
    }

    public void update(String col, Object value) {
        table.updateValue(col, row, value);
    }
}
