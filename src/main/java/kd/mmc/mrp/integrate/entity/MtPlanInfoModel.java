/*
 * Caches material plan rows keyed by their masterid text, along with the set of enabled material
 * ids. Both caches are filled by createMaterialTableDatas, which the getters call with no filters
 * the first time either is read.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 物料计划信息（mrp_materialplan 行：masterid, enable, yield, leadtime）；未指定范围时加载全部
 */
public class MtPlanInfoModel {

    private Map<String, DynamicObject> planInfos;
    private Set<String> enabledMaterialIds;

    /**
     * Each call replaces both caches. With a duplicate masterid the later row wins in planInfos,
     * but the id stays in the enabled set if any of its rows is enabled.
     */
    public void createMaterialTableDatas(QFilter... filters) {
        planInfos = new HashMap<>();
        enabledMaterialIds = new HashSet<>();
        for (DynamicObject info : ORM.select("mrp_materialplan", filters)) {
            planInfos.put(info.getString("masterid"), info);
            if (info.getBoolean("enable")) {
                enabledMaterialIds.add(info.getString("masterid"));
            }
        }
    }

    public Set<String> getEnabledMaterialIds() {
        if (planInfos == null) {
            createMaterialTableDatas();
        }
        return enabledMaterialIds;
    }

    /**
     * This does not fill planInfos. While planInfos is still null, the next getEnabledMaterialIds
     * or getPlanInfo reloads everything and replaces this set.
     */
    public void setEnabledMaterialIds(Set<String> enabledMaterialIds) {
        this.enabledMaterialIds = enabledMaterialIds;
    }

    public DynamicObject getPlanInfo(Object materialId) {
        if (planInfos == null) {
            createMaterialTableDatas();
        }
        // The id is converted with String.valueOf, so Long 5 and the string "5" find the same row,
        // and a null id looks up "null".
        return planInfos.get(String.valueOf(materialId));
    }
}
