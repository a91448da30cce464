package kd.mmc.mrp.model.enums.strategy;

/**
 * 需求优先级应用方式：DYNAMIC 按优先级从高到低计算需求，STATIC 按需求日期
 */
public enum PriorityLevelApplyType {
    DYNAMIC, STATIC
}
