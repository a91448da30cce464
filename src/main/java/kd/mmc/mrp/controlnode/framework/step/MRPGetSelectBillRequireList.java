/*
 * Prepares a select-bill requirement calculation: it warns in the step log when reservation is
 * off, adds the cached select-bill count to dataAmount, and caches the distinct configuration and
 * organization pairs found in the cached select bills for this MRP context.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 选单需求列表
 * 未启用预留时进行提示，累计选单数量，并缓存选单涉及的配置与组织
 */
public class MRPGetSelectBillRequireList extends AbstractMRPStep {

    public MRPGetSelectBillRequireList(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isReserve = planModel.isReserve();
        if (!isReserve) {
            // Reservation being off does not stop the step; it only records a warning.
            lr.updateStepLog("entrydetailmsg", ResManager.loadKDString("未启用预留进行选单计算，计算结果可能不准确。", "MRPGetSelectBillRequireList_0", "mmc-mrp-mservice-controlnode", new Object[0]));
            lr.saveStepLog(false);
        }

        String json= MRPCacheManager.getInst().getData(ctx,MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
        if (json!=null){
            // The count is added only when cached, and a cached value must be an integer string.
            dataAmount+=Integer.parseInt(json);
        }

        Set<String> configs =new HashSet<>(16);
        for(Map.Entry<String,String> entry :MRPCacheManager.getInst().getSubDataMap(ctx,"selectbills").entrySet()){
            String jsonStr = entry.getValue();
            if (jsonStr!=null){
                List<Object[]> list = JSON.parseArray(jsonStr, Object[].class);
                for (Object[] value : list) {
                    // 第5、6列分别为配置和组织
                    if (value.length > 5) {
                        Long config =MRPUtil.convert(value[4], 0L);
                        Long org =MRPUtil.convert(value[5], 0L);
                       if (config>0 && org>0){
                           configs.add(config.toString()+'-'+org);
                       }
                    }
                }

            }
        }
        if (!configs.isEmpty()){
            // All pairs are stored as one JSON array under the require-config key of this context;
            // nothing is written when no pair was found.
            MRPCacheManager.getInst().putSubData(ctx,MRPRuntimeConsts.getRequireConfigKey(ctx.getMRPContextId()),MRPRuntimeConsts.getDataKey(null,null,""),JSON.toJSONString(configs));
        }

    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getSelectBillRequireList();
    }

}
