/*
 * Copies fields from a requirement row and from a supply row into one balance-detail map, keyed by
 * detail column names. putRequire and putSupply write different keys, so both can fill the same
 * map for one requirement-supply pair in either order without overwriting each other.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

/**
 * 供需平衡明细行：需求与供给的字段
 */
public class MRPDataBalanceResolver {

    /**
     * The demand quantity comes from the merged requirement quantity field, not from the plain
     * quantity field; isReplace and llc are stored exactly as passed in.
     */
    public static void putRequire(IMRPEnvProvider ctx, Map<String, Object> row, RequireRowData require, boolean isReplace, int llc) {
        row.put("material", require.getValue(RequireField.MATERIAL.getName()));
        row.put("demanddate", require.getValue(RequireField.DATE.getName()));
        row.put("demandqty", require.getValue(RequireField.__MERGE_REQQTY_.getName()));
        row.put("supplyorg", require.getValue(RequireField.SUPPLYORGUNIT.getName()));
        row.put("demandbillentity", require.getValue(RequireField.BILL_ENTITY.getName()));
        row.put("demandbillid", require.getValue(RequireField.BILLID.getName()));
        row.put("demandbillentryid", require.getValue(RequireField.BILLENTRYID.getName()));
        row.put("demandbillnumber", require.getValue(RequireField.BILLNUMBER.getName()));
        row.put("exceptionnumber", require.getValue(RequireField.EXCEPTIONNUMBER.getName()));
        row.put("isreplace", isReplace);
        row.put("llc", llc);
    }

    /**
     * Writes the supply bill entity, id, entry id, number and date. No supply quantity is written,
     * so the demand quantity from putRequire is the only quantity in the row.
     */
    public static void putSupply(IMRPEnvProvider ctx, Map<String, Object> row, RowData supply, int llc) {
        row.put("supplybillentity", supply.getValue(SupplyField.BILL_ENTITY.getName()));
        row.put("supplybillid", supply.getValue(SupplyField.BILLID.getName()));
        row.put("supplybillentryid", supply.getValue(SupplyField.BILLENTRYID.getName()));
        row.put("supplybillnumber", supply.getValue(SupplyField.BILLNUMBER.getName()));
        row.put("supplydate", supply.getValue(SupplyField.DATE.getName()));
    }
}
