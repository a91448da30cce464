/*
 * Prepares a simulation requirement calculation by warning in the step log when reservation is off
 * and adding the cached select-bill count of this MRP context to dataAmount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.PlanModel;

/**
 * 模拟需求列表
 * 未启用预留时进行提示，并累计选单数量
 */
public class MRPGetSimulationRequireList  extends AbstractMRPStep {

    public MRPGetSimulationRequireList(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean isReserve = planModel.isReserve();
        if (!isReserve) {
            // The select-bill warning text and resource key are reused here, and the step carries
            // on after logging.
            lr.updateStepLog("entrydetailmsg", ResManager.loadKDString("未启用预留进行选单计算，计算结果可能不准确。", "MRPGetSelectBillRequireList_0", "mmc-mrp-mservice-controlnode", new Object[0]));
            lr.saveStepLog(false);
        }

        String json= MRPCacheManager.getInst().getData(ctx,MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
        // Without a cached count dataAmount stays unchanged; a cached value must be an integer
        // string.
        if (json!=null){
            dataAmount+=Integer.parseInt(json);
        }

    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getSimulationRequireList();
    }

}
