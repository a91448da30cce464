/*
 * Deletes plan orders and collaborative plan orders left by earlier MRP runs before a new run,
 * then logs how many rows it removed. innerExecute calls clearPrevDatas. That method returns zero
 * at once when a cached material selection exists. Otherwise it reads the output entity names and
 * the audited-order settings into fields, which clearOrder and its two filter hooks use later.
 * Historic orders are cleared in two phases: first through MRPClearDataUtil with clear events,
 * waiting on the event manager when anything was cleared; then opening-balance orders tied to
 * inventory-level entries are deleted directly. The three counters add up across both phases and
 * are reported once at the end.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPCollaboratePlanBillClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.status.PlanOrderStatus;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.utils.MRPClearDataUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

/**
 * mrp 运行框架 - 多机步骤 - 清理历史建议
 * 
 */
public class MRPMClearPlanOrder extends AbstractMRPStep {

    /**
     * Recorder taken from the context when the step is built; clearPrevDatas writes the final
     * counts to it and saves the step log.
     */
    private IMRPExecuteLogRecorder log = ctx.createLogRecorder();
    /**
     * 输出类型
     */
    private String outputType;
    /**
     * Collaborative-order entity name read from RequireDataModel; clearOrder queries this entity,
     * while the opening-balance deletion uses the fixed name mrp_collaborativeorder.
     */
    private String outputCollaborativeorder;
    
    /**
     * 计划建议清理条数
     */
    private int clearCount = 0;

    /**
     * 计划建议分录清理条数
     */
    private int clearEntryCount = 0;
    
    /**
     * 事业部协同计划清理条数
     */
    private int clearColCount = 0;
    // 是否删除已审核的计划建议
    private boolean isDeleteAuditBill = false;
    // 已审核的计划建议单据类型
    private List<String> orderTypes = new ArrayList<>(3);
    
    /**
     * 唯一构造函数
     * 
     * @param ctx
     */
    public MRPMClearPlanOrder( IMRPEnvProvider ctx ) {
        super( ctx );
    }

    @Override
    protected void innerExecute() {
        // The sum of the three counters becomes the step's data amount.
        dataAmount = clearPrevDatas();
    }

    @Override
    public String getStepDesc( final Locale locale ) {
        return Tips.getClearPlanorders();
    }

    /**
     * 清理历史建议
     * @return 清理的数量
     */
    public int clearPrevDatas() {
        String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(this.ctx.getMRPContextId()));
        Set<String> selectedIds = null;
        if(json!=null) {
            selectedIds = new HashSet<>(JSON.parseArray(json,String.class));
        }
        // A non-empty cached selection marks a select-bill or select-material run. Such a run
        // leaves earlier orders in place and reports zero; a missing or empty list lets clearing
        // proceed.
        if (!(selectedIds == null || selectedIds.isEmpty())) {
            return 0;
        }
        RequireDataModel require = ctx.getService(RequireDataModel.class);
        this.outputType = require.getOutputType();
        this.outputCollaborativeorder = require.getOutputCollaborativeorder();
        PlanModel planModel = ctx.getService( PlanModel.class );
        RunLogModel runLogModel = ctx.getService( RunLogModel.class );
        IMRPEventManager mqManager = ctx.getService( IMRPEventManager.class );
        // 是否删除已审核建议
        boolean isautodropplanbill = (boolean) planModel.getPlanDataByParam("isautodropplanbill", Boolean.FALSE);
        // 已审核单据类型
        String auditordertype = (String) planModel.getPlanDataByParam("auditordertype", "");
        // Blank items are dropped, so "A,,B" gives A and B. An empty setting splits to a single
        // blank item and leaves orderTypes empty.
        for (String orderType : auditordertype.split(",")) {
            if (StringUtils.isNotBlank(orderType)) {
                this.orderTypes.add(orderType);
            }
        }
        // Audited orders are deleted only when the switch is on and at least one order type is
        // configured; with the switch on but no types, nothing audited is removed.
        this.isDeleteAuditBill = isautodropplanbill && !this.orderTypes.isEmpty();

        Set<String> supplyOrgs = new HashSet<>( planModel.getSupplyorgs() );
        // The event-based clearing of historic orders runs only for the plan-order extend entity;
        // the opening-balance phase below does not depend on this check.
        if ( require.isPlanOrderExtendEntity() ) {
            Long runLogPlanScope = runLogModel.getRunLogPlanScope();
            Long singleOrg = null;
            // With a positive run-log plan scope, the first requirement org whose priority
            // relation has the same scope narrows the org filter to that one org. For example,
            // scope 5 matching org "100" gives org in [100]. With no match, or no positive scope,
            // all requirement orgs are used.
            if ( runLogPlanScope > 0L ) {
                Set<String> requirorgs = planModel.getRequirorgs();
                for ( String reqOrg : requirorgs ) {
                    SupplyStruct supplyStruct = planModel.getPriorityRelations().get( reqOrg );
                    if ( supplyStruct != null ) {
                        Long planScope = supplyStruct.getPlanScope();
                        if ( runLogPlanScope.equals( planScope ) ) {
                            singleOrg = Long.parseLong( reqOrg );
                            break;
                        }
                    }
                }
            }
            QFilter filterRequireOrg = new QFilter( "org", QCP.in,
                singleOrg != null ? Collections.singletonList( singleOrg ) : MRPUtil.setStringParseLong( planModel.getRequirorgs() ) );
            QFilter filterSupplyOrg = new QFilter( "proorpurorg", QCP.in, MRPUtil.setStringParseLong( supplyOrgs) );
            List<QFilter> qFilters = MRPClearDataUtil.getMRPClearHistoryDataFilter(ctx, filterRequireOrg, filterSupplyOrg);
            clearOrder(qFilters, filterRequireOrg, filterSupplyOrg);
            
            // 等待mq消费完
            if ((clearCount + clearColCount) > 0) {
                mqManager.wait4Response();
            }
        }
        InventoryModel inventoryModel = ctx.getService( InventoryModel.class );
        InvLevel invLevel = inventoryModel.getInvLevel();
        if ( invLevel != null ) {
            QFilter filterRequireOrg = new QFilter( "org", QCP.in, MRPUtil.setStringParseLong( planModel.getRequirorgs() ) );
            List<InvLevelEntry> allBaseEntry = invLevel.getAllBaseEntry();
            Map<Object, Set<Object>> delMaterials = new HashMap<Object, Set<Object>>( 8 );
            List<Long> planTags = planModel.getAllPlanTags();// 所有运算标签
            QFilter dataSourceFilter = new QFilter( "datasource", QCP.equals, "B" );//期初
            // 单据状态为保存、已提交
            QFilter status = new QFilter("billstatus", QCP.in, new String[] {PlanOrderStatus.SAVED.getValue(),PlanOrderStatus.SUBMITED.getValue()});
            for ( InvLevelEntry entry : allBaseEntry ) {
                // Only entries that carry an org dimension, whose org is one of the supply orgs,
                // are considered.
                if ( entry.isExistDimension( "bos_org" ) ) {
                    Object orgId = entry.getDimensionValue( "bos_org" );
                    if ( supplyOrgs.contains( orgId.toString() ) ) {
                        Set<Object> mtIds = invLevel.getEntryMaterials( entry );
                        DynamicObject obj = entry.getEntry().getDynamicObject("plantag");
                        // A tagged entry counts only if its tag is among the run's tags. An
                        // untagged entry counts only when the run has no tags, so once tags are
                        // selected, untagged entries are skipped.
                        if(obj != null) {
                            if(planTags.contains(obj.getLong("id"))) {
                                delMaterials.computeIfAbsent( orgId, k -> new HashSet<>( 16 ) ).addAll( mtIds );
                            }
                        }else if(planTags.isEmpty()){
                            // 如果没选运算标签，则清理所有期初数据
                            delMaterials.computeIfAbsent( orgId, k -> new HashSet<>( 16 ) ).addAll( mtIds );
                        }
                    }
                }
            }
            // One pair of deletes runs per org. Plan orders match on proorpurorg and material,
            // collaborative orders on supplyorg and materiel. Both are limited to saved or
            // submitted opening-balance rows of the requirement orgs.
            for ( Entry<Object, Set<Object>> entry : delMaterials.entrySet() ) {
                Object org = entry.getKey();
                Set<Object> mts = entry.getValue();
                QFilter invfilterSupplyOrg = new QFilter( "proorpurorg", QCP.equals, org );
                QFilter mtFilter = new QFilter( "material", QCP.in, mts );
                // 过滤期初的建议
                clearCount += DeleteServiceHelper.delete( this.outputType, new QFilter[] {status, filterRequireOrg, invfilterSupplyOrg, dataSourceFilter, mtFilter} );
                
                QFilter colMtFilter = new QFilter( "materiel", QCP.in, mts );
                QFilter colSupplyOrgFilter = new QFilter("supplyorg", QCP.equals, org);
                // Each delete call returns the number it removed, and that number is added to the
                // counter.
                clearColCount += DeleteServiceHelper.delete( "mrp_collaborativeorder", new QFilter[] {status, filterRequireOrg, colSupplyOrgFilter, dataSourceFilter, colMtFilter} );
            }
        }
        // 汇报清理数量
        String info = String.format( ResManager.loadKDString(
            "清理计划建议%1$s条，清理计划建议分录%2$s条，清理协同计划单%3$s条。",
            "MRPMClearPlanOrder_1", "mmc-mrp-mservice-controlnode", new Object[] {} ), clearCount, clearEntryCount, clearColCount );
        this.log.updateStepLog( "entrydetailmsg", info );
        this.log.saveStepLog( false );
        // Header, entry and collaborative counts from both phases, summed.
        return clearCount+clearEntryCount + clearColCount;
    }
    
    /**
     * Runs up to three id queries and passes each to MRPClearDataUtil.clearHisData. For plan
     * orders, index 0 of the returned counts goes to headers and index 1 to entries; for
     * collaborative orders, only index 0 is used.
     */
    private void clearOrder(List<QFilter> qFilters, QFilter filterRequireOrg, QFilter filterSupplyOrg) {
        // The properties are set again because the same filter objects are reused below, where the
        // supply filter must target supplyorg for collaborative orders.
        filterRequireOrg.__setProperty("org");
        filterSupplyOrg.__setProperty("proorpurorg");
        // The copy is shared by all three queries, and the collaborative hook adds to it, so the
        // caller's qFilters list stays unchanged.
        List<QFilter> qFilterList = new ArrayList<>(qFilters);
        try(DataSet dataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", this.outputType, "id",
                getPlanOrderClearFilters(qFilterList), "")){
            int[] counts = MRPClearDataUtil.clearHisData(dataset, ctx, this.outputType, "po-clear", MRPPlanOrderClearEvent.class);
            this.clearCount += counts[0];
            this.clearEntryCount += counts[1];
        }

        // 如果需要清理已审核的计划建议
        if (this.isDeleteAuditBill) {
            // Audited orders get a second query whose filters MRPClearDataUtil builds from the
            // original list, the copy and the configured order types.
            try (DataSet dataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", this.outputType, "id",
                getPlanOrderClearFilters(MRPClearDataUtil.getDeleteAuditBillFilters(qFilters, qFilterList,this.orderTypes)), "")) {
                int[] counts = MRPClearDataUtil.clearHisData(dataset, ctx, this.outputType, "po-clear", MRPPlanOrderClearEvent.class);
                this.clearCount += counts[0];
                this.clearEntryCount += counts[1];
            }
        }

        filterRequireOrg.__setProperty("org");
        // Collaborative orders hold the supply org in supplyorg, so the reused filter is pointed
        // there before this query.
        filterSupplyOrg.__setProperty("supplyorg");
        try (DataSet dataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", this.outputCollaborativeorder, "id",
          getCollaborativeOrderClearFilters(qFilterList), "")){
            int[] counts = MRPClearDataUtil.clearHisData(dataset, ctx, this.outputCollaborativeorder, "colPlanBill-clear", MRPCollaboratePlanBillClearEvent.class);
            this.clearColCount += counts[0];
        }
        
    }
    
    /**
     * Overridable hook; by default it passes the filters through unchanged.
     */
    protected QFilter[] getPlanOrderClearFilters(List<QFilter> qFilterList) {
        return qFilterList.toArray(new QFilter[0]);
    }
    
    protected QFilter[] getCollaborativeOrderClearFilters(List<QFilter> qFilterList) {
        // The status filter is added to the shared list itself, so the list grows each time this
        // is called.
        MRPClearDataUtil.addCollaborativeorderBillStatusFilter(qFilterList);
        return qFilterList.toArray(new QFilter[0]);
    }
}
