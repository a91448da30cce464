/*
 * Base for data-initialization steps: executing the step only calls pumpDatas, which subclasses
 * implement to prepare their data; innerExecute does not use the returned value.
 */
package kd.mmc.mrp.controlnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

/**
 * mrp 运行框架 - 多机步骤 - 数据初始化：执行即准备数据
 *
 * @param <T> 准备的数据
 */
public abstract class AbstractPMRPMDataInitStep<T> extends AbstractMRPStep {

    public AbstractPMRPMDataInitStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        pumpDatas();
    }

    protected abstract T pumpDatas();
}
