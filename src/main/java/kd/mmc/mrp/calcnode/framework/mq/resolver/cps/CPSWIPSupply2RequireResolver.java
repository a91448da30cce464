/*
 * Converts in-work production-order supply of one material into requirements. Each supply row of
 * the event's material has a bill entity and a quantity. When the bill entity is pom_mftorder and
 * the quantity is positive, the row becomes a requirement. That requirement copies the material,
 * date, org and bill identity and takes the quantity, it is flagged as in work, and the supply
 * quantity is set to zero. The converted order entry ids are then cached as a JSON array under a
 * key built from the event id.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventResolver;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 生产工单 -> 需求：事件物料的在制生产工单供给转为在制需求，供给量取走，
 * 工单分录 id 缓存在事件下
 */
public class CPSWIPSupply2RequireResolver implements IMRPEventResolver {

    /**
     * Columns copied by name from supply to requirement, so both tables must use these same column
     * names.
     */
    private static final String[] COPIED = {"MATERIAL", "DATE", "SUPPLYORGUNIT", "BILL_ENTITY", "BILLID", "BILLENTRYID", "BILLNUMBER"};

    @Override
    public void execute(MRPEvent evt, IMRPEnvProvider ctx) {
        SupplymentDataTable supplys = ctx.supplyDatas();
        RequirementDataTable requires = ctx.requireDatas();
        Long material = MRPUtil.convert(evt.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID), 0L);
        List<Object> orderEntryIds = new ArrayList<>();
        // Loops over the row indexes that the supply table's material column maps to this
        // material.
        for (Integer i : supplys.getCol(SupplyField.MATERIAL.getName()).get(material)) {
            BigDecimal qty = MRPUtil.toBigDecimal(supplys.getValue(SupplyField.QTY.getName(), i));
            // Skips rows from other bills and rows at zero or below, so a row already zeroed by an
            // earlier conversion is not converted a second time.
            if (!"pom_mftorder".equals(supplys.getValue(SupplyField.BILL_ENTITY.getName(), i)) || qty.signum() <= 0) {
                continue;
            }
            Map<String, Object> require = new HashMap<>();
            for (String col : COPIED) {
                require.put(col, supplys.getValue(col, i));
            }
            require.put(RequireField.QTY.getName(), qty);
            require.put(RequireField.__ISONWORK__.getName(), Boolean.TRUE);
            requires.addRow(require);
            // Setting the supply to zero stops the same quantity from counting both as supply and
            // as the new requirement.
            supplys.updateValue(SupplyField.QTY.getName(), i, BigDecimal.ZERO);
            orderEntryIds.add(supplys.getValue(SupplyField.BILLENTRYID.getName(), i));
        }
        // This is written even when no row matched, and then holds an empty JSON array.
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getCPSOrderEntryIds(evt.getEventId()), JSON.toJSONString(orderEntryIds));
    }
}
