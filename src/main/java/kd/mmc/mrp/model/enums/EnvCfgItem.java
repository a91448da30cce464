/*
 * Names configuration keys, looked up in a run's cfg map by constant name. Each key has the
 * default that applies when it is absent or null.
 */
package kd.mmc.mrp.model.enums;

/**
 * 运行环境配置项及其默认值
 */
public enum EnvCfgItem {
    ENABLE_MATERIAL_EXT_PROPS(false), DYNAMIC_BOM_RESTORE(false), RECORD_DETAIL_LOG("0");

    private final Object defaultValue;

    EnvCfgItem(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
