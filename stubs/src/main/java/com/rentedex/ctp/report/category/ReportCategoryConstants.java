/* Stand-in for the report engine's category constants: only the members this module calls. */
package com.rentedex.ctp.report.category;

public class ReportCategoryConstants {

    /** The module a report record belongs to. */
    public enum RecordModule {
        Report(1), CAP4Report(2);

        public final int key;

        RecordModule(int key) {
            this.key = key;
        }
    }

    /** The platform a report record is shown on. */
    public enum RecordPlatform {
        PC(1), MOBILE(2), MPC(3);

        public final int key;

        RecordPlatform(int key) {
            this.key = key;
        }
    }

    /** Whether a report record is in use. */
    public enum RecordUseFlag {
        Disable(0), Enable(1);

        public final int key;

        RecordUseFlag(int key) {
            this.key = key;
        }
    }
}
