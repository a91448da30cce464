/*
 * Handler run for one event with the run environment; MRPEventManager creates it by its class
 * name.
 */
package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * 事件处理器：由事件的 KEY_CUSTOM_CLASS_NAME 指定
 */
public interface IMRPEventResolver {

    void execute(MRPEvent evt, IMRPEnvProvider ctx);
}
