/*
 * Builds the string keys for the run cache by joining an id with a fixed suffix. Most keys are
 * prefixed with the run context id; the event, data-source and data keys use those ids instead.
 */
package kd.mmc.mrp.framework.consts;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * mrp 运行缓存的键
 */
public class MRPRuntimeConsts {

    /**
     * For example, context id c1 gives c1_selectbill_size.
     */
    public static String getSelectBillSizeKey(String ctxId) {
        return ctxId + "_selectbill_size";
    }

    public static String getSelectBillMaterialKey(String ctxId) {
        return ctxId + "_selectbill_material";
    }

    public static String getRequireConfigKey(String ctxId) {
        return ctxId + "_require_config";
    }

    public static String getMaterialTableKey(String ctxId) {
        return ctxId + "_material_table";
    }

    public static String getReplaceStructTable(String ctxId) {
        return ctxId + "_replace_struct";
    }

    public static String getBOMColIdxKey(String ctxId) {
        return ctxId + "_bom_colidx";
    }

    public static String getBOMSplitSizeKey(String ctxId) {
        return ctxId + "_bom_splitsize";
    }

    public static String getBOMSrcDataKey(String ctxId) {
        return ctxId + "_bom_srcdata";
    }

    /** The materials of one data source in one event. */
    public static String getSeparateKey(String eventId, String dataSourceId) {
        return eventId + "_" + dataSourceId;
    }

    /**
     * Keyed by event id alone, so it is distinct only as far as event ids are.
     */
    public static String getCPSOrderEntryIds(String eventId) {
        return eventId + "_cps_orderentryids";
    }

    /**
     * Keyed by data-source id alone; each run's cache map still keeps different runs apart.
     */
    public static String getQueryModelRowCountKey(String dataSourceId) {
        return dataSourceId + "_rowcount";
    }

    public static String getQueryModelTimeCostKey(String dataSourceId) {
        return dataSourceId + "_timecost";
    }

    /** Material, org and suffix joined with "_", the null parts left out. */
    public static String getDataKey(Object materialId, Object orgId, String suffix) {
        // Example: material 10, org null and suffix qty give 10_qty.
        return Stream.of(materialId, orgId, suffix).filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining("_"));
    }
}
