/*
 * Bean describing a source a data service can attach to, holding a source type code, a display
 * name, a sort number and an enabled flag. The source type code takes the same strings as
 * MagicEnums.ProviderType.
 */
package com.rentedex.cap4.magic.vo;

/**
 * 数据服务的切入来源（表单、CAP3表单等）
 */
public class MagicIncisionSource {

    // 来源类型 MagicEnums.ProviderType
    private String sourceType;

    // 显示名称
    private String displayName;

    // 排序号
    private int sort;

    // 是否可用
    private boolean enabled;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * A primitive int, so an unset sort is 0 rather than null.
     */
    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * A primitive boolean, so a new instance starts out disabled until setEnabled(true) is called.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
