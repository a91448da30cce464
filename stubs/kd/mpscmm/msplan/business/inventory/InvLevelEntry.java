package kd.mpscmm.msplan.business.inventory;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the planning module's inventory level entry: one entry row and its dimension values. */
public class InvLevelEntry {

    private final DynamicObject entry;

    public InvLevelEntry(DynamicObject entry) {
        this.entry = entry;
    }

    public DynamicObject getEntry() {
        return entry;
    }

    public boolean isExistDimension(String dimension) {
        return getDimensionValue(dimension) != null;
    }

    public Object getDimensionValue(String dimension) {
        DynamicObject dimensions = entry.getDynamicObject("dimension");
        return dimensions == null ? null : dimensions.get(dimension);
    }
}
