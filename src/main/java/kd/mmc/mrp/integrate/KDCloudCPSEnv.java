/*
 * Builds the environment for a collaborative plan calculation from a JSON run description. It
 * reads the fixed run settings and loads the run-log row and the plan row that log points to. It
 * registers model objects by class as services. Before the constructor returns, it fills the
 * requirement and supply tables from each enabled source of the plan. Later callers read settings
 * and tables through the provider interface. The BOM table is built when first requested, and plan
 * flags are read from the held plan row on each call.
 */
package kd.mmc.mrp.integrate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPRequireDataQueryResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.MRPExecuteLogRecorder;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.FlexDataTable;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * 协同计划（CPS）运行环境：由运行参数建立，读取运算日志与计划方案，
 * 从方案启用的需求、供给数据源加载需求表与供给表
 * <p>
 * 运行参数：contextId, runLogId, runMode, cpsType, isLet, isSingleCalc,
 * customParams {名称: 值}, cfg {EnvCfgItem: 值}
 */
public class KDCloudCPSEnv implements IMRPEnvProvider {

    private final String contextId;
    private final String runMode;
    private final String cpsType;
    private final boolean isLet;
    /**
     * Every value is held as a string; non-string JSON values are serialized to JSON text on load.
     * Being a ConcurrentHashMap, it rejects a null key or value with a NullPointerException.
     */
    private final Map<String, String> customParams = new ConcurrentHashMap<>();
    private final Map<String, Object> cfg;
    private final DynamicObject runLog;
    private final DynamicObject plan;
    /**
     * Keyed by the exact class, so getService finds an entry only under the class it was
     * registered with, not a superclass or interface.
     */
    private final Map<Class<?>, Object> services = new HashMap<>();
    /**
     * Next step-log index to hand out, starting at 0.
     */
    private final AtomicInteger logIdx = new AtomicInteger();
    private final ORM orm = ORM.create();
    private final RequirementDataTable requireTbl = new RequirementDataTable();
    private final SupplymentDataTable supplyTbl = new SupplymentDataTable();
    private final DataBalanceTable balanceTbl = new DataBalanceTable();
    private final FlexDataTable flexTbl = new FlexDataTable(this);
    private BOMStructDataTable bomTbl;
    private MRPExecuteLogRecorder stepRecorder;

    public KDCloudCPSEnv(JSONObject run) {
        // A run without contextId gets a random UUID, so such runs do not share a context id.
        contextId = run.containsKey("contextId") ? run.getString("contextId") : UUID.randomUUID().toString();
        runMode = run.getString("runMode");
        cpsType = run.getString("cpsType");
        // fastjson's getBooleanValue gives false when the key is missing.
        isLet = run.getBooleanValue("isLet");
        // The cfg object is used directly as the config map, keyed by EnvCfgItem constant names.
        cfg = run.containsKey("cfg") ? run.getJSONObject("cfg") : new HashMap<>();
        JSONObject params = run.containsKey("customParams") ? run.getJSONObject("customParams") : new JSONObject();
        params.forEach((k, v) -> customParams.put(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
        // shortageCount gets "0" only when the run did not supply a value.
        customParams.putIfAbsent("shortageCount", "0");
        // Throws KDBizException when runLogId matches no row. The plan lookup needs this row's
        // planprogram, so the run log must be loaded first.
        runLog = one("mrp_caculatelog", run.get("runLogId"));
        plan = one("mrp_planprogram", runLog.getLong("planprogram"));
        // The plan model is built before the service map is filled because its enabled-source
        // lists drive the table loading below.
        PlanModel planModel = new PlanModel(plan);
        services.put(PlanModel.class, planModel);
        services.put(RequireDataModel.class, new RequireDataModel(plan, run.getBooleanValue("isSingleCalc")));
        services.put(RunLogModel.class, new RunLogModel(runLog));
        services.put(InventoryModel.class, new InventoryModel(plan));
        services.put(MtPlanInfoModel.class, new MtPlanInfoModel());
        // The event manager receives this environment while it is still being constructed.
        services.put(IMRPEventManager.class, new MRPEventManager(this));
        // Each enabled requirement source id, in the plan's stored order, is passed to the
        // resolver together with the requirement table. The supply loop below uses the same
        // resolver with the supply table.
        for (String id : planModel.getEnabledRequires()) {
            MRPRequireDataQueryResolver.fetch(requireTbl, id, null);
        }
        for (String id : planModel.getEnabledSupplys()) {
            MRPRequireDataQueryResolver.fetch(supplyTbl, id, null);
        }
    }

    /**
     * Returns the first row whose id equals the given id. When no row matches, it throws
     * KDBizException naming the entity and the id.
     */
    private static DynamicObject one(String entityName, Object id) {
        List<DynamicObject> rows = ORM.select(entityName, new QFilter("id", QCP.equals, id));
        if (rows.isEmpty()) {
            throw new KDBizException(entityName + " " + id + " not found");
        }
        return rows.get(0);
    }

    @Override
    public <T> T getService(Class<T> type) {
        // Returns null when nothing is registered for the class. The cast fails only if the stored
        // object is of another type.
        return type.cast(services.get(type));
    }

    @Override
    public String getMRPContextId() {
        return contextId;
    }

    @Override
    public String getRunMode() {
        return runMode;
    }

    public String getCPSType() {
        return cpsType;
    }

    public boolean isLet() {
        return isLet;
    }

    @Override
    public boolean isReplace() {
        return plan.getBoolean("isreplace");
    }

    @Override
    public boolean isYield() {
        return plan.getBoolean("isyield");
    }

    @Override
    public boolean isScrapRation() {
        return plan.getBoolean("isscrapration");
    }

    /** The BOM table from the mrp_bom rows. */
    @Override
    public synchronized BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder lr) {
        // Each call rebuilds the table from every mrp_bom row and replaces the cached one. Any
        // changes made to the previous table are lost.
        bomTbl = new BOMStructDataTable(this);
        for (DynamicObject row : ORM.select("mrp_bom")) {
            bomTbl.addRow(row);
        }
        return bomTbl;
    }

    @Override
    public synchronized BOMStructDataTable bomDatas() {
        // Synchronized on the same lock as createBOMDatas, so concurrent first calls build the
        // table only once.
        return bomTbl == null ? createBOMDatas(null) : bomTbl;
    }

    @Override
    public RequirementDataTable requireDatas() {
        return requireTbl;
    }

    @Override
    public SupplymentDataTable supplyDatas() {
        return supplyTbl;
    }

    @Override
    public DataBalanceTable calcBalanceDetails() {
        return balanceTbl;
    }

    @Override
    public FlexDataTable getFlexDataTable() {
        return flexTbl;
    }

    /** Puts the child material's yield and the parent material's lead time onto each BOM row. */
    @Override
    public void loadBOMMaterialExtProps() {
        // The plan info model loads every mrp_materialplan row on its first lookup.
        MtPlanInfoModel planInfo = getService(MtPlanInfoModel.class);
        BOMStructDataTable bom = bomDatas();
        // The two updates are independent. A row with no plan info for its child keeps its YIELD,
        // and a row with none for its parent keeps its LEADTIME.
        for (int i = 0; i < bom.size(); i++) {
            DynamicObject child = planInfo.getPlanInfo(bom.getValue(BOMField.ENTRYMATERIAL.getName(), i));
            DynamicObject parent = planInfo.getPlanInfo(bom.getValue(BOMField.MATERIAL.getName(), i));
            if (child != null) {
                bom.updateValue(BOMField.YIELD.getName(), i, child.get("yield"));
            }
            if (parent != null) {
                bom.updateValue(BOMField.LEADTIME.getName(), i, parent.get("leadtime"));
            }
        }
    }

    @Override
    public Object getCfgValue(EnvCfgItem item) {
        // An absent or null config value falls back to the item's default. For example, a missing
        // DYNAMIC_BOM_RESTORE gives false.
        Object value = cfg.get(item.name());
        return value == null ? item.getDefaultValue() : value;
    }

    @Override
    public String getCustomParams(String key) {
        return customParams.get(key);
    }

    @Override
    public void putCustomParams(String key, String value) {
        customParams.put(key, value);
    }

    /** The step's one log row: recorders made while a step is built or runs share it; once it is saved as ended, the next step takes the next index. */
    @Override
    public synchronized IMRPExecuteLogRecorder createLogRecorder() {
        // A new recorder with the next index is made only when none exists yet or the current one
        // reports it has ended. For example, the first step gets index 0, and a step created after
        // that recorder ends gets 1.
        if (stepRecorder == null || stepRecorder.isEnded()) {
            stepRecorder = new MRPExecuteLogRecorder(runLog.getPkValue(), logIdx.getAndIncrement());
        }
        return stepRecorder;
    }

    @Override
    public ORM getORM() {
        return orm;
    }

    @Override
    public DynamicObject getRunLog() {
        return runLog;
    }

    @Override
    public String getRunLogNumber() {
        return runLog.getString("number");
    }

    @Override
    public Object getPlanDataByParam(String param) {
        // Passes null as the default, so a plan field that is missing or null returns null.
        return getService(PlanModel.class).getPlanDataByParam(param, null);
    }

    @Override
    public PriorityLevelApplyType getPriorityLevelApplyType() {
        String type = plan.getString("prioritylevelapplytype");
        // A null setting means STATIC. Any other text must match a constant name exactly, or
        // valueOf throws IllegalArgumentException.
        return type == null ? PriorityLevelApplyType.STATIC : PriorityLevelApplyType.valueOf(type);
    }

    /** Throws when the stored run log (the row held here, which saves merge into) has been set to status "stop". */
    @Override
    public void testEnvStatus() {
        if ("stop".equals(runLog.getString("status"))) {
            throw new KDBizException(getRunLogNumber() + " stopped");
        }
    }
}
