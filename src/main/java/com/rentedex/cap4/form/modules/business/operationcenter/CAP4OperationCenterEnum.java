package com.rentedex.cap4.form.modules.business.operationcenter;

/**
 * Enumerations of the operation center.
 */
public class CAP4OperationCenterEnum {

    /** How an app is charged: by number of uses or by time. */
    public static enum ChargeType {
        /**
         * The numbers 1 and 2 are the type codes the getter returns. The text is the label shown
         * for each.
         */
        FREQUENCY(1, "按次数"), TIME(2, "按时间");

        private int type;
        private String text;

        private ChargeType(int type, String text) {
            this.type = type;
            this.text = text;
        }

        public int getType() {
            return type;
        }

        public String getText() {
            return text;
        }
    }
}
