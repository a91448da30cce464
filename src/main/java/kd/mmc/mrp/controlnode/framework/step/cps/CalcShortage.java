/*
 * Computes material shortages for CPS planning by exploding each selected requirement into child
 * requirements and allocating available supply to each child, level by level. innerExecute either
 * adds a previously stored count (when isLet is false) or saves a header object, runs calcShortage
 * and writes the detail rows under the header's id. calcShortage orders the requirement rows and
 * calls calcRequireShortage for each selected row, which finds child rows through findSubEntrys
 * and hands them to the recursive createSubEntryShortage. Supply quantities are decremented in the
 * shared supply table, so the processing order decides which requirement gets supply first. Detail
 * rows are written in batches, and a "shortageCount" custom parameter accumulates the number of
 * rows flushed mid-run.
 */
package kd.mmc.mrp.controlnode.framework.step.cps;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSRequireStatNode;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 计算毛需求缺料(bom)
 * 
 */
public class CalcShortage extends AbstractMRPStep {

	/**
	 * Negates demand quantities for the top-level and still-short detail rows.
	 */
	private static BigDecimal NEGATIVE_ONE = new BigDecimal(-1);

	/**
	 * Assigned from the context in innerExecute; the calculation methods read the tables from the
	 * context themselves.
	 */
	protected RequirementDataTable requireTbl;
	protected SupplymentDataTable supplyTbl;
	protected DataBalanceTable balanceTbl;

	protected Map<String, List<RequireRowData>> cache = new WeakHashMap<String, List<RequireRowData>>();

	/**
	 * These three are passed into the static calculation methods, so their contents persist across
	 * every requirement row handled by this step instance.
	 */
	private StringBuilder keyBuffer = new StringBuilder();

	private Map<String, Integer> bomCache = new HashMap<String, Integer>();

	/**
	 * Keyed by BOM id string and filled through DataMatchUtils.findBOMChildren.
	 */
	private Map<String, List<Integer>> bomChildrenCache = new HashMap<String, List<Integer>>();

	private static Log logger = LogFactory.getLog(CalcShortage.class);

	public CalcShortage(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	public String getStepDesc(Locale locale) {
		return ResManager.loadKDString("", "CalcShortage_0", "mmc-mrp-controlnode");
	}

	@Override
	protected void innerExecute() {
		// TX.notSupported suspends any surrounding transaction while the step runs, so the header
		// save and the batch writes are not part of a caller's transaction.
		try (TXHandle txHandle = TX.notSupported("CalcShortage.execute");) {
			requireTbl = ctx.requireDatas();
			supplyTbl = ctx.supplyDatas();
			balanceTbl = ctx.calcBalanceDetails();

			// The context must be a KDCloudCPSEnv, or this cast throws ClassCastException.
			boolean isLet = ((KDCloudCPSEnv) ctx).isLet();
			if (!isLet) {
				// 控制节点处理不落库
				dataAmount += Integer.parseInt(ctx.getCustomParams("shortageCount"));
				return;
			}
			// 获取当前规划ID
			PlanModel planModel = ctx.getService(PlanModel.class);
			// The header is saved before any detail is computed because mid-run batch writes in
			// createSubEntryShortage need its id.
			DynamicObject shortageObj = BusinessDataServiceHelper.newDynamicObject("");
			shortageObj.set("caculatelog", ctx.getRunLogNumber());
			shortageObj.set("mrpplan", planModel.getPlanId());
			shortageObj.set("createtime", System.currentTimeMillis());
			shortageObj.set("runtype", ctx.getRunLog().getString("runtype"));
			SaveServiceHelper.save(new DynamicObject[] { shortageObj });
			// Initial capacity equals the requirement row count; the list grows as needed, since
			// one requirement can produce several detail rows.
			List<Map<String, Object>> details = new ArrayList<Map<String, Object>>(requireTbl.size());
			calcShortage(ctx, details, keyBuffer, bomCache, bomChildrenCache, requireTbl, stepIdx, shortageObj);
			// Writes the rows that never crossed the batch threshold during the run.
			if (!details.isEmpty()) {
				dataAmount += CalcNetDemand.batchExecuteSql(details, shortageObj.getLong(""),
						"mrp_cps_shortage.entryentity", false);
			}
			// Adds the count of rows flushed during the run, which createSubEntryShortage kept in
			// the custom parameter.
			dataAmount += Integer.parseInt(ctx.getCustomParams("shortageCount"));
		}

	}

	private void calcShortage(IMRPEnvProvider ctx, List<Map<String, Object>> details, StringBuilder keyBuffer,
			Map<String, Integer> bomCache, Map<String, List<Integer>> bomChildrenCache, RequirementDataTable requireTbl,
			int stepIdx, final DynamicObject shortageObj) {
		long start = System.currentTimeMillis();
		PriorityLevelApplyType plat = ctx.getPriorityLevelApplyType();
		Iterator<Comparable<?>> iter;
		ColumnDatas plCol;
		// Dynamic priority visits rows from the highest priority level down; otherwise rows are
		// visited by date, earliest first. Because supply is consumed greedily, rows visited
		// earlier get supply first.
		if (PriorityLevelApplyType.DYNAMIC == plat) {
			plCol = requireTbl.getCol(DefaultField.RequireField.__PRIORITY_LEVEL__.name());
			iter = plCol.descendingIterator();
		} else {
			plCol = requireTbl.getCol(DefaultField.RequireField.DATE.getName());
			iter = plCol.ascendingIterator();
		}
		IMRPExecuteLogRecorder lr = ctx.createLogRecorder();
		lr.createSubStepLog(0,
				ResManager.loadKDString("", "CalcShortage_1", "mmc-mrp-controlnode"), stepIdx);
		lr.saveStepLog(false);
		String customParams = ctx.getCustomParams("");
		// The custom parameter holds a JSON array of requirement row indices; only these rows are
		// calculated.
		List<Integer> requireIndexs = JSON.parseArray(customParams, Integer.class);
		int count = 0;
		while (iter.hasNext()) {
			Comparable<?> val = iter.next();
			List<Integer> rows = plCol.get(val);
			// Narrows the rows sharing this column value to the selected indices; the list
			// returned by the column is modified in place.
			rows.retainAll(requireIndexs);
			for (Integer reqRowIdx : rows) {
				ctx.testEnvStatus();
				calcRequireShortage(ctx, details, keyBuffer, bomCache, bomChildrenCache, reqRowIdx, shortageObj);
				count++;
				// Progress message. For example, with 10 selected rows, after the third row it
				// reports 3 calculated and 7 remaining.
				lr.updateSubStepLog(0, "entrydetailmsg", String.format(ResManager.loadKDString(
						"已计算需求数据：%1$s行，剩余需求数据:%2$s行。", "CalcShortage_3", "mmc-mrp-controlnode"),
						count, requireIndexs.size() - count));
				lr.saveStepLog(false);
			}
		}
		// Elapsed minutes: milliseconds divided by 1000 and then by 60, so 90000 ms gives 1.5.
		double time = (System.currentTimeMillis() - start) / 1000D / 60D;
		lr.updateSubStepLog(0, "entryoperatmin", time);
	}

	/**
	 * Static synchronized, so every caller locks on the CalcShortage class. Calls run one at a
	 * time because they mutate the shared supply table and the maps passed in.
	 */
	public static synchronized void calcRequireShortage(IMRPEnvProvider ctx, List<Map<String, Object>> details,
			StringBuilder keyBuffer, Map<String, Integer> bomCache, Map<String, List<Integer>> bomChildrenCache,
			Integer reqRowIdx, final DynamicObject shortageObj) {
		try (TraceSpan ts = Tracer.create("CalcShortage.calcRequireShortage", "calcRequireShortage");) {
			calcRequireShortageImpl(ctx, details, keyBuffer, bomCache, bomChildrenCache, reqRowIdx, shortageObj);
		}
	}


	// 计算毛需求缺料
	private static void calcRequireShortageImpl(IMRPEnvProvider ctx, List<Map<String, Object>> details,
			StringBuilder keyBuffer, Map<String, Integer> bomCache, Map<String, List<Integer>> bomChildrenCache,
			Integer reqRowIdx, DynamicObject shortageObj) {
		RequirementDataTable requireTbl = ctx.requireDatas();
		RequireRowData reqData = requireTbl.fetchRow(reqRowIdx);
		// Holds keys of on-work supplies already expanded under this top-level requirement, so the
		// recursion does not expand the same supply twice.
		Set<String> onWorkSupplys = new HashSet<String>();
		RequireRowData topReqData = reqData;

		BigDecimal netDemand = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.QTY.getName()),
				BigDecimal.ZERO);
		// Zero or negative demand produces no detail row at all.
		if (netDemand.compareTo(BigDecimal.ZERO) <= 0) {
			// 需求量不大于零时不计算
			return;
		}
		// Stores the demand before any yield adjustment; the yield branch below overwrites it.
		reqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);

		// 原始需求量
		BigDecimal srcDemandQty = netDemand;

		// 查找子件需求
		List<RequireRowData> bomEntrys = findSubEntrys(ctx, keyBuffer, bomCache, bomChildrenCache, reqData, netDemand,
				topReqData, onWorkSupplys);

		// ====================== 没有子件，不需要计算 ========================
		if (bomEntrys.isEmpty()) {
			// With no child rows, the requirement is tagged with exception code 30 and recorded as
			// a single row with its demand negated. findSubEntrys returns early for rows already
			// carrying code 30.
			CPSRequireStatNode.tagException(reqData,
					ResManager.loadKDString("", "CPSRequireStatNode_1", ""),
					"30");

			HashMap<String, Object> row = new HashMap<String, Object>();
			MRPDataBalanceResolver.putRequire(ctx, row, reqData, false, 0);
			row.put("origindemanddate", reqData.getValue("ENTRYENTITY.CPSDATE"));
			row.put("", netDemand.multiply(NEGATIVE_ONE));
			row.put("originsupplyqty", srcDemandQty.multiply(NEGATIVE_ONE));
			details.add(row);
			return;
		}
		// ---------------------------- 计算损耗产量 ----------------------------
		if (ctx.isYield()) {
			Object myield = reqData.getValue(DefaultField.RequireField.YIELD.getName());
			BigDecimal yield = MRPUtil.toBigDecimal(myield);
			netDemand = MRPUtil.calcYield(yield, reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()),
					netDemand, ctx, false);
			reqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);
		}
		HashMap<String, Object> row = new HashMap<String, Object>();
		MRPDataBalanceResolver.putRequire(ctx, row, reqData, false, 0);
		// If a demand of 100 becomes N after yield, this row holds -N here and -100 as
		// originsupplyqty.
		row.put("", netDemand.multiply(NEGATIVE_ONE));
		row.put("origindemanddate", reqData.getValue("ENTRYENTITY.CPSDATE"));
		row.put("originsupplyqty", srcDemandQty.multiply(NEGATIVE_ONE));
		details.add(row);

		// Level 0 is passed in and incremented at the start of the callee, so the first child
		// level is recorded as 1.
		createSubEntryShortage(ctx, details, keyBuffer, bomCache, bomChildrenCache, netDemand, bomEntrys, 0, topReqData,
				onWorkSupplys, shortageObj);

	}

	/**
	 * Allocates supply to each child and records the detail rows. Recurses into on-work supplies
	 * and into children that are still short. Returns the parent quantity that the children's
	 * remaining shortages still allow, which the caller subtracts from its own shortage.
	 */
	private static BigDecimal createSubEntryShortage(IMRPEnvProvider ctx, List<Map<String, Object>> details,
			StringBuilder keyBuffer, Map<String, Integer> bomCache, Map<String, List<Integer>> bomChildrenCache,
			BigDecimal parentNetDemand, List<RequireRowData> bomEntrys, int llc, RequireRowData topReqData,
			Set<String> onWorkSupplys, final DynamicObject shortageObj) {
		SupplymentDataTable supplyTbl = ctx.supplyDatas();

		llc++;
		// Starts at the full parent demand and is lowered by each child in turn, so the result is
		// the minimum over all children.
		BigDecimal shortage = parentNetDemand;
		if (bomEntrys.isEmpty()) {
			// An empty child list returns zero, so a caller subtracting the result keeps its whole
			// shortage.
			return BigDecimal.ZERO;
		}
		String cpsType = ((KDCloudCPSEnv) ctx).getCPSType();
		// 遍历子件
		for (RequireRowData subReqData : bomEntrys) {
			BigDecimal unitQty = subReqData.getBigDecimal(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName());

			BigDecimal fixScrap = BigDecimal.ZERO;
			if (ctx.isScrapRation()) {
				fixScrap = MRPUtil.convert(
						subReqData.getBigDecimal(DefaultField.RequireField.__CHILDFIXSCRAP__.getName()), BigDecimal.ZERO);
			}
			String qtyType = subReqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName()) == null ? ""
					: (String) subReqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName());
			BigDecimal netDemand = BigDecimal.ZERO;
			// 按定量计算
			if ("".equals(qtyType)) {
				netDemand = unitQty.add(fixScrap);
			} else {
				netDemand = unitQty.multiply(parentNetDemand).add(fixScrap);
			}
			// Records the gross child demand before the unused receipt quantity is deducted below.
			subReqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);
			// 减去冲减量
			netDemand = netDemand.subtract(MRPUtil.convert(
					subReqData.getBigDecimal(DefaultField.RequireField.__UNUSED_REC_QTY__.getName()), BigDecimal.ZERO));

			// ====================== 查询供给 ========================
			if (MRPUtil.convert(subReqData.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "")
					.contains("87")) {
				// 异常号含 87 的需求只记录毛需求
				HashMap<String, Object> row = new HashMap<String, Object>();
				MRPDataBalanceResolver.putRequire(ctx, row, subReqData, false, llc);
				row.put("origindemanddate", subReqData.getValue("ENTRYENTITY.CPSDATE"));
				row.put("srcdemandqty", netDemand);
				details.add(row);
				continue;
			}
			List<Integer> supplys = DataMatchUtils.findSupplysUtil(false, subReqData, ctx);
			MRPUtil.isUseEnableOrder(ctx, supplyTbl, supplys, subReqData);
			// 根据优先级规则（供应组织 + 物料 计算）排序
			Object strategyId = subReqData.getValue(DefaultField.RequireField.PLAN_STRATEGY.getName());
			if (strategyId == null) {
				strategyId = subReqData.getValue(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName());
			}
			supplys = ctx.supplyDatas().sortByPriority(
					subReqData.getString(DefaultField.RequireField.SUPPLYORGUNIT.getName()), supplys,
					String.valueOf(strategyId));
			// 根据预留排序
			supplys = ctx.supplyDatas().sortSupplyByReserve(ctx, supplys, subReqData);
			if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(String.format(
						"mmc-cps-mrprunner-createSubEntryShortage,ctxid:%s,subReqData:%s,netDemand:%s",
						ctx.getMRPContextId(), subReqData, netDemand));
			}
			// 循环供给
			for (Integer supplyIdx : supplys) {
				RowData supply = supplyTbl.fetchRow(supplyIdx);
				BigDecimal supplyQty = MRPUtil.convert(
						supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), supplyIdx), BigDecimal.ZERO);
				// Also skips supplies that earlier requirements already used up, since allocation
				// sets their QTY in the shared table.
				if (supplyQty.compareTo(BigDecimal.ZERO) <= 0) {
					// 没有供给
					continue;
				}
				// 跳过生产工单供给
				if ("pom_mftorder".equals(supply.get(DefaultField.SupplyField.BILL_ENTITY.getName()))) {
					continue;
				}

				HashMap<String, Object> row = new HashMap<String, Object>();
				MRPDataBalanceResolver.putRequire(ctx, row, subReqData, false, llc);
				MRPDataBalanceResolver.putSupply(ctx, row, supply, llc);
				row.put("origindemanddate", subReqData.getValue("ENTRYENTITY.CPSDATE"));
				row.put("ishandle",
						MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE));

				// 需求量不小于供给量
				if (netDemand.compareTo(supplyQty) >= 0) {
					netDemand = netDemand.subtract(supplyQty);
					// 更新供给量
					row.put("supplyqty", supplyQty);
					row.put("srcdemandqty", supplyQty);
					row.put("originsupplyqty", supplyQty);
					supplyTbl.updateValue(DefaultField.SupplyField.QTY.getName(), supplyIdx, BigDecimal.ZERO);
				}
				// 需求量比供给量小
				else {
					// Demand fully covered. For example, demand 10 against supply 25 records 10,
					// leaves 15 in the supply and sets the demand to 0.
					row.put("supplyqty", netDemand);
					// 更新供给量
					row.put("srcdemandqty", netDemand);
					row.put("originsupplyqty", netDemand);
					supplyTbl.updateValue(DefaultField.SupplyField.QTY.getName(), supplyIdx,
							supplyQty.subtract(netDemand));
					netDemand = BigDecimal.ZERO;
				}
				details.add(row);

				// 计划在制，追踪子行
				{
					Boolean isOnWork = supply.getBoolean(DefaultField.SupplyField.ISONWORK.getName());
					if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
						logger.warn(String.format("mmc-cps-mrprunner-ctxid:%s,isOnWork:%s,supply:%s",
								ctx.getMRPContextId(), isOnWork, supply));
					}
					// A missing on-work flag counts as not on-work.
					if (isOnWork == null) {
						isOnWork = false;
					}
					if (isOnWork) {
						// 在制父单
						String supplyId = MRPUtil.convert(
								supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), "");
						String requireId = MRPUtil.convert(
								subReqData.getValue(DefaultField.RequireField.BILLENTRYID.getName()), "");
						// A bare supply id is added by findSubEntrys for an on-work requirement,
						// and the combined key is added below. Either one stops a repeat
						// expansion.
						if (onWorkSupplys.contains(supplyId) || onWorkSupplys.contains(supplyId + "" + requireId)) {
							continue;
						}
						onWorkSupplys.add(supplyId + "" + requireId);
						List<RequireRowData> subBomEntrys = new ArrayList<RequireRowData>(5);
						// Child rows of the on-work supply are collected only for certain CPS
						// types. Otherwise the recursive call receives an empty list and returns
						// zero immediately.
						if (!("".equals(cpsType))) {
							fillOnWorkSubEntrys(ctx, supply.getLong(DefaultField.SupplyField.BILLENTRYID.getName()),
									ctx.requireDatas(), subBomEntrys, supplyQty, topReqData, onWorkSupplys);
						}
						// Recurses with the full supply quantity rather than the allocated part;
						// the returned quantity is not used here.
						createSubEntryShortage(ctx, details, keyBuffer, bomCache, bomChildrenCache, supplyQty,
								subBomEntrys, llc, topReqData, onWorkSupplys, shortageObj);
					}
				}
				if(netDemand.compareTo(BigDecimal.ZERO) ==0 ){ 
					//当前需求行供给分配完毕，退出循环
					break;
				}
			}
			// Stores the shortage left after allocation.
			subReqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);
			if (netDemand.compareTo(BigDecimal.ZERO) > 0) // 仍然缺料
			{
				// Still short: records a row with an adjustment suggestion. Depending on the CPS
				// type, the child is either tagged with exception code 30 or exploded into its own
				// children.
				HashMap<String, Object> row = new HashMap<String, Object>();
				MRPDataBalanceResolver.putRequire(ctx, row, subReqData, false, llc);
				row.put("adjustsuggest", ResManager.loadKDString("",
						"CalcShortage_2", "mmc-mrp-controlnode"));
				row.put("originsupplyqty", netDemand);
				row.put("origindemanddate", subReqData.getValue("ENTRYENTITY.CPSDATE"));
				List<RequireRowData> subEntrys = new ArrayList<>();
				if ("".equals(cpsType)) {
					CPSRequireStatNode.tagException(subReqData,
							ResManager.loadKDString("", "CPSRequireStatNode_3", ""),
							"30");
				} else {
					subEntrys = findSubEntrys(ctx, keyBuffer, bomCache, bomChildrenCache, subReqData, netDemand,
							topReqData, onWorkSupplys);
				}
				// Yield is applied only when grandchildren were found, and it changes the demand
				// that is passed down.
				if (!(subEntrys.isEmpty()) && ctx.isYield()) {
					// ---------------------------- 计算损耗产量 ----------------------------
					Object myield = subReqData.getValue(DefaultField.RequireField.YIELD.getName());
					BigDecimal yield = MRPUtil.toBigDecimal(myield);
					netDemand = MRPUtil.calcYield(yield,
							subReqData.getValue(DefaultField.RequireField.BASEUNIT.getName()), netDemand, ctx, false);
					subReqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);
					// --------------------------------------------------------------------

					row.put("srcdemandqty", netDemand);
				}
				// Subtracts what the grandchildren still allow. For example, a shortage of 10
				// where they allow 6 leaves 4, which is recorded as -4.
				netDemand = netDemand.subtract(createSubEntryShortage(ctx, details, keyBuffer, bomCache,
						bomChildrenCache, netDemand, subEntrys, llc, topReqData, onWorkSupplys, shortageObj));
				row.put("", netDemand.multiply(NEGATIVE_ONE));
				details.add(row);
			}

			// 计算最大可生产数量
			if ("".equals(qtyType)) {
				if (netDemand.compareTo(BigDecimal.ZERO) > 0) {
					shortage = BigDecimal.ZERO;
				} else {
					shortage = shortage.compareTo(parentNetDemand) >= 0 ? parentNetDemand : shortage;
				}
			} else {
				// 按需求量 * 单位用量 +固定损耗 等于当前的缺料量
				BigDecimal min = parentNetDemand
						.subtract(netDemand.subtract(fixScrap).divide(unitQty, 10, RoundingMode.HALF_UP));
				if (shortage != null) {
					// 如果最大可生产数量超过此次计算，取小的生产数量
					shortage = shortage.compareTo(min) >= 0 ? min : shortage;
				} else {
					shortage = min;
				}
			}
			// Flushes rows once the list exceeds the batch size and adds its size to the
			// "shortageCount" parameter, starting the count when the parameter is absent.
			if (shortageObj != null && details.size() > CalcNetDemand.getDetailSaveBatch(ctx)) {
				if (ctx.getCustomParams("shortageCount") == null) {
					ctx.putCustomParams("shortageCount", String.valueOf(details.size()));
				} else {
					ctx.putCustomParams("shortageCount", String.valueOf(
							Integer.parseInt(ctx.getCustomParams("shortageCount")) + details.size()));
				}
				CalcNetDemand.batchExecuteSql(details, shortageObj.getLong(""), "mrp_cps_shortage.entryentity", false);
			}
		}
		return shortage == null ? BigDecimal.ZERO : shortage;
	}

	/**
	 * Returns the child requirement rows of a requirement. Children of an on-work order are used
	 * first, and the BOM is consulted only when there are none. A BOM that is missing or has no
	 * children tags the requirement with exception code 30 and returns an empty list.
	 */
	private static List<RequireRowData> findSubEntrys(IMRPEnvProvider ctx, StringBuilder keyBuffer,
			Map<String, Integer> bomCache, Map<String, List<Integer>> bomChildrenCache, RequireRowData reqData,
			BigDecimal netDemand, RequireRowData topReqData, Set<String> onWorkSupplys) {
		List<RequireRowData> bomEntrys = new ArrayList<RequireRowData>(5);
		// 查找子件需求
		Boolean isOnWork = reqData.getBoolean(DefaultField.RequireField.__ISONWORK__.getName());
		if (isOnWork == null) {
			isOnWork = false;
		}

		if (isOnWork) {
			// 计划在制，追踪子行
			Long billEntryId = reqData.getLong(DefaultField.RequireField.BILLENTRYID.getName());
			// Marks this order as expanded so createSubEntryShortage does not expand it again as a
			// supply.
			onWorkSupplys.add(String.valueOf(billEntryId));
			BigDecimal qty = MRPUtil.convert(reqData.getValue(DefaultField.RequireField.QTY.getName()),
					BigDecimal.ZERO);
			// Uses the row's recorded QTY, not the passed demand, as the base quantity for
			// deriving unit usage.
			fillOnWorkSubEntrys(ctx, billEntryId, ctx.requireDatas(), bomEntrys, qty, topReqData, onWorkSupplys);
		}

		// 没有在制子件时才查BOM
		if (bomEntrys.isEmpty()) {
			// ====================== 查询主BOM ========================
			String exceptionNum = reqData.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName());
			// A row already tagged with code 30 is not looked up again.
			if (exceptionNum != null && exceptionNum.contains("30")) {
				return bomEntrys;
			}
			if (reqData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()) == null) {// 供应组织为空则跳过
				return bomEntrys;
			}
			MRPMDependentReqNewStep dateUtil = new MRPMDependentReqNewStep(ctx);
			// A return value of -1 means no BOM matched the requirement.
			int bomIdx = dateUtil.findBOM(reqData, netDemand);
			if (bomIdx == -1) {
				CPSRequireStatNode.tagException(reqData,
						ResManager.loadKDString("", "CPSRequireStatNode_1", ""),
						"30");
				return bomEntrys;
			}
			BOMStructDataTable bomTbl = ctx.bomDatas();
			String bomFID = String.valueOf((Object) bomTbl.getValue(DefaultField.BOMField.BOMID.getName(), bomIdx));

			// ====================== 查询子件BOM ========================
			List<Integer> bomIdxs = DataMatchUtils.findBOMChildren(ctx, bomChildrenCache, bomFID);
			if (bomIdxs.isEmpty()) {
				CPSRequireStatNode.tagException(reqData,
						ResManager.loadKDString("", "CPSRequireStatNode_2", ""),
						"30");
				return bomEntrys;
			}

			Map<String, ReplaceStruct> repStructs = new HashMap<String, ReplaceStruct>(16);
			// Date calculation on the requirement runs before the child structures are built.
			dateUtil.calcDate(reqData, netDemand);
			HashMap<Integer, Integer> parentBalancePeriod = new HashMap<Integer, Integer>(16);
			HashMap<Integer, BigDecimal> parentQuota = new HashMap<Integer, BigDecimal>(16);
			HashMap<Integer, BigDecimal> rQtyMap = new HashMap<Integer, BigDecimal>(16);
			// These maps are shared across every child of this BOM, so the results of one child's
			// processing are visible to the next.
			for (int j = 0; j < bomIdxs.size(); j++) {
				CPSRequireStatNode.createChildrenStruct(dateUtil, bomEntrys, ctx, reqData, rQtyMap, parentQuota,
						parentBalancePeriod, repStructs, bomIdxs, bomIdxs.get(j), bomFID, j, false);
			}
		}
		return bomEntrys;
	}

	/**
	 * Collects the requirement rows whose supply bill id equals billEntryId. Each row gets a unit
	 * usage relative to targetQty and is rebound to the top-level requirement's bill fields, then
	 * added to bomEntrys. Rows with zero unit usage are skipped.
	 */
	private static void fillOnWorkSubEntrys(IMRPEnvProvider ctx, Long billEntryId, RequirementDataTable requireTbl,
			List<RequireRowData> bomEntrys, BigDecimal targetQty, RequireRowData topReqData,
			Set<String> onWorkSupplys) {
		List<Integer> subRows = requireTbl.getCol(DefaultField.RequireField.SUPPLYBILLID.getName()).get(billEntryId);
		BigDecimal unitUseQty;
		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(
					String.format("mmc-cps-mrprunner, CalcShortage,billid:%s,subRows:%s", billEntryId, subRows));
		}
		for (Integer depRowIdx : subRows) {
			RequireRowData tmpBomEntry = requireTbl.fetchRow(depRowIdx);
			BigDecimal dependentUnitQty = tmpBomEntry.getBigDecimal(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName());
			if (dependentUnitQty == null) {
				// Without a stored unit quantity, it is derived as (QTY + max(RECQTY, 0)) /
				// targetQty. For example, (40 + 10) / 25 = 2.
				BigDecimal qty = MRPUtil.convert(
						tmpBomEntry.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
				BigDecimal recQty = MRPUtil.convert(
						tmpBomEntry.getValue(DefaultField.RequireField.RECQTY.getName()), BigDecimal.ZERO);
				recQty = recQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : recQty;
				unitUseQty = MRPUtil.divide(qty.add(recQty), targetQty);
			} else {
				unitUseQty = dependentUnitQty;
			}
			if (BigDecimal.ZERO.compareTo(unitUseQty) == 0) { // 单位用量为零，不生成需求
				continue;
			}

			// These updates change the shared requirement rows, so later readers see the unit
			// usage and the top-level bill fields.
			tmpBomEntry.update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), unitUseQty);
			tmpBomEntry.update(DefaultField.RequireField.BILLID.getName(),
					topReqData.getValue(DefaultField.RequireField.BILLID.getName()));
			tmpBomEntry.update(DefaultField.RequireField.BILLENTRYID.getName(),
					topReqData.getValue(DefaultField.RequireField.BILLENTRYID.getName()));
			tmpBomEntry.update(DefaultField.RequireField.BILLNUMBER.getName(),
					topReqData.getValue(DefaultField.RequireField.BILLNUMBER.getName()));
			tmpBomEntry.update(DefaultField.RequireField.BILLENTRYSEQ.getName(),
					topReqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()));
			if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(
						String.format("mmc-cps-mrprunner, depRowIdx:%s,require:%s", depRowIdx, tmpBomEntry));

			}
			bomEntrys.add(tmpBomEntry);
		}

	}
}
