package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 相关需求：查找需求物料的 BOM，计算子件需求日期
 */
public class MRPMDependentReqNewStep {

    private final IMRPEnvProvider ctx;
    private int bomIdx = -1;
    private String childDate;

    public MRPMDependentReqNewStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** The first BOM row whose parent is the requirement's material, or -1. */
    public int findBOM(RequireRowData require, BigDecimal qty) {
        List<Integer> rows = ctx.bomDatas().getCol(BOMField.MATERIAL.getName()).get(require.getValue(RequireField.MATERIAL.getName()));
        bomIdx = rows.isEmpty() ? -1 : rows.get(0);
        return bomIdx;
    }

    /** The child date: the requirement date (yyyy-MM-dd) less the lead time in days of the BOM found. */
    public void calcDate(RequireRowData require, BigDecimal qty) {
        String date = require.getString(RequireField.DATE.getName());
        long leadTime = MRPUtil.convert(ctx.bomDatas().getValue(BOMField.LEADTIME.getName(), bomIdx), 0L);
        childDate = date == null ? null : LocalDate.parse(date.substring(0, 10)).minusDays(leadTime).toString();
    }

    public String getChildDate() {
        return childDate;
    }
}
