/*
 * Requirement table whose columns come from the requirement field enum, with a row accessor typed
 * for requirement rows.
 */
package kd.mmc.mrp.model.table.res;

import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataTable;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * 需求数据表
 */
public class RequirementDataTable extends DataTable {

    public RequirementDataTable() {
        super(RequireField.values());
    }

    public RequireRowData fetchRow(int row) {
        return new RequireRowData(this, row);
    }
}
