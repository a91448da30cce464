/*
 * Looks up the inventory level named by the plan's invlevel field. Each call queries again and
 * wraps the first matching msplan_invlevel row in an InvLevel, or returns null when no row
 * matches.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msplan.business.inventory.InvLevel;

/**
 * 库存水位：计划方案的 invlevel 指向的 msplan_invlevel 行
 */
public class InventoryModel {

    private final DynamicObject plan;

    public InventoryModel(DynamicObject plan) {
        this.plan = plan;
    }

    public InvLevel getInvLevel() {
        List<DynamicObject> levels = ORM.select("msplan_invlevel", new QFilter("id", QCP.equals, plan.getLong("invlevel")));
        return levels.isEmpty() ? null : new InvLevel(levels.get(0));
    }
}
