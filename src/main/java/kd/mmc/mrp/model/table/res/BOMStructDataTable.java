package kd.mmc.mrp.model.table.res;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.DataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * BOM 结构数据表：一行为一个父件(MATERIAL)-子件(ENTRYMATERIAL)分录，带 BOMID；
 * 低位码与替代组由本表计算。替代组只取分录的替代料列表（REPLACEMATERIAL），
 * 是替代引擎的最简形式，足以让调用方得到正确结果
 */
public class BOMStructDataTable extends DataTable {

    private final IMRPEnvProvider ctx;
    private final List<Set<String>> llc = new ArrayList<>();
    private final Map<String, ReplaceStruct> mainMaterialGroup = new HashMap<>();

    public BOMStructDataTable(IMRPEnvProvider ctx) {
        super(BOMField.values());
        this.ctx = ctx;
    }

    /**
     * Keeps a configured entry (CONFIG above 0) only when its config and ORG, converted to ids as the
     * select-bill step writes them, form a config-org pair of the run's requirements.
     */
    public void genOrderBomByConfig() {
        String json = MRPCacheManager.getInst().getSubDataMap(ctx, MRPRuntimeConsts.getRequireConfigKey(ctx.getMRPContextId()))
                .get(MRPRuntimeConsts.getDataKey(null, null, ""));
        Set<String> configs = json == null ? Collections.emptySet() : new HashSet<>(JSON.parseArray(json, String.class));
        retainRows(i -> {
            Long config = MRPUtil.convert(getValue(BOMField.CONFIG.getName(), i), 0L);
            return config <= 0 || configs.contains(config.toString() + '-' + MRPUtil.convert(getValue(BOMField.ORG.getName(), i), 0L));
        });
    }

    /**
     * Low-level codes: level 0 holds the top materials (the selection when given), each child one
     * level below its lowest parent; with isReplace the REPLACEMATERIAL list counts as children.
     */
    public void refreshLLC(boolean isReplace, Set<String> materialIds) {
        Map<String, Set<String>> children = new HashMap<>();
        Set<String> allChildren = new HashSet<>();
        for (int i = 0; i < size(); i++) {
            Set<String> set = children.computeIfAbsent(str(BOMField.MATERIAL, i), k -> new HashSet<>());
            set.add(str(BOMField.ENTRYMATERIAL, i));
            if (isReplace) {
                set.addAll(replaceMaterials(i));
            }
            allChildren.addAll(set);
        }
        Set<String> roots = new HashSet<>(children.keySet());
        roots.removeAll(allChildren);
        Map<String, Integer> levels = new HashMap<>();
        List<String> current = new ArrayList<>(materialIds == null || materialIds.isEmpty() ? roots : materialIds);
        current.forEach(m -> levels.put(m, 0));
        while (!current.isEmpty()) {
            List<String> next = new ArrayList<>();
            for (String parent : current) {
                int level = levels.get(parent) + 1;
                for (String child : children.getOrDefault(parent, Collections.emptySet())) {
                    // a level deeper than the material count can only come from a cycle
                    if (level <= children.size() && level > levels.getOrDefault(child, -1)) {
                        levels.put(child, level);
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        llc.clear();
        levels.forEach((material, level) -> {
            while (llc.size() <= level) {
                llc.add(new HashSet<>());
            }
            llc.get(level).add(material);
        });
    }

    /** One replace group per entry with replacement materials, keyed by BOM and main material (and aux property with flex matching). */
    public void initReplaceInfo(boolean isFlexPropMatch) {
        mainMaterialGroup.clear();
        for (int i = 0; i < size(); i++) {
            List<String> replaces = replaceMaterials(i);
            if (!replaces.isEmpty()) {
                String key = str(BOMField.BOMID, i) + '_' + str(BOMField.ENTRYMATERIAL, i)
                        + (isFlexPropMatch ? "_" + str(BOMField.AUXPROPERTY, i) : "");
                mainMaterialGroup.put(key, new ReplaceStruct(i, str(BOMField.ENTRYMATERIAL, i), replaces));
            }
        }
    }

    /** Gives each replace group the unit quantity its dependent requirements are split by. */
    public void initDependentReqStruct(IMRPEnvProvider ctx) {
        for (ReplaceStruct struct : mainMaterialGroup.values()) {
            struct.unitQty = MRPUtil.toBigDecimal(getValue(BOMField.QTY.getName(), struct.bomRow));
        }
    }

    public List<Set<String>> getLLC() {
        return llc;
    }

    public Map<String, ReplaceStruct> getMainMaterialGroup() {
        return mainMaterialGroup;
    }

    private String str(BOMField field, int row) {
        return String.valueOf((Object) getValue(field.getName(), row));
    }

    private List<String> replaceMaterials(int row) {
        List<String> ret = new ArrayList<>();
        Object value = getValue(BOMField.REPLACEMATERIAL.getName(), row);
        if (value instanceof List) {
            ((List<?>) value).forEach(m -> ret.add(String.valueOf(m)));
        }
        return ret;
    }
}
