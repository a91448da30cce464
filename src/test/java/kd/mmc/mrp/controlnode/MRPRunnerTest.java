/*
 * Tests that drive MRPRunner steps against an example run file loaded as JSON. Each test edits the
 * file, has MRPRunner.prepare build an environment from it, runs steps by name, and checks the ORM
 * rows, cache entries and step logs they leave behind. Helpers read the file, copy and patch
 * entity rows, run a sequence of steps and return the last one, and read results back through
 * ORM.entities and MRPCacheManager. Nested classes group the cases by step: requirement lists, BOM
 * data, WIP supplies turned into requirements, plan order clearing, auto audit, and shortage
 * calculation.
 */
package kd.mmc.mrp.controlnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/** Each job started as the runner starts it, on the example run file with the changes a case needs. */
class MRPRunnerTest {

    /**
     * Log text expected when the file is left unchanged and expected to be absent once isreserve
     * is true, as the tests below check.
     */
    static final String WARNING = "未启用预留进行选单计算，计算结果可能不准确。";

    /** The example run file under a context id of its own. */
    static JSONObject file() throws Exception {
        // Decoded as UTF-8 explicitly, so the platform default charset does not matter.
        String text = new String(Files.readAllBytes(Paths.get("example/run.json")), StandardCharsets.UTF_8);
        // Every JSON string or key that begins with demo has that prefix replaced by a fresh UUID,
        // which keeps ids derived from it, and the cache keys built on them, distinct between
        // tests.
        return JSON.parseObject(text.replace("\"demo", "\"" + UUID.randomUUID()));
    }

    static JSONObject row(JSONObject file, String entity, int i) {
        return file.getJSONObject("entities").getJSONArray(entity).getJSONObject(i);
    }

    static JSONObject plan(JSONObject file) {
        return row(file, "mrp_planprogram", 0);
    }

    static void putCache(JSONObject file, String suffix, Object value) {
        // Keys are the file's run contextId followed by the suffix, for example contextId +
        // "_selectbill_material".
        file.getJSONObject("cache").put(file.getJSONObject("run").getString("contextId") + suffix, value);
    }

    static JSONObject addRow(JSONObject file, String entity, int copyOf, Object... keyValues) {
        // Starts from a clone of an existing row, so any field not given keeps that row's value.
        // keyValues are name and value pairs applied in order, so an odd count fails with an index
        // error when the last name has no value.
        JSONObject row = (JSONObject) row(file, entity, copyOf).clone();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        file.getJSONObject("entities").getJSONArray(entity).add(row);
        return row;
    }

    static AbstractMRPStep run(IMRPEnvProvider env, String... steps) throws Exception {
        // Steps run in the given order on the same environment, so later steps see earlier
        // results. Only the last step is returned, and the result is null when no names are given.
        AbstractMRPStep step = null;
        for (String name : steps) {
            step = MRPRunner.runStep(env, name);
        }
        return step;
    }

    static List<DynamicObject> rows(String entity) {
        // Reads what the steps saved through the ORM, by entity name; an entity that was never
        // saved gives an empty list.
        return ORM.entities().getOrDefault(entity, Collections.emptyList());
    }

    static Map<Long, DynamicObject> byId(String entity) {
        Map<Long, DynamicObject> ret = new HashMap<>();
        // If an id appears more than once, the row seen last wins.
        rows(entity).forEach(r -> ret.put(r.getLong("id"), r));
        return ret;
    }

    static String logs() {
        // All step log rows are serialized into one JSON string, so a test can look for message
        // text in any of them.
        return JSON.toJSONString(rows("mrp_steplog"));
    }

    static String cache(IMRPEnvProvider env, String suffix) {
        return MRPCacheManager.getInst().getData(env, env.getMRPContextId() + suffix);
    }

    static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Nested
    class RequireLists {

        @Test
        void selectBillCountsAndHandsConfigOrgPairsToBOM() throws Exception {
            JSONObject file = file();
            // Three copies of BOM row 2 under ORG 100 with CONFIG 0, 3001.0 and 3002. The
            // assertion below expects only the pair 3001-100 among them, written without the
            // decimal.
            addRow(file, "mrp_bom", 2, "CONFIG", 0, "ORG", 100);
            addRow(file, "mrp_bom", 2, "CONFIG", new BigDecimal("3001.0"), "ORG", 100);
            addRow(file, "mrp_bom", 2, "CONFIG", 3002, "ORG", 100);
            IMRPEnvProvider env = MRPRunner.prepare(file);
            // The select-bill list step is expected to report a data amount of 2 and to log the
            // warning.
            assertEquals(2, run(env, "MRPGetSelectBillRequireList").getDataAmount());
            Map<String, String> configs = MRPCacheManager.getInst().getSubDataMap(env, env.getMRPContextId() + "_require_config");
            assertEquals("[\"3001-100\"]", configs.get(""));
            assertTrue(logs().contains(WARNING));
            // The BOM step then runs on the same environment and is expected to report 5.
            assertEquals(5, run(env, "MRPMGetBOMData").getDataAmount());
        }

        @Test
        void selectBillWithReserveAndNoPairWritesNothing() throws Exception {
            JSONObject file = file();
            plan(file).put("isreserve", true);
            // Adds select bill SO-1 with two rows, the second shorter than the first. With
            // reservation on, the config map must be empty and the warning must not appear.
            file.getJSONObject("subcache").getJSONObject("selectbills").put("SO-1", JSON.parse("[[500,501,1,10,\"x\",100],[500,502]]"));
            IMRPEnvProvider env = MRPRunner.prepare(file);
            run(env, "MRPGetSelectBillRequireList");
            assertTrue(MRPCacheManager.getInst().getSubDataMap(env, env.getMRPContextId() + "_require_config").isEmpty());
            assertFalse(logs().contains(WARNING));
        }

        @Test
        void simulationWarnsAndCounts() throws Exception {
            // With the file unchanged, the simulation list step is also expected to report 2 and
            // to log the warning.
            assertEquals(2, run(MRPRunner.prepare(file()), "MRPGetSimulationRequireList").getDataAmount());
            assertTrue(logs().contains(WARNING));
        }
    }

    @Nested
    class BOMData {

        @Test
        void selectionWidenedByLowLevelCodes() throws Exception {
            JSONObject file = file();
            // Only material 12 is selected. The step is expected to widen the selection to 13,
            // giving low-level layers [12] then [13] and the same two-material set in both
            // material caches.
            putCache(file, "_selectbill_material", Collections.singletonList("12"));
            IMRPEnvProvider env = MRPRunner.prepare(file);
            AbstractMRPStep step = run(env, "MRPMGetBOMData");
            BOMStructDataTable bom = env.bomDatas();
            assertEquals(Arrays.asList(set("12"), set("13")), bom.getLLC());
            assertEquals(set("12", "13"), new HashSet<>(JSON.parseArray(cache(env, "_selectbill_material"), String.class)));
            assertEquals(set("12", "13"), new HashSet<>(JSON.parseArray(cache(env, "_material_table"), String.class)));
            assertEquals(3, step.getDataAmount());
            assertTrue(logs().contains("低位码总层级：2"));
            // The replace group under key 1_11 is expected to list material 14, and BOM row 2 is
            // expected to hold a Long LEADTIME of 1.
            assertEquals(Arrays.asList("14"), bom.getMainMaterialGroup().get("1_11").replaceMaterials);
            assertEquals(1L, (Long) bom.getValue("LEADTIME", 2));
        }

        @Test
        void noEnabledMaterialLeftStops() throws Exception {
            JSONObject file = file();
            putCache(file, "_selectbill_material", Collections.singletonList("13"));
            // With only 13 selected and materialplan row 3 disabled, the step must throw
            // KDBizException.
            row(file, "mrp_materialplan", 3).put("enable", false);
            assertThrows(KDBizException.class, () -> run(MRPRunner.prepare(file), "MRPMGetBOMData"));
        }

        @Test
        void byMQCachesTableAndReplaceGroups() throws Exception {
            // These system properties are read by MRPUtil.isByMQ and getCacheSplitSize. They are
            // global to the JVM, so the finally block clears them for the tests that follow.
            System.setProperty("mrp.mq", "true");
            System.setProperty("mrp.cache.splitsize", "2");
            try {
                IMRPEnvProvider env = MRPRunner.prepare(file());
                run(env, "MRPMGetBOMData");
                assertEquals(Arrays.asList(set("1"), set("11", "12", "14"), set("13")), env.bomDatas().getLLC());
                assertEquals(new BigDecimal("0.8"), env.bomDatas().getValue("YIELD", 0));
                // With a split size of 2 instead of the default 1000, the BOM source data is
                // cached in chunks keyed 0 and 1.
                assertEquals(set("0", "1"), MRPCacheManager.getInst().getSubDataMap(env, env.getMRPContextId() + "_bom_srcdata").keySet());
                String replace = JSON.parseObject(cache(env, "_replace_struct")).getString("1_11");
                // The cached replace struct for 1_11 is Base64 text of a Java-serialized
                // ReplaceStruct; it is decoded and read back here to check its replacement
                // materials.
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(replace)))) {
                    assertEquals(Arrays.asList("14"), ((ReplaceStruct) in.readObject()).replaceMaterials);
                }

                JSONObject file = file();
                // A second run with DYNAMIC_BOM_RESTORE on is expected to cache chunks keyed 1 and
                // 2 and to leave the in-memory BOM table empty.
                file.getJSONObject("run").put("cfg", JSON.parse("{\"DYNAMIC_BOM_RESTORE\": true}"));
                env = MRPRunner.prepare(file);
                run(env, "MRPMGetBOMData");
                assertEquals(set("1", "2"), MRPCacheManager.getInst().getSubDataMap(env, env.getMRPContextId() + "_bom_srcdata").keySet());
                assertEquals(0, env.bomDatas().size());
            } finally {
                System.clearProperty("mrp.mq");
                System.clearProperty("mrp.cache.splitsize");
            }
        }
    }

    @Nested
    class WIPSupply2Require {

        @Test
        void wipOrdersBecomeRequirementsAndStockIsRefetched() throws Exception {
            JSONObject file = file();
            // Puts materials 12 and 11 under the literal key E1_9004, which is not built from the
            // context id.
            file.getJSONObject("cache").put("E1_9004", Arrays.asList("12", "11"));
            IMRPEnvProvider env = MRPRunner.prepare(file);
            run(env, "CPSWIPSupply2Require");
            RequirementDataTable requires = env.requireDatas();
            // Three requirements are expected. Row 1 has material 12, quantity 4 and __ISONWORK__
            // set, and row 2 carries order entry 701.
            assertEquals(3, requires.size());
            assertEquals(12L, (Long) requires.getValue("MATERIAL", 1));
            assertEquals(new BigDecimal(4), requires.getValue("QTY", 1));
            assertEquals(Boolean.TRUE, requires.getValue("__ISONWORK__", 1));
            assertEquals(701L, (Long) requires.getValue("orderentryid", 2));
            // Supply row 1 is expected to hold a quantity of zero after the step, and the log must
            // contain the fetched-row message with a count of 1.
            assertEquals(BigDecimal.ZERO, env.supplyDatas().getValue("QTY", 1));
            assertTrue(logs().contains("获取数据行数：1"));
        }

        @Test
        void waitPassesResolverFailure() throws Exception {
            IMRPEventManager manager = MRPRunner.prepare(file()).getService(IMRPEventManager.class);
            MRPEvent evt = new MRPEvent();
            // A resolver class name that cannot be loaded makes the first wait4Response throw; the
            // second call must return without throwing.
            evt.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, "no.such.Resolver");
            manager.publishCalcEvent(evt);
            assertThrows(KDBizException.class, manager::wait4Response);
            manager.wait4Response();
        }
    }

    @Nested
    class ClearPlanOrder {

        @Test
        void clearsUnauditedCollaborativeAndOpeningBalanceOrders() throws Exception {
            JSONObject file = file();
            plan(file).put("isautodropplanbill", false);
            // With isautodropplanbill off, two orders from plan program 99 are added: 803 with no
            // entries and 804 for material 12. Only orders 802 and 804 are expected to remain, and
            // no collaborative orders are left.
            addRow(file, "mrp_planorder", 0, "id", 803, "datasource", "B", "planprogram", 99, "entryentity", new JSONArray());
            addRow(file, "mrp_planorder", 0, "id", 804, "datasource", "B", "planprogram", 99, "material", 12);
            AbstractMRPStep step = run(MRPRunner.prepare(file), "MRPMClearPlanOrder");
            assertEquals(new HashSet<>(Arrays.asList(802L, 804L)), byId("mrp_planorder").keySet());
            assertTrue(rows("mrp_collaborativeorder").isEmpty());
            // The counts 2, 1 and 1 in the expected log message add up to the expected data amount
            // of 4, and a single steplog row must be written.
            assertEquals(4, step.getDataAmount());
            assertEquals(1, rows("mrp_steplog").size());
            assertEquals("清理计划建议2条，清理计划建议分录1条，清理协同计划单1条。", rows("mrp_steplog").get(0).getString("entrydetailmsg"));
        }

        @Test
        void auditedOrdersOfTheTypesAreClearedToo() throws Exception {
            AbstractMRPStep step = run(MRPRunner.prepare(file()), "MRPMClearPlanOrder");
            // With the file unchanged, no plan orders are expected to remain, and the data amount
            // is again 4.
            assertTrue(rows("mrp_planorder").isEmpty());
            assertEquals(4, step.getDataAmount());
        }

        @Test
        void selectionSkipsClear() throws Exception {
            JSONObject file = file();
            // Once any material is selected, the step reports 0 and both plan orders remain.
            putCache(file, "_selectbill_material", Collections.singletonList("1"));
            assertEquals(0, run(MRPRunner.prepare(file), "MRPMClearPlanOrder").getDataAmount());
            assertEquals(2, rows("mrp_planorder").size());
        }
    }

    @Nested
    class AutoAudit {

        @Test
        void submitsDropsByDateAndLogsFailures() throws Exception {
            JSONObject file = file();
            // Adds order 803 with its own order date. It is expected at status B without
            // isautodrop, while 801 is at B with both isautoaudit and isautodrop set.
            addRow(file, "mrp_planorder", 0, "id", 803, "billno", "PO-3", "orderdate", "2999-01-01");
            AbstractMRPStep step = run(MRPRunner.prepare(file), "MRPMAutoAuditPlanOrderDatas");
            Map<Long, DynamicObject> orders = byId("mrp_planorder");
            assertEquals("B", orders.get(801L).getString("billstatus"));
            assertTrue(orders.get(801L).getBoolean("isautoaudit") && orders.get(801L).getBoolean("isautodrop"));
            assertEquals("B", orders.get(803L).getString("billstatus"));
            assertFalse(orders.get(803L).getBoolean("isautodrop"));
            // Order 802 is expected at billstatus C and dropstatus B, with one droplog row for it
            // whose schedule names PO-2 and a message sent to receiver 7.
            assertEquals("C", orders.get(802L).getString("billstatus"));
            assertEquals("B", orders.get(802L).getString("dropstatus"));
            assertEquals(1, rows("mrp_droplog").size());
            assertEquals(802L, rows("mrp_droplog").get(0).getLong("planorderid"));
            assertTrue(rows("mrp_droplog").get(0).getString("schedule").contains("PO-2"));
            assertEquals(Collections.singleton(7L), rows("msg_message").get(0).get("receivers"));
            assertTrue(rows("mrp_collaborativeorder").get(0).getBoolean("isautoaudit"));
            assertEquals(3, step.getDataAmount());
        }

        @Test
        void noNoticeWithoutFailMessageSettingNorCollaborativeWithoutFlag() throws Exception {
            JSONObject file = file();
            // With senddropfailmsg off no message is sent, and with isautoacollaborativebill off
            // the collaborative order stays unaudited. The droplog row is still written, and the
            // amount falls from 3 to 1.
            plan(file).put("senddropfailmsg", false);
            plan(file).put("isautoacollaborativebill", false);
            AbstractMRPStep step = run(MRPRunner.prepare(file), "MRPMAutoAuditPlanOrderDatas");
            assertEquals(1, rows("mrp_droplog").size());
            assertTrue(rows("msg_message").isEmpty());
            assertFalse(rows("mrp_collaborativeorder").get(0).getBoolean("isautoaudit"));
            assertEquals(1, step.getDataAmount());
        }

        @Test
        void failMessageWithPercentSignGetsBillNumber() throws Exception {
            JSONObject file = file();
            // A billstatus of % puts a percent sign into the failure text; the schedule must keep
            // it literally, with the bill number PO-2 in front.
            row(file, "mrp_planorder", 1).put("billstatus", "%");
            run(MRPRunner.prepare(file), "MRPMAutoAuditPlanOrderDatas");
            assertTrue(rows("mrp_droplog").get(0).getString("schedule").contains("PO-2 1 failed: billstatus % is not saved"));
        }
    }

    @Nested
    class Shortage {

        static final String BLANK_FIELD = "";

        @Test
        void explodesBOMAndAllocatesSupplies() throws Exception {
            JSONObject file = file();
            // Stock row 0 is set to 25 before the BOM and shortage steps run in order on one
            // environment.
            row(file, "im_inv_realbalance", 0).put("QTY", 25);
            IMRPEnvProvider env = MRPRunner.prepare(file);
            AbstractMRPStep step = run(env, "MRPMGetBOMData", "CalcShortage");
            List<DynamicObject> details = rows("mrp_cps_shortage.entryentity");
            Object header = rows("").get(0).get("");
            Map<Long, List<Integer>> shortages = new HashMap<>();
            // Every detail must point at the same header. Only details that carry a BLANK_FIELD
            // value count as shortages, grouped by material.
            for (DynamicObject detail : details) {
                assertEquals(header, detail.get("parentid"));
                if (detail.containsKey(BLANK_FIELD)) {
                    shortages.computeIfAbsent(detail.getLong("material"), k -> new ArrayList<>()).add(MRPUtil.toBigDecimal(detail.get(BLANK_FIELD)).intValueExact());
                }
            }
            // Expected shortages are -10 for materials 1 and 12 and -30 for 13. Material 11 has no
            // shortage; instead it gets a detail with a supply quantity of 20.
            assertEquals(Arrays.asList(-10), shortages.get(1L));
            assertFalse(shortages.containsKey(11L));
            assertEquals(Arrays.asList(-10), shortages.get(12L));
            assertEquals(Arrays.asList(-30), shortages.get(13L));
            assertTrue(details.stream().anyMatch(d -> d.getLong("material") == 11 && new BigDecimal(20).equals(d.get("supplyqty"))));
            // Supply row 0 is expected to hold 5 afterwards, and the data amount must equal the
            // number of details.
            assertEquals(new BigDecimal(5), env.supplyDatas().getValue("QTY", 0));
            assertEquals(details.size(), step.getDataAmount());
            // Two steplog rows are expected. The second has logidx 1 and a single sub-entry
            // message.
            assertEquals(2, rows("mrp_steplog").size());
            DynamicObject log = rows("mrp_steplog").get(1);
            assertEquals(1L, log.getLong("logidx"));
            assertEquals(1, log.getDynamicObjectCollection("subentryentity").size());
            assertEquals("已计算需求数据：1行，剩余需求数据:0行。", log.getDynamicObjectCollection("subentryentity").get(0).getString("entrydetailmsg"));
        }

        @Test
        void coveredFixedChildKeepsLimitOfEarlierChild() throws Exception {
            JSONObject file = file();
            // Adds BOM child 15 copied from row 2 with QTY 1 and an empty QTYTYPE, a plan row for
            // it copied from row 3, and stock for 13 and 15 with their own entry ids. Material
            // 12's shortage is then expected at -5.
            addRow(file, "mrp_bom", 2, "ENTRYMATERIAL", 15, "QTY", 1, "QTYTYPE", "");
            addRow(file, "mrp_materialplan", 3, "masterid", 15);
            row(file, "im_inv_realbalance", 0).put("QTY", 25);
            addRow(file, "im_inv_realbalance", 0, "MATERIAL", 13, "QTY", 15, "BILLENTRYID", 602);
            addRow(file, "im_inv_realbalance", 0, "MATERIAL", 15, "QTY", 1, "BILLENTRYID", 603);
            run(MRPRunner.prepare(file), "MRPMGetBOMData", "CalcShortage");
            DynamicObject part = rows("mrp_cps_shortage.entryentity").stream()
                    .filter(d -> d.getLong("material") == 12 && d.containsKey(BLANK_FIELD)).findFirst().get();
            assertEquals(-5, MRPUtil.toBigDecimal(part.get(BLANK_FIELD)).intValueExact());
        }

        @Test
        void requirementWithoutBOMIsTagged() throws Exception {
            JSONObject file = file();
            // With the sales order set to material 13 and only the shortage step run, the
            // requirement is tagged with exception number 30 and gets a -10 detail, and the amount
            // is 1.
            row(file, "sm_salorder", 0).put("MATERIAL", 13);
            IMRPEnvProvider env = MRPRunner.prepare(file);
            AbstractMRPStep step = run(env, "CalcShortage");
            assertEquals("30", env.requireDatas().getValue("EXCEPTIONNUMBER", 0));
            assertEquals(new BigDecimal(-10), rows("mrp_cps_shortage.entryentity").get(0).get(BLANK_FIELD));
            assertEquals(1, step.getDataAmount());
        }

        @Test
        void batchesAreCountedAcrossSaves() throws Exception {
            JSONObject file = file();
            // With detailsavebatch set to 1, shortageCount must end above zero, and the data
            // amount must still equal all saved details, so the count spans every batch.
            file.getJSONObject("run").getJSONObject("customParams").put("detailsavebatch", "1");
            IMRPEnvProvider env = MRPRunner.prepare(file);
            AbstractMRPStep step = run(env, "MRPMGetBOMData", "CalcShortage");
            assertTrue(Integer.parseInt(env.getCustomParams("shortageCount")) > 0);
            assertEquals(rows("mrp_cps_shortage.entryentity").size(), step.getDataAmount());
        }
    }
}
