package kd.mmc.mrp.controlnode.framework.step.cps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 计算净需求：明细行的分批保存
 */
public class CalcNetDemand {

    /** Detail rows kept in memory before a batch is saved (custom param detailsavebatch, default 5000). */
    public static int getDetailSaveBatch(IMRPEnvProvider ctx) {
        return MRPUtil.convert(ctx.getCustomParams("detailsavebatch"), 5000);
    }

    /** Saves the detail rows as rows of the entry entity under the header (parentid); clears the list unless kept. Returns the count. */
    public static int batchExecuteSql(List<Map<String, Object>> details, long parentId, String entryEntity, boolean keepDatas) {
        DynamicObject[] rows = new DynamicObject[details.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new DynamicObject(entryEntity, details.get(i));
            rows[i].set("parentid", parentId);
        }
        SaveServiceHelper.save(rows);
        if (!keepDatas) {
            details.clear();
        }
        return rows.length;
    }
}
