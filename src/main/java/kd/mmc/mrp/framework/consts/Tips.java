/*
 * Returns localized step descriptions: each method loads one resource string by its own id from
 * the control-node resource group, passing the Chinese text with it.
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 步骤描述
 */
public class Tips {

    /**
     * The resource group shared by all six descriptions; changing it moves every lookup to another
     * group.
     */
    private static final String SYSTEM = "mmc-mrp-mservice-controlnode";

    public static String getSelectBillRequireList() {
        return ResManager.loadKDString("获取选单需求列表", "Tips_0", SYSTEM);
    }

    public static String getSimulationRequireList() {
        return ResManager.loadKDString("获取模拟需求列表", "Tips_1", SYSTEM);
    }

    public static String getGetBomDatas() {
        return ResManager.loadKDString("获取BOM数据", "Tips_2", SYSTEM);
    }

    public static String getSupply2Require() {
        return ResManager.loadKDString("生产工单转需求", "Tips_3", SYSTEM);
    }

    public static String getClearPlanorders() {
        return ResManager.loadKDString("清理历史计划建议", "Tips_4", SYSTEM);
    }

    public static String getGenPlanorders() {
        return ResManager.loadKDString("自动提交计划建议", "Tips_5", SYSTEM);
    }
}
