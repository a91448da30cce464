package kd.mpscmm.msplan.business.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the planning module's inventory level: an msplan_invlevel row whose entryentity
 * rows each name dimension values ("dimension": {"bos_org": id}), "materials" and a "plantag".
 */
public class InvLevel {

    private final DynamicObject level;

    public InvLevel(DynamicObject level) {
        this.level = level;
    }

    public List<InvLevelEntry> getAllBaseEntry() {
        List<InvLevelEntry> ret = new ArrayList<>();
        for (DynamicObject entry : level.getDynamicObjectCollection("entryentity")) {
            ret.add(new InvLevelEntry(entry));
        }
        return ret;
    }

    public Set<Object> getEntryMaterials(InvLevelEntry entry) {
        Object materials = entry.getEntry().get("materials");
        return materials instanceof List ? new LinkedHashSet<>((List<?>) materials) : new LinkedHashSet<>();
    }
}
