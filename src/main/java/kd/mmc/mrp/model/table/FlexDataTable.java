/*
 * Collects, for each child material id as text, the set of aux property values used by its BOM
 * rows, read from the environment's bomDatas. loadFlexDatasByBOM adds to the existing sets without
 * clearing them, so repeated calls accumulate.
 */
package kd.mmc.mrp.model.table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;

/**
 * 辅助属性（弹性域）数据：每个子件物料在 BOM 中用到的辅助属性值。
 * 弹性域匹配的最简形式，足以让调用方得到正确结果
 */
public class FlexDataTable {

    private final IMRPEnvProvider ctx;
    private final Map<String, Set<Object>> flexDatas = new HashMap<>();

    public FlexDataTable(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    public void loadFlexDatasByBOM() {
        BOMStructDataTable bom = ctx.bomDatas();
        for (int i = 0; i < bom.size(); i++) {
            Object flex = bom.getValue(BOMField.AUXPROPERTY.getName(), i);
            // Rows without an aux property add nothing, so a material never seen with one has no
            // entry.
            if (flex != null) {
                flexDatas.computeIfAbsent(String.valueOf((Object) bom.getValue(BOMField.ENTRYMATERIAL.getName(), i)), k -> new HashSet<>()).add(flex);
            }
        }
    }
}
