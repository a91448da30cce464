/*
 * Builds ORM filters that select the plan orders a run may clear, and publishes the clearing of
 * the bills it finds as a single event for the calculation nodes. The first filter list covers
 * saved or submitted orders of the run's orgs and plan program. getDeleteAuditBillFilters keeps
 * those conditions but replaces the status with audited orders of given types. clearHisData counts
 * the bills and their entry rows before publishing, and leaves the deletion to the resolver named
 * in the event.
 */
package kd.mmc.mrp.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.resolver.clear.MRPHisDataClearResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.PlanOrderStatus;

/**
 * 清理历史计划数据
 */
public class MRPClearDataUtil {

    /**
     * Kept in one constant so getDeleteAuditBillFilters can find status conditions by property
     * name and drop them.
     */
    private static final String BILLSTATUS = "billstatus";

    /** The run's clearable orders: of the orgs, of this plan program, not audited. */
    public static List<QFilter> getMRPClearHistoryDataFilter(IMRPEnvProvider ctx, QFilter filterRequireOrg, QFilter filterSupplyOrg) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(filterRequireOrg);
        filters.add(filterSupplyOrg);
        filters.add(new QFilter("planprogram", QCP.equals, ctx.getService(PlanModel.class).getPlanId()));
        // Only saved and submitted orders are matched here; audited ones are selected through
        // getDeleteAuditBillFilters instead.
        filters.add(new QFilter(BILLSTATUS, QCP.in, new String[] {PlanOrderStatus.SAVED.getValue(), PlanOrderStatus.SUBMITED.getValue()}));
        return filters;
    }

    /** The filters of both lists without their status condition, then audited orders of the order types. */
    public static List<QFilter> getDeleteAuditBillFilters(List<QFilter> qFilters, List<QFilter> qFilterList, List<String> orderTypes) {
        // LinkedHashSet keeps first-seen order and drops any filter the set treats as equal to one
        // already added.
        Set<QFilter> all = new LinkedHashSet<>(qFilters);
        all.addAll(qFilterList);
        List<QFilter> ret = new ArrayList<>();
        for (QFilter filter : all) {
            // Every status condition from either list is left out, such as the saved-or-submitted
            // one, so the audited condition added below is the only status filter.
            if (!BILLSTATUS.equals(filter.getProperty())) {
                ret.add(filter);
            }
        }
        ret.add(new QFilter(BILLSTATUS, QCP.equals, PlanOrderStatus.AUDITED.getValue()));
        ret.add(new QFilter("ordertype", QCP.in, orderTypes));
        return ret;
    }

    /** A collaborative order is cleared only while saved. */
    public static void addCollaborativeorderBillStatusFilter(List<QFilter> qFilters) {
        // Appends to the caller's list in place rather than returning a new one.
        qFilters.add(new QFilter(BILLSTATUS, QCP.equals, PlanOrderStatus.SAVED.getValue()));
    }

    /**
     * Publishes one clear event for the bills of the data set and returns their count and the
     * count of their entry rows; the caller waits for the event manager.
     */
    public static int[] clearHisData(DataSet dataSet, IMRPEnvProvider ctx, String entityName, String tag,
            Class<? extends MRPEvent> eventClass) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : dataSet) {
            ids.add(row.get("id"));
        }
        // With no bills, returns {0, 0} without loading anything or publishing an event.
        if (ids.isEmpty()) {
            return new int[2];
        }
        int entries = 0;
        // Loads every bill only to count its entry rows; the count is returned and does not affect
        // which ids are published.
        for (DynamicObject bill : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName))) {
            entries += bill.getDynamicObjectCollection("entryentity").size();
        }
        MRPEvent evt;
        try {
            // The event class needs a public no-argument constructor; any reflection failure is
            // rethrown as a business exception whose message starts with the tag.
            evt = eventClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(tag + ": " + e);
        }
        evt.setMrpContextId(ctx.getMRPContextId());
        evt.setParam(MultiThreadCacheKey.KEY_ENTITY, entityName);
        evt.setParam(MultiThreadCacheKey.KEY_IDS, ids);
        // The event carries the entity name, the ids and the resolver class name, which tells the
        // receiving node how to clear them.
        evt.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, MRPHisDataClearResolver.class.getName());
        ctx.getService(IMRPEventManager.class).publishCalcEvent(evt);
        // For example, three bills with 2, 0 and 1 entry rows return {3, 3}.
        return new int[] {ids.size(), entries};
    }
}
