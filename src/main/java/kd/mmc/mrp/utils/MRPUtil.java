package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * mrp 工具
 */
public class MRPUtil {

    /**
     * The value converted to the type of the default (String, Long, Integer, BigDecimal, Boolean);
     * the default when the value is null or does not convert.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, T defaultValue) {
        if (value == null || defaultValue == null) {
            return value == null ? defaultValue : (T) value;
        }
        try {
            if (defaultValue instanceof String) {
                return (T) value.toString();
            } else if (defaultValue instanceof Long) {
                return (T) Long.valueOf(new BigDecimal(value.toString()).longValueExact());
            } else if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(new BigDecimal(value.toString()).intValueExact());
            } else if (defaultValue instanceof BigDecimal) {
                return (T) new BigDecimal(value.toString());
            } else if (defaultValue instanceof Boolean) {
                return (T) Boolean.valueOf("true".equals(value.toString()) || "1".equals(value.toString()));
            }
            return (T) defaultValue.getClass().cast(value);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static Set<Long> setStringParseLong(Collection<String> ids) {
        Set<Long> ret = new HashSet<>(ids.size());
        ids.forEach(id -> ret.add(Long.parseLong(id)));
        return ret;
    }

    /** Whether the run hands its tables to the calculation nodes through the cache (system property mrp.mq). */
    public static boolean isByMQ() {
        return Boolean.getBoolean("mrp.mq");
    }

    /** Rows per cached chunk (system property mrp.cache.splitsize). */
    public static int getCacheSplitSize() {
        return Integer.getInteger("mrp.cache.splitsize", 1000);
    }

    public static BigDecimal toBigDecimal(Object value) {
        return convert(value, BigDecimal.ZERO);
    }

    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        return divisor.signum() == 0 ? BigDecimal.ZERO : dividend.divide(divisor, 10, RoundingMode.HALF_UP);
    }

    /** The quantity to plan for the good quantity at the yield (a ratio in (0, 1]); rounded up to whole units when asked. */
    public static BigDecimal calcYield(BigDecimal yield, Object baseUnit, BigDecimal qty, IMRPEnvProvider ctx, boolean isRoundUp) {
        BigDecimal ret = yield.signum() > 0 ? divide(qty, yield) : qty;
        return isRoundUp ? ret.setScale(0, RoundingMode.CEILING) : ret;
    }

    /** Drops the supplies flagged as not enabled (ISENABLE false). */
    public static void isUseEnableOrder(IMRPEnvProvider ctx, SupplymentDataTable supplyTbl, List<Integer> supplys, RequireRowData require) {
        supplys.removeIf(i -> Boolean.FALSE.equals(supplyTbl.getValue(SupplyField.ISENABLE.getName(), i)));
    }
}
