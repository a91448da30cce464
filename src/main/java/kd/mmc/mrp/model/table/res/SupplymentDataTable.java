/*
 * Supply table whose columns come from the supply field enum, with two orderings of supply row
 * indexes used when matching supplies to a requirement. Both sort a new copy of the given list, so
 * the caller's list keeps its order.
 */
package kd.mmc.mrp.model.table.res;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.DataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 供给数据表
 */
public class SupplymentDataTable extends DataTable {

    public SupplymentDataTable() {
        super(SupplyField.values());
    }

    public RowData fetchRow(int row) {
        return new RowData(this, row);
    }

    /** Supplies of the supply org first, then by PRIORITY (lowest first, none last); stable otherwise. */
    public List<Integer> sortByPriority(String supplyOrg, List<Integer> supplys, String strategyId) {
        List<Integer> ret = new ArrayList<>(supplys);
        // Booleans sort false before true, so rows whose supply org equals supplyOrg as text come
        // first; PRIORITY then goes through MRPUtil.convert, so a missing or non-integer priority
        // becomes Long.MAX_VALUE and sorts last. For example, with supplyOrg A and rows (A, 3),
        // (B, 1), (A, none), the result is (A, 3), (A, none), (B, 1). List.sort is stable, so
        // equal keys keep their input order.
        ret.sort(Comparator.comparing((Integer i) -> !Objects.equals(supplyOrg, String.valueOf((Object) getValue(SupplyField.SUPPLYORGUNIT.getName(), i))))
                .thenComparing(i -> MRPUtil.convert(getValue(SupplyField.PRIORITY.getName(), i), Long.MAX_VALUE)));
        return ret;
    }

    /** Supplies reserved for the requirement's bill entry first. */
    public List<Integer> sortSupplyByReserve(IMRPEnvProvider ctx, List<Integer> supplys, RequireRowData require) {
        String entryId = require.getString(RequireField.BILLENTRYID.getName());
        List<Integer> ret = new ArrayList<>(supplys);
        // The key is false only when the requirement has a bill entry id that equals the supply's
        // reserve entry id as text, so reserved supplies move to the front. With no entry id,
        // every key is true and the stable sort leaves the order unchanged.
        ret.sort(Comparator.comparing(i -> entryId == null || !entryId.equals(String.valueOf((Object) getValue(SupplyField.RESERVEBILLENTRYID.getName(), i)))));
        return ret;
    }
}
