/*
 * Sends one failure notice per organization: for each org id it builds a title from the plan
 * operation number and a content naming the org, then passes both to the message center with that
 * org's notifier set and the given type.
 */
package kd.mmc.mrp.business.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.MessageCenterServiceHelper;

/**
 * 计划建议投放失败通知：每个组织一条消息，发给其计划员
 */
public class MessageServiceHelper {

    public static void sendMessage(String planOperateNum, Set<Long> orgIds, Map<Long, Set<Long>> orgNotifiers,
            Map<Long, DynamicObject> orgs, String type) {
        for (Long orgId : orgIds) {
            // orgs needs an entry for every id in orgIds; when that org's name is null, the
            // content shows the id instead.
            Object orgName = orgs.get(orgId).get("name");
            String title = String.format(ResManager.loadKDString("运算号%s的计划建议投放失败", "MessageServiceHelper_0",
                    "mmc-mrp-business"), planOperateNum);
            String content = String.format(ResManager.loadKDString("组织%s有计划建议投放失败，请查看投放日志。", "MessageServiceHelper_1",
                    "mmc-mrp-business"), orgName == null ? orgId : orgName);
            MessageCenterServiceHelper.sendMessage(title, content, orgNotifiers.get(orgId), type);
        }
    }
}
