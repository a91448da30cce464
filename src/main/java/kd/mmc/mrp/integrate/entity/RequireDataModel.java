/*
 * Captures the plan's two output entity names at construction, each read through MRPUtil.convert
 * with mrp_planorder or mrp_collaborativeorder as the second argument. It also keeps the
 * single-calculation flag, which comes from the run description rather than the plan.
 */
package kd.mmc.mrp.integrate.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 需求与输出设置：输出的计划订单、协同计划单实体，是否单独计算
 */
public class RequireDataModel {

    private final String outputType;
    private final String outputCollaborativeorder;
    private final boolean isSingleCalc;

    public RequireDataModel(DynamicObject plan, boolean isSingleCalc) {
        this.outputType = MRPUtil.convert(plan.get("outputtype"), "mrp_planorder");
        this.outputCollaborativeorder = MRPUtil.convert(plan.get("outputcollaborativeorder"), "mrp_collaborativeorder");
        this.isSingleCalc = isSingleCalc;
    }

    public String getOutputType() {
        return outputType;
    }

    public String getOutputCollaborativeorder() {
        return outputCollaborativeorder;
    }

    public boolean isIs_single_calc() {
        return isSingleCalc;
    }

    /** Whether the output is the plan order entity. */
    public boolean isPlanOrderExtendEntity() {
        // The literal is on the left, so a null outputType gives false instead of throwing.
        return "mrp_planorder".equals(outputType);
    }
}
