/*
 * Fixed string keys for event parameters. A reader must use the same constant as the writer,
 * because the map lookup matches on exact text.
 */
package kd.mmc.mrp.model.enums;

/**
 * 事件参数的键
 */
public class MultiThreadCacheKey {

    public static final String KEY_MODEL_ID = "modelId";
    public static final String KEY_RES_CUSTOM_FILTER = "resCustomFilter";
    public static final String KEY_MATERIAL_ID = "materialId";
    public static final String KEY_CUSTOM_CLASS_NAME = "customClassName";
    public static final String KEY_IS_SELECT_MATERIAL_PLAN = "isSelectMaterialPlan";
    public static final String KEY_ENTITY = "entity";
    public static final String KEY_IDS = "ids";
}
