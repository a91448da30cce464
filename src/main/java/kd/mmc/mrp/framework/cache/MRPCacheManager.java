/*
 * Process-wide store of string values per run. One singleton holds, for each context id, a flat
 * key-value map and a map of sub caches, each created on first use. The BOM setters first record
 * the column index and split size. Source rows are then stored as JSON under the BOM source-data
 * key, either in numbered chunks or grouped by BOM id. No method here removes entries.
 */
package kd.mmc.mrp.framework.cache;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;

/**
 * mrp 运行缓存：每次运算（上下文）一份，值为字符串，子缓存为 key -> (subKey -> 值)
 */
public class MRPCacheManager {

    private static final MRPCacheManager INST = new MRPCacheManager();

    /**
     * Concurrent maps at both levels let the event worker thread and the calling thread write the
     * same run's cache at the same time.
     */
    private final Map<String, Map<String, String>> datas = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, String>>> subDatas = new ConcurrentHashMap<>();

    public static MRPCacheManager getInst() {
        return INST;
    }

    public String getData(IMRPEnvProvider ctx, String key) {
        return getDatas(ctx).get(key);
    }

    public void putData(IMRPEnvProvider ctx, String key, String value) {
        getDatas(ctx).put(key, value);
    }

    /** This run's cache: key to value. */
    public Map<String, String> getDatas(IMRPEnvProvider ctx) {
        return datas.computeIfAbsent(ctx.getMRPContextId(), k -> new ConcurrentHashMap<>());
    }

    /** This run's sub caches: key to (subKey to value). */
    public Map<String, Map<String, String>> getSubDatas(IMRPEnvProvider ctx) {
        return subDatas.computeIfAbsent(ctx.getMRPContextId(), k -> new ConcurrentHashMap<>());
    }

    public Map<String, String> getSubDataMap(IMRPEnvProvider ctx, String key) {
        // Returns a HashMap copy, so callers can change it without affecting the cache, and later
        // puts do not alter it.
        return new HashMap<>(subMap(ctx, key));
    }

    public void putSubData(IMRPEnvProvider ctx, String key, String subKey, String value) {
        subMap(ctx, key).put(subKey, value);
    }

    public void setBOMTableColIdx(IMRPEnvProvider ctx, Map<String, Integer> colIdx, int splitSize) {
        // Must run before setBOMTableSrcData, which parses the split size stored here.
        putData(ctx, MRPRuntimeConsts.getBOMColIdxKey(ctx.getMRPContextId()), JSON.toJSONString(colIdx));
        putData(ctx, MRPRuntimeConsts.getBOMSplitSizeKey(ctx.getMRPContextId()), String.valueOf(splitSize));
    }

    /** Source rows in chunks of the split size, sub-keyed by chunk number. */
    public void setBOMTableSrcData(IMRPEnvProvider ctx, Iterator<Object[]> rows) {
        // Fails with NumberFormatException when the split size was never set; with a split size of
        // 0 the size test never matches, so all rows go into chunk 0.
        int splitSize = Integer.parseInt(getData(ctx, MRPRuntimeConsts.getBOMSplitSizeKey(ctx.getMRPContextId())));
        List<Object[]> chunk = new ArrayList<>(splitSize);
        int chunkNo = 0;
        while (rows.hasNext()) {
            chunk.add(rows.next());
            // Stores a full chunk or the last partial one: 7 rows with split size 3 give chunks 0,
            // 1 and 2 holding 3, 3 and 1 rows; no rows store nothing.
            if (chunk.size() == splitSize || !rows.hasNext()) {
                // The chunk is serialized before it is cleared, so reusing the list does not
                // change the stored text.
                putSubData(ctx, MRPRuntimeConsts.getBOMSrcDataKey(ctx.getMRPContextId()), String.valueOf(chunkNo++), JSON.toJSONString(chunk));
                chunk.clear();
            }
        }
    }

    /** Source rows sub-keyed by their BOM. */
    public void setBOMTableSrcDataByGroup(IMRPEnvProvider ctx, BOMStructDataTable table) {
        Map<String, List<Object[]>> groups = new HashMap<>();
        for (int i = 0; i < table.size(); i++) {
            // Table row i pairs with source row i; the cast to Object selects
            // String.valueOf(Object), so a null BOM id groups under "null".
            groups.computeIfAbsent(String.valueOf((Object) table.getValue(DefaultField.BOMField.BOMID.getName(), i)),
                    k -> new ArrayList<>()).add(table.getSrcDatas().getDatas().get(i));
        }
        // Uses the same key as setBOMTableSrcData, so chunk numbers and BOM ids share one sub
        // cache, and a BOM id equal to a chunk number replaces that chunk.
        groups.forEach((bomId, rows) -> putSubData(ctx, MRPRuntimeConsts.getBOMSrcDataKey(ctx.getMRPContextId()), bomId, JSON.toJSONString(rows)));
    }

    private Map<String, String> subMap(IMRPEnvProvider ctx, String key) {
        return getSubDatas(ctx).computeIfAbsent(key, k -> new ConcurrentHashMap<>());
    }
}
