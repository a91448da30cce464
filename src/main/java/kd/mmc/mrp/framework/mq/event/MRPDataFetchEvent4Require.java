package kd.mmc.mrp.framework.mq.event;

/**
 * 拉取需求数据事件
 */
public class MRPDataFetchEvent4Require extends MRPEvent {
}
