/*
 * One step of an MRP run that turns on automatic audit for the plan orders and collaborative plan
 * orders the run produced, and optionally flags plan orders for automatic drop. innerExecute reads
 * the plan-programme parameters from the context and passes them to dealAutoAuditPlanOrders, then
 * to dealAutoAuditCollaborativeBill. The plan-order path submits the flagged orders. When submit
 * throws or reports failures, it builds one error text per failed order id. failInfoUpdate writes
 * those texts to the drop log and sends failure notices to each order's planner, grouped by
 * organisation. Both paths add their success counts to the inherited dataAmount.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.mrp.business.helper.MessageServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

public class MRPMAutoAuditPlanOrderDatas extends AbstractMRPStep {

    private static final Log logger = LogFactory.getLog(MRPMAutoAuditPlanOrderDatas.class);
    /**
     * Created once per step instance from the inherited context; field initialisers run after
     * super(ctx), so the context is already set here. Used only to write and save the step log
     * when submit throws.
     */
    IMRPExecuteLogRecorder log = this.ctx.createLogRecorder();

    public MRPMAutoAuditPlanOrderDatas(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getGenPlanorders();
    }

    @Override
    protected void innerExecute() {
        DynamicObject caculatelog = ctx.getRunLog();
        String number = caculatelog.getString("number");//运算号
        logger.info("获取自动提交审核运算号编码：" + number);
        //参数自动审核计划建议
        Boolean isautoauditplanbill = (Boolean) ctx.getPlanDataByParam("isautoauditplanbill");
        logger.info("获取参数计划方案自动审核计划建议：" + isautoauditplanbill);

        String auditordertype = (String) ctx.getPlanDataByParam("auditordertype");
        logger.info("获取参数计划方案订单类型：" + auditordertype);

        String dropOrderType = (String) ctx.getPlanDataByParam("dropordertype");
        logger.info("获取参数计划方案自动投放订单类型：{}", dropOrderType);

        // Unboxed straight to a primitive, unlike the other flags, which stay as Boolean objects.
        boolean sendDropFailMsg = (boolean) ctx.getPlanDataByParam("senddropfailmsg");
        logger.info("获取参数计划方案投放失败发送通知：{}", sendDropFailMsg);

        // Holds at most the current plan programme id. failInfoUpdate sends notices only for
        // orders whose programme id is in this set, so an empty set turns notices off.
        Set<Long> sendMsgProgramIdSet = new HashSet<>(16);
        if (sendDropFailMsg) {
            Long planProgramId = (Long) ctx.getPlanDataByParam("id");
            sendMsgProgramIdSet.add(planProgramId);
        }

        //自动审核协同计划单
        Boolean isautoacollaborativebill = (Boolean) ctx.getPlanDataByParam("isautoacollaborativebill");
        logger.info("获取参数计划方案自动审核协同计划单：" + isautoacollaborativebill);

        //投放时间范围
        Integer droptimerange = (Integer) ctx.getPlanDataByParam("droptimerange");
        logger.info("获取参数计划方案投放时间范围：" + droptimerange);

        //自动投放
        Boolean isautodropplanbill = (Boolean) ctx.getPlanDataByParam("isautodropplanbill");
        logger.info("获取参数计划方案自动投放：" + isautodropplanbill);
        // Plan orders are handled first and collaborative orders second. Each call returns the
        // number of rows its operation accepted, and the sum builds up in dataAmount.
        dataAmount += dealAutoAuditPlanOrders(isautoauditplanbill, isautodropplanbill, droptimerange, number, auditordertype, dropOrderType, sendMsgProgramIdSet);
        if (!isautoacollaborativebill) {
            return;
        }
        dataAmount += dealAutoAuditCollaborativeBill(isautoacollaborativebill, number, auditordertype);

    }

    /**
     * 处理自动审核协同计划单
     *
     * @param isautoacollaborativebill 是否自动审核协同计划单
     * @param number                   运算号编码
     * @param auditordertype           订单类型
     * @return 保存成功的单据数量
     */
    private int dealAutoAuditCollaborativeBill(Boolean isautoacollaborativebill, String number, String auditordertype) {
        if (!isautoacollaborativebill) {
            return 0;
        }
        // Matched only by the run's operate number, so every collaborative order from this run is
        // loaded whatever its order type.
        DynamicObject[] datas = BusinessDataServiceHelper.load("mrp_collaborativeorder",
                "id,isautoaudit,billno,materiel,auxproperty,demandqty,transferqty,residualtransferqty",
                new QFilter[]{new QFilter("planoperatenum", "=", number)});
        StringBuilder billnos = new StringBuilder();
        billnos.append(ResManager.loadKDString("记录查询处理的协同计划单编码：", "MRPMAutoAuditPlanOrderDatas_0",
                "mmc-mrp-mservice-controlnode", new Object[0])
        );
        for (DynamicObject data : datas) {
            // Here the flag is always true, because the method returns early when it is false. The
            // save below persists the flag, and its success ids give the return value.
            data.set("isautoaudit", isautoacollaborativebill);
            billnos.append(data.get("billno")).append(',');
        }
        logger.info(billnos.toString());
        //调用保存操作
        OperateOption option = OperateOption.create();
        OperationResult operateResult = OperationServiceHelper.executeOperate("save",
                "mrp_collaborativeorder", datas, option);
        return operateResult.getSuccessPkIds().size();
    }

    /**
     * 自动审核计划建议
     *
     * @param isautoauditplanbill  自动审核计划建议
     * @param isautodropplanbill   自动投放计划建议
     * @param droptimerange        参数：时间范围
     * @param number               运算号
     * @param auditordertype       自动审核订单类型
     * @param dropOrderType        自动投放订单类型
     * @param sendMsgProgramIdSet  投放失败时发送通知
     * @return 提交成功的单据数量
     */
    private int dealAutoAuditPlanOrders(Boolean isautoauditplanbill, Boolean isautodropplanbill, Integer droptimerange, String number, String auditordertype
            , String dropOrderType, Set<Long> sendMsgProgramIdSet) {
        if (!isautoauditplanbill) {
            return 0;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("mrp_planorder");
        // The cached query fetches only ids, which then drive a full load of every field. An empty
        // result returns 0 before any submit, log or notice.
        Map<Object, DynamicObject> planorders = BusinessDataServiceHelper.loadFromCache("mrp_planorder", "id",
                new QFilter[]{new QFilter("planoperatenum", "=", number)});
        if (planorders == null || planorders.size() == 0) {
            return 0;
        }
        DynamicObject[] datas = BusinessDataServiceHelper.load(planorders.keySet().toArray(new Object[0]), dataEntityType);

        // Maps each primary key to its loaded order, so the submit error handling can look an
        // order up by the key found in an error entry.
        Map<Object, DynamicObject> planorderMap = Maps.newHashMapWithExpectedSize(planorders.size());
        for (DynamicObject data : datas) {
            planorderMap.put(data.getPkValue(), data);
        }
        StringBuilder billnos = new StringBuilder();
        billnos.append(ResManager.loadKDString("记录查询处理的计划建议编码：", "MRPMAutoAuditPlanOrderDatas_1",
                "mmc-mrp-mservice-controlnode", new Object[0]));
        List<DynamicObject> updates = new ArrayList<>(datas.length);
        for (DynamicObject data : datas) {
            String ordertype = data.getString("ordertype");
            // A plain substring test on the parameter string. For example, if the parameter is
            // "A,B", an order of type "B" is kept and type "C" is skipped. Skipped orders are
            // neither flagged nor submitted.
            if (!auditordertype.contains(ordertype)) {
                continue;
            }
            data.set("isautoaudit", isautoauditplanbill);
            billnos.append(data.get("billno")).append(',');
            // Runs before the submit, so an isautodrop flag set here goes through in the same
            // submit operation.
            dealAutoDropPlanOrders(isautodropplanbill, droptimerange, data, dropOrderType);
            updates.add(data);
        }
        logger.info(billnos.toString());
        //调用自动提交的提交操作
        OperateOption option = OperateOption.create();
        // When submit throws, every candidate order gets the same message with a "%s" slot.
        // failInfoUpdate later fills that slot with each bill number. The step log is then saved
        // as failed and the method reports 0 successes.
        OperationResult operateResult = null;
        try {
            operateResult = OperationServiceHelper.executeOperate("submit",
                    "mrp_planorder", updates.toArray(new DynamicObject[0]), option);
        } catch (Exception ex) {
            logger.error("计划建议自动提交报错:", ex);
            StringBuilder error = new StringBuilder();
            error.append(ResManager.loadKDString("计划建议自动提交报错：计划建议编码【%s】提交系统繁忙，异常信息为", "MRPMAutoAuditPlanOrderDatas_5",
                    "mmc-mrp-mservice-controlnode", new Object[0]));
            error.append(ex.getMessage());
            error.append(ResManager.loadKDString("，请稍后再试", "MRPMAutoAuditPlanOrderDatas_6",
                    "mmc-mrp-mservice-controlnode", new Object[0]));
            Map<Long, String> errorMessageMaps = this.getErrorMap(updates, error.toString());
            this.failInfoUpdate(updates, errorMessageMaps,sendMsgProgramIdSet);

            log.updateStepLog("entrydetailmsg", String.format(
                    ResManager.loadKDString("计划建议自动提交报错:%s", "MRPMAutoAuditPlanOrderDatas_2",
                            "mmc-mrp-mservice-controlnode", new Object[0]), ex.getMessage()));
            log.saveStepLog(false);
            return 0;
        }
        List<Object> successPkIds = operateResult.getSuccessPkIds();
        // A partly failed submit still returns the count of accepted rows at the end. Only the
        // failed orders get error texts.
        if(!operateResult.isSuccess()) {
            Map<Long, String> errorMessageMaps = Maps.newHashMapWithExpectedSize(operateResult.getAllErrorOrValidateInfo().size());
            StringBuilder error = new StringBuilder();
            error.append(ResManager.loadKDString("计划建议自动提交报错：", "MRPMAutoAuditPlanOrderDatas_9",
                    "mpscmm-msplan-business", new Object[0]));
            // The "%s" added here is the slot that failInfoUpdate fills with the bill number of
            // each failed order.
            error.append(ResManager.loadKDString("计划建议编码:%s", "MRPMAutoAuditPlanOrderDatas_10",
                    "mpscmm-msplan-business", new Object[0]));
            if(StringUtils.isNotBlank(operateResult.getMessage())){
                error.append(operateResult.getMessage());
            }

            List<IOperateInfo> allErrors = operateResult.getAllErrorOrValidateInfo();
            // If there are no per-row errors, every candidate order gets the general message. That
            // includes orders that did submit, since this branch does not check successPkIds.
            if(allErrors == null || allErrors.size() == 0){
                Map<Long, String> errorMaps = this.getErrorMap(updates, error.toString());
                this.failInfoUpdate(updates, errorMaps,sendMsgProgramIdSet);
            }else{
                for (IOperateInfo info : allErrors) {
                    Object pkValue = info.getPkValue();
                    // Errors with no key, or on rows that submitted anyway, are ignored. Several
                    // errors on one order build up. For example, two errors on order 100 give
                    // prefix + msg1 + "\n\r" + msg2 + "\n\r", with the prefix written only once.
                    if (pkValue != null && !successPkIds.contains(pkValue)){

                        Long planorderId = Long.valueOf(pkValue.toString());
                        DynamicObject targetOrder = planorderMap.get(pkValue);
                        StringBuilder infoerror = new StringBuilder();
                        String errorMessage = errorMessageMaps.get(planorderId);
                        if (StringUtils.isNotBlank(errorMessage)) {
                            errorMessageMaps.put(planorderId,
                                    infoerror.append(errorMessage).append(info.getMessage()).append("\n\r").toString());
                        } else {
                            errorMessageMaps.put(planorderId,
                                    infoerror.append(error).append(info.getMessage()).append("\n\r").toString());
                        }

                    }
                }
                this.failInfoUpdate(updates, errorMessageMaps,sendMsgProgramIdSet);
            }
        }

        return operateResult.getSuccessPkIds().size();
    }

    /**
     * 错误消息map
     *
     * @param updates 计划单列表
     * @param error   错误消息
     * @return 计划单id到错误消息的映射
     */
    private Map<Long, String> getErrorMap(List<DynamicObject> updates, String error) {
        if (updates == null || updates.isEmpty()) {
            return new HashMap<>(16);
        }
        Map<Long, String> errorMap = new HashMap<>(updates.size());
        for (DynamicObject update : updates) {
            Long planorderId = update.getLong("id");
            errorMap.put(planorderId, error);
        }
        return errorMap;
    }

    /**
     * 修改订单投放失败信息
     *
     * @param updates 计划单列表
     * @param errorMap 错误消息列表
     * @param sendMsgProgram 发送通知计划方案
     */
	private void failInfoUpdate(List<DynamicObject> updates, Map<Long, String> errorMap, Set<Long> sendMsgProgram) {
        //合并发送通知的数据
        Map<Long, DynamicObject> orgs = new HashMap<>(updates.size());
        Set<Long> orgIds = new HashSet<>(updates.size());
        Map<Long, Map<String, Object>> dropLogMap = new HashMap<>(updates.size());
        String planoperatenum = null;
        Map<Long, Set<Long>> orgNotifiers = new HashMap<>(16);
        for (DynamicObject update : updates) {
            Long planorderId = update.getLong("id");
            String errorStr = errorMap.get(planorderId);
            if (errorStr == null) {
                continue;
            }
            // split takes a regex, but "%s" has no special characters in it. Exactly two parts
            // means one placeholder with text after it, which is then filled with the bill number
            // (joined, not formatted, so a percent sign in the message stays as it is). For example,
            // "…编码【%s】提交…" becomes "…编码【PO-1】提交…". A trailing %s leaves one part and is not filled.
            String[] info = errorStr.split("%s");
            if (info.length == 2) {
                errorStr = info[0] + update.getString("billno") + info[1];
            }

            // Capped at 450 characters. A longer text keeps only its first 450.
            if (errorStr.length() > 450) {
                errorStr = errorStr.substring(0, 450);
            }
            Map<String, Object> dropLog = dropLogMap.computeIfAbsent(planorderId, k -> new HashMap<>());
            dropLog.put("billno", update.getString("billno"));
            dropLog.put("planorderid", planorderId);
            dropLog.put("PROP_SOUREORDER", update.getDataEntityType().getName());
            dropLog.put("schedule", errorStr);
            // Each entry built here is marked with failure type "B" before PlanOrderHelper fills
            // in the rest from the order.
            dropLog.put("failtype", "B");
            PlanOrderHelper.updateDropLogInfo(dropLog, update);

            //发送失败信息
            planoperatenum = update.getString("planoperatenum");
            DynamicObject proorpurorg = update.getDynamicObject("proorpurorg");
            DynamicObject planPerson = update.getDynamicObject("planpersonid");
            DynamicObject planProgram = update.getDynamicObject("planprogram");

            // An order that is missing any of these fields still gets its drop-log entry, but no
            // notice.
            if (planoperatenum == null || proorpurorg == null || planPerson == null || planProgram == null) {
                continue;
            }
            long planProgramId = planProgram.getLong("id");
            //计划方案中未配置失败通知，则不发送通知
            if (!sendMsgProgram.contains(planProgramId)) {
                continue;
            }
            long proOrPurOrgId = proorpurorg.getLong("id");
            orgIds.add(proOrPurOrgId);
            orgs.put(proOrPurOrgId, proorpurorg);
            // One planner set per organisation, so several failed orders for the same planner and
            // organisation produce one recipient entry.
            Set<Long> notifiers = orgNotifiers.computeIfAbsent(proOrPurOrgId, v -> new HashSet<>(16));
            notifiers.add(planPerson.getLong("id"));

        }
        // Called even when no entries or recipients were collected.
        PlanOrderHelper.recordDropPlanorderLog(dropLogMap, " ", "A");
        MessageServiceHelper.sendMessage(planoperatenum, orgIds, orgNotifiers, orgs, "A");

    }


    /**
     * 根据参数判断计划建议是否应自动投放至订单
     *
     * @param isAutoDropPlanBill 是否自动投放
     * @param droptimerange      投放时间范围（天）
     * @param data               计划建议
     * @param dropOrderType      自动投放订单类型
     */
    private void dealAutoDropPlanOrders(Boolean isAutoDropPlanBill, Integer droptimerange, DynamicObject data, String dropOrderType) {
        if (!isAutoDropPlanBill) {
            return;
        }
        // A range that counts as blank falls back to zero days, so the cutoff becomes the current
        // moment.
        if (StringUtils.isBlank(droptimerange)) {
            droptimerange = 0;
        }
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // Calendar.DATE adds whole days and keeps the time of day. A negative range moves the
        // cutoff into the past.
        cal.add(Calendar.DATE, droptimerange);
        Date newNow = cal.getTime();
        String ordertype = data.getString("ordertype");
        if (!dropOrderType.contains(ordertype)) {
            return;
        }
        Date orderdate = data.getDate("orderdate");
        // An order with no order date is never flagged for drop.
        if (orderdate == null) {
            return;
        }
        if (orderdate.compareTo(newNow) > 0) {
            return;
        }
        data.set("isautodrop", isAutoDropPlanBill);
    }


}
