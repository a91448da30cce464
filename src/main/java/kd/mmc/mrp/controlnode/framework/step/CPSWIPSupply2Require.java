/*
 * Turns work-order supply into requirement calculation. For the first enabled supply data source
 * whose source bill is pom_mftorder, innerExecute reads the material ids cached for that source
 * and publishes one CPSWIPSupply2RequireEvent per material, built by createEvent, then waits for
 * responses. When the custom parameter cps_stock_resourceregister is set, loadStockData gathers
 * order entry ids and reruns a requirement data fetch for that data source, filtered to those ids.
 * The ids come either from the cached select bills or from cache entries keyed by the published
 * event ids. The select-bill flag is worked out once and passed down both paths, and progress of
 * the refetch is written to the step log lr as sub-step 0.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSWIPSupply2RequireResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPRequireDataQueryResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.CPSWIPSupply2RequireEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 生产工单 -> 需求
 */
public class CPSWIPSupply2Require extends AbstractMRPStep{

    public CPSWIPSupply2Require(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getSupply2Require();
    }

    @Override
    public void innerExecute() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        // Nothing is done when the plan model has no work-order supply to turn into requirements,
        // so no events are published and stock data is not reloaded.
        if(planModel.getWipSupply2Require().isEmpty()){
            return;
        }

        IMRPEventManager manager = ctx.getService(IMRPEventManager.class);

        // A select-bill run is detected from the cached bill count of this MRP context; a missing
        // value or a count of 0 or less means a normal run, while "3" gives true.
        String json=  MRPCacheManager.getInst().getData(ctx,MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
        boolean isSelectBillPlan = (json!=null && Integer.parseInt(json)>0);

        // 生产工单
        Set<String> eventIds = new HashSet<>(16);
        Set<Long> enabledSupplyIds = planModel.getEnabledSupplys().stream().map(Long::valueOf).collect(Collectors.toSet());
        DynamicObjectCollection dataSources = QueryServiceHelper.query("mrp_resource_dataconfig", "id,name,number,billfieldtransfer.srcbill srcbill", new QFilter[] {new QFilter("id","in",enabledSupplyIds)});
        for (DynamicObject obj : dataSources) {
            // Only data sources whose source bill is the production work order pom_mftorder are
            // handled; any other source is skipped.
            if (!"pom_mftorder".equals(obj.getString("srcbill"))){
                continue;
            }
            String id =obj.getString("id") ;
            // The cache maps the data source id to an event id, and that event id together with
            // the source id forms the key of the JSON list of material ids to process.
            String eventid =MRPCacheManager.getInst().getData(ctx, id) ;

            List<String> list = JSON.parseArray(MRPCacheManager.getInst().getData(ctx,MRPRuntimeConsts.getSeparateKey(eventid,id)), String.class);

            // One event is published per material id, and each event id is kept so loadStockData
            // can later find the order entry ids cached under it.
            for (String materialID : list) {
                MRPEvent evt = createEvent(materialID, isSelectBillPlan);
                eventIds.add(evt.getEventId());
                manager.publishCalcEvent(evt);
            }
            // The loop stops after the first matching data source, so at most one work-order
            // source publishes events.
            break;
        }

        // Waits for the published events before any cache entry tied to their event ids is read;
        // this also runs when no event was published.
        manager.wait4Response();

        // 重新拉取有效供给
        if(ctx.getCustomParams("cps_stock_resourceregister")!=null){
            loadStockData(isSelectBillPlan,eventIds);
        }

    }



    /**
     * Collects order entry ids, adds the cps_stock_resourceregister data source to the plan's
     * enabled requires, and reruns its requirement fetch limited to those ids.
     */
    private void loadStockData(boolean isSelectBillPlan,Set<String> eventIds) {
        Set<Object> orderEntryIds = new HashSet<>(eventIds.size());

        // In a select-bill run with CPS type A the ids come from the cached select bills, and
        // eventIds is not used.
        if (isSelectBillPlan && "A".equals(((KDCloudCPSEnv)ctx).getCPSType())){//选单计算
            Map<String,String> selectBills = MRPCacheManager.getInst().getSubDataMap(ctx,"selectbills");
            for(String value :selectBills.values()){
                List<Object[]> list = JSON.parseArray(value, Object[].class);
                for (Object[] obj : list) {
                    // Column index 1 of each select-bill row holds the bill entry id, converted
                    // with 0 as the given default; a row [7, 1001, ...] adds 1001.
                    Long billEntryId = MRPUtil.convert(obj[1], 0L);
                    orderEntryIds.add(billEntryId);
                }
            }
        }
        else{
            for (String eventId : eventIds) {
                String orderIds= MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getCPSOrderEntryIds(eventId));

                // An event with no cached order entry ids adds nothing.
                if (orderIds==null) {
                    continue;
                }
                List<Object> entryIds = JSON.parseArray(orderIds, Object.class);
                orderEntryIds.addAll(entryIds);
            }
        }

        QFilter qf = new QFilter("orderentryid", "in",orderEntryIds);
        PlanModel planModel = ctx.getService(PlanModel.class);
        planModel.getEnabledRequires().add(ctx.getCustomParams("cps_stock_resourceregister"));
        // 重新拉取有效供给数据
        DynamicObject dataSourceObj = QueryServiceHelper.queryOne("mrp_resource_dataconfig", "id,name,number,billfieldtransfer.srcbill srcbill", new QFilter[] {new QFilter("id","=",Long.valueOf(ctx.getCustomParams("cps_stock_resourceregister")))});
        String number = dataSourceObj.getString("number");
        String name = dataSourceObj.getString("name");

        // The tip shows an empty string when the name is null, while the number is passed as
        // returned.
        String tip = String.format(ResManager.loadKDString("获取【%1$s(%2$s)】实体字段映射数据", "ResDataModel_0", "mmc-mrp-mservice", new Object[0]),
                name == null ? "" : name, number);
        lr.createSubStepLog(0, tip, lr.getLogIdx());
        lr.saveStepLog(false);

        MRPRequireDataQueryResolver resolver = new MRPRequireDataQueryResolver();

        MRPEvent event = new MRPDataFetchEvent4Require();
        String id=dataSourceObj.getString("id");
        event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, id);
        event.setSubStepIdx(0);
        event.setRecorder(ctx.createLogRecorder());
        event.setParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER, qf.toSerializedString());
        // The resolver runs here in the calling thread with the serialized entry-id filter,
        // instead of being published through the event manager.
        resolver.execute(event, ctx);

        // Row count and time cost are read back from cache under keys built from the data source
        // id; a missing row count is logged as 0.
        String rowCount = MRPCacheManager.getInst().getData(ctx,MRPRuntimeConsts.getQueryModelRowCountKey(id));
        String timeCost =MRPCacheManager.getInst().getData(ctx,MRPRuntimeConsts.getQueryModelTimeCostKey(id));

        lr.updateSubStepLog(0, "entrydetailmsg",
                String.format(ResManager.loadKDString("获取数据行数：%s", "ResDataModel_1", "mmc-mrp-mservice", new Object[0]), rowCount == null ? 0 : rowCount));
        lr.updateSubStepLog(0, "entryoperatmin", timeCost);
        lr.updateSubStepLog(0, "entryresult", MRPExecuteStatus.FINISHED.getAlias());

        lr.saveStepLog(false);
    }

    /**
     * Builds a calculation event for one material that names CPSWIPSupply2RequireResolver as its
     * handling class and carries the select-bill flag.
     */
    private MRPEvent createEvent(String materialID,boolean isSelectBillPlan) {
        MRPEvent ret = new CPSWIPSupply2RequireEvent();
        ret.setMrpContextId(ctx.getMRPContextId());

        ret.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialID);
        ret.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, CPSWIPSupply2RequireResolver.class.getName());
        ret.setParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN, isSelectBillPlan);

        return ret;
    }

}
