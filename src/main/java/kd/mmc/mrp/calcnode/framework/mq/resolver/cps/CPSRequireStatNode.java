package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

/**
 * CPS 需求统计：异常标记与 BOM 子件需求
 */
public class CPSRequireStatNode {

    private static final String[] TOP_BILL = {"BILL_ENTITY", "BILLID", "BILLENTRYID", "BILLNUMBER", "BILLENTRYSEQ", "SUPPLYORGUNIT"};

    /** Adds the exception number (once) and its message to the requirement. */
    public static void tagException(RequireRowData require, String msg, String exceptionNumber) {
        String numbers = require.getString(RequireField.EXCEPTIONNUMBER.getName());
        if (numbers == null || !Arrays.asList(numbers.split(",")).contains(exceptionNumber)) {
            require.update(RequireField.EXCEPTIONNUMBER.getName(), numbers == null ? exceptionNumber : numbers + "," + exceptionNumber);
            require.update(RequireField.EXCEPTIONMSG.getName(), msg);
        }
    }

    /**
     * Adds to the requirement table, and to bomEntrys, the dependent requirement of BOM row bomIdx:
     * the child material at the child date, with the entry's unit quantity, amount type and fixed
     * scrap and the child's yield, carrying the parent's bill and supply org; the entry's replace
     * group goes into repStructs.
     */
    public static void createChildrenStruct(MRPMDependentReqNewStep dateUtil, List<RequireRowData> bomEntrys, IMRPEnvProvider ctx,
            RequireRowData parent, Map<Integer, BigDecimal> rQtyMap, Map<Integer, BigDecimal> parentQuota,
            Map<Integer, Integer> parentBalancePeriod, Map<String, ReplaceStruct> repStructs, List<Integer> bomIdxs, Integer bomIdx,
            String bomId, int seq, boolean isReplace) {
        BOMStructDataTable bom = ctx.bomDatas();
        RequirementDataTable requires = ctx.requireDatas();
        Map<String, Object> child = new HashMap<>();
        for (String col : TOP_BILL) {
            child.put(col, parent.getValue(col));
        }
        Object material = bom.getValue(BOMField.ENTRYMATERIAL.getName(), bomIdx);
        child.put(RequireField.MATERIAL.getName(), material);
        child.put(RequireField.DATE.getName(), dateUtil.getChildDate());
        child.put(RequireField.YIELD.getName(), bom.getValue(BOMField.YIELD.getName(), bomIdx));
        child.put(RequireField.__DEPENDENT_UNIT_QTY__.getName(), bom.getValue(BOMField.QTY.getName(), bomIdx));
        child.put(RequireField.__CHILDAMTTYPE__.getName(), bom.getValue(BOMField.QTYTYPE.getName(), bomIdx));
        child.put(RequireField.__CHILDFIXSCRAP__.getName(), bom.getValue(BOMField.FIXSCRAP.getName(), bomIdx));
        bomEntrys.add(requires.fetchRow(requires.addRow(child)));
        String key = bomId + '_' + material;
        if (bom.getMainMaterialGroup().containsKey(key)) {
            repStructs.put(key, bom.getMainMaterialGroup().get(key));
        }
    }
}
