/*
 * Describes one mapping entry from an argument name to a target name, with an integer autoConvert
 * value. It is a plain holder with no logic.
 */
package com.rentedex.cap4.magic.vo;

public class MagicMappingItem {
    private String argsName;
    private String targetName;
    private int autoConvert;

    public String getArgsName() {
        return argsName;
    }

    public void setArgsName(String argsName) {
        this.argsName = argsName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public int getAutoConvert() {
        return autoConvert;
    }

    public void setAutoConvert(int autoConvert) {
        this.autoConvert = autoConvert;
    }
}
