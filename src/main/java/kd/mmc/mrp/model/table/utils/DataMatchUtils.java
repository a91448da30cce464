/*
 * Lookups that return row indexes into the environment's BOM and supply tables for one
 * requirement. findBOMChildren memoizes a full scan of the BOM table in a map the caller owns, and
 * findSupplysUtil starts from the supply table's material column and can narrow the rows by supply
 * org.
 */
package kd.mmc.mrp.model.table.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * 需求与 BOM、供给的匹配
 */
public class DataMatchUtils {

    /** The BOM table rows of one BOM, cached by BOM id. */
    public static List<Integer> findBOMChildren(IMRPEnvProvider ctx, Map<String, List<Integer>> cache, String bomId) {
        // computeIfAbsent scans the whole BOM table only the first time an id is seen and stores
        // the result, even an empty list, so later calls for that id reuse it. The same list
        // object comes back on every call, so a caller that changes it also changes the cache.
        return cache.computeIfAbsent(bomId, k -> {
            BOMStructDataTable bom = ctx.bomDatas();
            List<Integer> rows = new ArrayList<>();
            for (int i = 0; i < bom.size(); i++) {
                // BOM ids are compared as text, so a stored Long and a String id still match.
                if (k.equals(String.valueOf((Object) bom.getValue(BOMField.BOMID.getName(), i)))) {
                    rows.add(i);
                }
            }
            return rows;
        });
    }

    /** The supplies of the requirement's material; unless isAllOrg, only those of its supply org or of none. */
    public static List<Integer> findSupplysUtil(boolean isAllOrg, RequireRowData require, IMRPEnvProvider ctx) {
        SupplymentDataTable supplys = ctx.supplyDatas();
        // The material column maps a material value to its supply rows, and the removeIf below
        // works on the list returned here.
        List<Integer> rows = supplys.getCol(SupplyField.MATERIAL.getName()).get(require.getValue(RequireField.MATERIAL.getName()));
        Object org = require.getValue(RequireField.SUPPLYORGUNIT.getName());
        if (!isAllOrg) {
            rows.removeIf(i -> {
                Object supplyOrg = supplys.getValue(SupplyField.SUPPLYORGUNIT.getName(), i);
                // A row is dropped only when both orgs are set and they differ as text. Supplies
                // without an org are kept, and when the requirement has no org, nothing is
                // removed.
                return supplyOrg != null && org != null && !String.valueOf(org).equals(String.valueOf(supplyOrg));
            });
        }
        return rows;
    }
}
