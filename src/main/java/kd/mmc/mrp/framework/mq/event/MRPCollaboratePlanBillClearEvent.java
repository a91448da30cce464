package kd.mmc.mrp.framework.mq.event;

/**
 * 清理协同计划单事件
 */
public class MRPCollaboratePlanBillClearEvent extends MRPEvent {
}
