/* Stand-in for the platform's organisation constants: only the members this module calls. */
package com.rentedex.ctp.organization;

public final class OrgConstants {

    private OrgConstants() {
    }

    /** The platform's role names (a role's code). */
    public enum Role_NAME {
        /** The administrator of an account (unit). */
        AccountAdministrator,
        /** An account's administration role as the management pages check it. */
        AccountAdmin,
        /** The administrator of the whole group of accounts. */
        GroupAdmin,
        /** May design business applications and forms. */
        BusinessDesigner,
        /** Administers forms. */
        FormAdmin,
        /** The manager of a department (bound to a department). */
        DepManager,
        /** Administers reports. */
        VReportAdmin
    }

    /** What a role is bound to: a role's bond is the constant's ordinal. */
    public enum ROLE_BOND {
        /** A role of an account: held within the account. */
        ACCOUNT,
        /** A role of a department: held within each department. */
        DEPARTMENT,
        /** A business application's role: whoever the application is authorised to. */
        BUSINESS
    }

    /** Whether an organisation field holds the platform's own entities or an outside organisation's (the ordinal). */
    public enum ExternalType {
        Inner,
        Interconnect1,
        Interconnect2
    }

    /** The organisation entity types (their names are the type part of "Type|id" references). */
    public enum ORGENT_TYPE {
        Member,
        Department,
        Account,
        Post,
        Level,
        Role,
        Team
    }
}
