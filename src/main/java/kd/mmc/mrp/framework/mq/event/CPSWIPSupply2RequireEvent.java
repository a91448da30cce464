package kd.mmc.mrp.framework.mq.event;

/**
 * 生产工单转需求事件
 */
public class CPSWIPSupply2RequireEvent extends MRPEvent {
}
