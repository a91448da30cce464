/*
 * Loads requirement rows for one data source. execute reads the data-source id and an optional
 * serialized filter from the event. fetch looks up that data-source config's source bill and adds
 * each selected bill row to the requirement table, with BILL_ENTITY set to the bill name. The row
 * count and the elapsed time are then cached under keys derived from the data-source id.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventResolver;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.DataTable;

/**
 * 需求数据拉取：数据源（mrp_resource_dataconfig）的源单行经自定义过滤加入需求表，缓存行数与耗时
 */
public class MRPRequireDataQueryResolver implements IMRPEventResolver {

    @Override
    public void execute(MRPEvent evt, IMRPEnvProvider ctx) {
        long start = System.currentTimeMillis();
        String id = (String) evt.getParam(MultiThreadCacheKey.KEY_MODEL_ID);
        String filter = (String) evt.getParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER);
        // A missing filter parameter means no filter, so every row of the source bill is loaded.
        int count = fetch(ctx.requireDatas(), id, filter == null ? null : QFilter.fromSerializedString(filter));
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(id), String.valueOf(count));
        // Elapsed time is cached in minutes as a decimal string, e.g. 90000 ms is stored as 1.5.
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(id),
                String.valueOf((System.currentTimeMillis() - start) / 60000D));
    }

    /** Adds the source-bill rows of the data source (those passing the filter) to the table, each with its bill in BILL_ENTITY. */
    public static int fetch(DataTable table, Object dataSourceId, QFilter filter) {
        // One config row is expected for the id; srcbill is read through its billfieldtransfer
        // reference.
        DynamicObject dataSource = QueryServiceHelper.queryOne("mrp_resource_dataconfig", "id,billfieldtransfer.srcbill srcbill",
                new QFilter[] {new QFilter("id", QCP.equals, dataSourceId)});
        String srcBill = dataSource.getString("srcbill");
        int count = 0;
        for (DynamicObject row : ORM.select(srcBill, filter == null ? new QFilter[0] : new QFilter[] {filter})) {
            // Each selected row's fields are copied into a new map before BILL_ENTITY is set, so
            // the queried object is not changed; a row field with the same name as BILL_ENTITY is
            // overwritten.
            Map<String, Object> values = new HashMap<>(row);
            values.put(RequireField.BILL_ENTITY.getName(), srcBill);
            table.addRow(values);
            count++;
        }
        return count;
    }
}
