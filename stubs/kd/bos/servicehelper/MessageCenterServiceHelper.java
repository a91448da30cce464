package kd.bos.servicehelper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** Stand-in for the platform's message centre: each message is recorded as a msg_message row. */
public class MessageCenterServiceHelper {

    public static long sendMessage(String title, String content, Collection<Long> receivers, String type) {
        DynamicObject msg = new DynamicObject("msg_message");
        msg.set("title", title);
        msg.set("content", content);
        msg.set("receivers", receivers);
        msg.set("type", type);
        ORM.save(msg);
        return msg.getLong("id");
    }
}
