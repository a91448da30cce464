/*
 * Wraps a plan row and reads its settings. The enabled requirement and supply source ids are
 * copied into lists once at construction. Org sets, plan tags and priority relations are rebuilt
 * from the row on each call. The ids helper turns multi-value fields into ordered, de-duplicated
 * id strings, taking the primary key of object entries and the text of anything else.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.model.struct.SupplyStruct;

/**
 * 计划方案（mrp_planprogram 行）
 */
public class PlanModel {

    private final DynamicObject plan;
    private final List<String> enabledRequires;
    private final List<String> enabledSupplys;

    public PlanModel(DynamicObject plan) {
        this.plan = plan;
        // Built through ids, so duplicates are dropped and the row's order is kept.
        this.enabledRequires = new ArrayList<>(ids("requires"));
        this.enabledSupplys = new ArrayList<>(ids("supplys"));
    }

    public Object getPlanId() {
        return plan.getPkValue();
    }

    public boolean isReserve() {
        return plan.getBoolean("isreserve");
    }

    public String getWipSupply2Require() {
        String value = plan.getString("wipsupply2require");
        // A missing value becomes an empty string, so callers can compare without a null check.
        return value == null ? "" : value;
    }

    public List<String> getEnabledRequires() {
        return enabledRequires;
    }

    public List<String> getEnabledSupplys() {
        return enabledSupplys;
    }

    public Set<String> getRequirorgs() {
        return ids("requirorgs");
    }

    public Set<String> getSupplyorgs() {
        return ids("supplyorgs");
    }

    /** Requirement org to its priority relation ("priorityrelations" rows: reqorg, planscope). */
    public Map<String, SupplyStruct> getPriorityRelations() {
        Map<String, SupplyStruct> ret = new HashMap<>();
        for (DynamicObject relation : plan.getDynamicObjectCollection("priorityrelations")) {
            // Keyed by the requirement org id as text. A second relation for the same org replaces
            // the first.
            ret.put(String.valueOf(relation.getLong("reqorg")), new SupplyStruct(relation.getLong("planscope")));
        }
        return ret;
    }

    public List<Long> getAllPlanTags() {
        List<Long> ret = new ArrayList<>();
        // Each id string is parsed back to a Long, so a non-numeric entry throws
        // NumberFormatException.
        ids("plantags").forEach(id -> ret.add(Long.valueOf(id)));
        return ret;
    }

    public Object getPlanDataByParam(String param, Object defaultValue) {
        Object value = plan.get(param);
        // A present value is returned as stored; only null is replaced by the default.
        return value == null ? defaultValue : value;
    }

    /**
     * A null or non-collection field gives an empty set. For example, entries [object with pk 7,
     * 7, "8"] give ["7", "8"].
     */
    private Set<String> ids(String field) {
        Set<String> ret = new LinkedHashSet<>();
        Object value = plan.get(field);
        if (value instanceof Collection) {
            for (Object id : (Collection<?>) value) {
                ret.add(String.valueOf(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id));
            }
        }
        return ret;
    }
}
