package kd.mmc.mrp.framework.mq.event;

/**
 * 清理计划建议事件
 */
public class MRPPlanOrderClearEvent extends MRPEvent {
}
