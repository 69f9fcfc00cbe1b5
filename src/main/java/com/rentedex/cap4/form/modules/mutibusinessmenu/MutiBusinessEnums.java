/*
 * Lists the kinds of app a composite business menu can point at, each with an int key and a
 * display name. getStateByKey maps a stored key back to its constant.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

/**
 * 复合业务应用类型Enums
 *
 */
public class MutiBusinessEnums {
    /**
     * 应用类型 0 业务应用；1 业务生成器；2 单表管理
     */
    public enum MutiAppType {
        businessCap4(0, "业务应用"),
        businessCap3(1, "业务生成器"),
        form(2, "单表管理");

        private int key;
        private String name;

        MutiAppType(int key, String name) {
            this.setName(name);
            this.setKey(key);
        }

        /**
         * Scans values() in declaration order. When no constant has the key, for example 5, it
         * returns null rather than throwing.
         */
        public static MutiAppType getStateByKey(int key) {
            for (MutiAppType state : MutiAppType.values()) {
                if (state.getKey() == key){
                    return state;
                }
            }
            return null;
        }

        public int getKey() {
            return key;
        }

        public void setKey(int key) {
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }


}
