/*
 * Contract for publishing calculation events, then blocking until all of them have been handled.
 */
package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * mrp 事件管理：发布计算事件并等待其全部处理完
 */
public interface IMRPEventManager {

    void publishCalcEvent(MRPEvent evt);

    void wait4Response();
}
