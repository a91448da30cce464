/*
 * Contract for one run's environment. It gives access to services, to the BOM, requirement,
 * supply, balance and flex tables, and to config and custom parameters. It also provides log
 * recorders, the run log and a check that the run is still active.
 */
package kd.mmc.mrp.framework;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.FlexDataTable;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * mrp 运行环境：一次运算的服务、数据表、参数与日志
 */
public interface IMRPEnvProvider {

    <T> T getService(Class<T> type);

    /**
     * MRPCacheManager keys each run's cache by this id, so environments returning the same id
     * share cached values.
     */
    String getMRPContextId();

    String getRunMode();

    boolean isReplace();

    boolean isYield();

    boolean isScrapRation();

    BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder lr);

    BOMStructDataTable bomDatas();

    RequirementDataTable requireDatas();

    SupplymentDataTable supplyDatas();

    DataBalanceTable calcBalanceDetails();

    FlexDataTable getFlexDataTable();

    void loadBOMMaterialExtProps();

    Object getCfgValue(EnvCfgItem item);

    /**
     * Returns the raw string; callers such as CalcNetDemand convert it and supply their own
     * default.
     */
    String getCustomParams(String key);

    void putCustomParams(String key, String value);

    IMRPExecuteLogRecorder createLogRecorder();

    ORM getORM();

    DynamicObject getRunLog();

    String getRunLogNumber();

    Object getPlanDataByParam(String param);

    PriorityLevelApplyType getPriorityLevelApplyType();

    /** Throws when the run has been stopped. */
    void testEnvStatus();
}
