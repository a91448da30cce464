/*
 * Builds the BOM structure table for an MRP run and computes its low-level codes. For select-bill
 * or select-material runs, it widens the selection and narrows it to enabled materials, then
 * publishes that set to the cache. pumpDatas times each phase: table creation, low-level codes
 * with flex data, material extension properties, and replacement setup. When MQ distribution is
 * on, it writes the column index, source rows and serialized replacement groups to the cache.
 * updateBomData is an empty hook called after replacement setup, and all timings go to the step
 * log.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * mrp 运行框架 - 多机步骤 - 获取BOM数据
 * 
 */
public class MRPMGetBOMData extends AbstractPMRPMDataInitStep<BOMStructDataTable> {

    /**
     * 唯一构造函数
     * 
     * @param ctx MRP上下文环境
     */
    public MRPMGetBOMData( IMRPEnvProvider ctx ) {
        super( ctx );
    }

    @Override
    public String getStepDesc( final Locale locale ) {
        return Tips.getGetBomDatas();
    }

    @Override
    protected BOMStructDataTable pumpDatas() {
        long start = System.currentTimeMillis();
        BOMStructDataTable table = ctx.createBOMDatas( lr );
        long dataPrepareTS = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(this.ctx.getMRPContextId()));
        Set<String> mIds = new HashSet<>();
        // mIds stays empty when nothing is cached; a non-empty set marks a selection run.
        if(json!=null) {
            mIds = new HashSet<>(JSON.parseArray(json,String.class));
        }
        table.genOrderBomByConfig();
        // In mrp_cps_runner mode, refreshLLC gets null instead of the selection.
        if(!"mrp_cps_runner".equals(this.ctx.getRunMode())){
            table.refreshLLC(this.ctx.isReplace(),mIds);
        }else{
            table.refreshLLC(this.ctx.isReplace(),null);
        }
        // 选单/选料计算：补全低位码物料并写入缓存
        if(!mIds.isEmpty()) {
            RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
            // Materials from every low-level-code layer are added, so components reached through
            // the BOM join the selection.
            for(Set<String> llcIds : table.getLLC()) {
                mIds.addAll(llcIds);
            }
            // Single-calculation runs do not overwrite the cached selection.
            if (!requireDataModel.isIs_single_calc())
                MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(this.ctx.getMRPContextId()), JSON.toJSONString(mIds));
            MtPlanInfoModel planInfo = ctx.getService(MtPlanInfoModel.class);
            if(!"mrp_cps_runner".equals(this.ctx.getRunMode())){
                // Outside cps-runner mode, material plan info is reloaded for the master ids of
                // the widened selection before enabled ids are read.
                planInfo.createMaterialTableDatas(new QFilter("masterid", QCP.in, MRPUtil.setStringParseLong(mIds)));
            }
            Set<String> enabledMaterialIds = planInfo.getEnabledMaterialIds();
            // Only enabled materials are kept: selection {1,2,3} with enabled {2,3,4} leaves
            // {2,3}. An empty result aborts the run with a business exception.
            mIds.retainAll(enabledMaterialIds);
            if(mIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("选单/选料物料不在计算范围内。", "AutoExecuteSelectPlanService_4", "mmc-mrp-mservice-controlnode", new Object[] {}));
            }
            planInfo.setEnabledMaterialIds(mIds);
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getMaterialTableKey(this.ctx.getMRPContextId()), JSON.toJSONString(mIds, SerializerFeature.DisableCircularReferenceDetect));
            
        }
        ctx.getFlexDataTable().loadFlexDatasByBOM();
        long loadLLCTS = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        ctx.loadBOMMaterialExtProps();
        long loadExtTS = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        boolean isFlexPropMatch = (boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS );
        table.initReplaceInfo( isFlexPropMatch);
        boolean isReplace = ctx.isReplace();
        if ( isReplace ) {
            table.initDependentReqStruct( ctx );
        }
        updateBomData(table);
        long loadReplaceTS = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        // Taken before the dynamic-BOM branch below clears the table.
        dataAmount = table.getSrcDatas().getDatas().size();
        
        if (MRPUtil.isByMQ()) {
            MRPCacheManager.getInst().setBOMTableColIdx(ctx, table.getColIdx(), MRPUtil.getCacheSplitSize());
            boolean isDynamicBOM = (boolean)ctx.getCfgValue( EnvCfgItem.DYNAMIC_BOM_RESTORE );
            // With dynamic BOM restore outside cps-runner mode, source data is cached by group and
            // the table is then cleared. Otherwise rows are streamed to the cache from an
            // iterator.
            if(isDynamicBOM && !"mrp_cps_runner".equals(ctx.getRunMode())) {
                MRPCacheManager.getInst().setBOMTableSrcDataByGroup(ctx, table);
                table.clear();
            }else {              
                MRPCacheManager.getInst().setBOMTableSrcData(ctx, table.getSrcDatas().getDatas().iterator());
            }
            Map<String, String> replaceGroupCache = new HashMap<>(table.getMainMaterialGroup().size());
            // Each replacement structure is serialized to a string, and the whole map is stored as
            // one JSON value.
            for (Entry<String, ReplaceStruct> entry : table.getMainMaterialGroup().entrySet()) {
                replaceGroupCache.put(entry.getKey(), SerializableUtils.toSerializedString(entry.getValue()));
            }
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getReplaceStructTable(ctx.getMRPContextId()), JSON.toJSONString(replaceGroupCache));
        }
        long setRedisCacheTS = System.currentTimeMillis() - start;
        // The low-level-code timing also covers the selection handling and flex data loading.
        this.lr.updateStepLog( "entrydetailmsg", String.format( ResManager.loadKDString(
            "获取BOM数据耗时: %1$s(ms), 低位码总层级：%2$s, 低位码计算耗时：%3$s(ms), 加载物料计划信息耗时: %4$s(ms), 加载替代结构耗时: %5$s(ms), 写入redis缓存耗时: %6$s(ms)",
            "MRPMGetBOMData_0", "mmc-mrp-mservice-controlnode", new Object[] {} ), dataPrepareTS, table.getLLC().size(),loadLLCTS, loadExtTS,
            loadReplaceTS, setRedisCacheTS ) );
        return table;
    }
    
    /**
     * Overridable hook, empty here, called after replacement info and dependent requirements are
     * set up.
     */
    protected void updateBomData(BOMStructDataTable table) {}
}
