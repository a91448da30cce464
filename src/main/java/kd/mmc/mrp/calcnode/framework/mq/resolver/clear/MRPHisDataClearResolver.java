/*
 * Handles a clear event: it deletes, in one call, every row of the entity named by the event's
 * KEY_ENTITY parameter whose id is among the event's KEY_IDS values.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.clear;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.IMRPEventResolver;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * 清理事件处理：删除事件所带实体的单据
 */
public class MRPHisDataClearResolver implements IMRPEventResolver {

    @Override
    public void execute(MRPEvent evt, IMRPEnvProvider ctx) {
        // KEY_ENTITY must hold the entity name as a String; the KEY_IDS value goes unchanged into
        // the in filter.
        DeleteServiceHelper.delete((String) evt.getParam(MultiThreadCacheKey.KEY_ENTITY),
                new QFilter[] {new QFilter("id", QCP.in, evt.getParam(MultiThreadCacheKey.KEY_IDS))});
    }
}
