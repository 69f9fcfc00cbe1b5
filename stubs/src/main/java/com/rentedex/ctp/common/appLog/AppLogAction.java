/* Stand-in for the platform's application-log actions: only the members this module calls. Each action carries the
 * text its log line is made from ({0}, {1} … are the parameters the caller gives). */
package com.rentedex.ctp.common.appLog;

public enum AppLogAction {
    Biz_New("{0} created the application {1}"),
    Biz_Edit("{0} edited the application {1}"),
    Biz_Delete("{0} deleted the application {1}"),
    Biz_Publish("{0} published the application {1}"),
    Biz_Auth("{0} changed the authorisation of the application {1}"),
    APP_LOCAL_SETUP("{0} installed the application package {1} from a local file"),
    APP_ONLINE_SETUP("{0} installed the application package {1} online"),
    MenuSec_Delete("{0} deleted the menu {1}"),
    Form_New("{0} created the form {1}"),
    Form_Edit("{0} edited the form {1}"),
    Form_EditAuth("{0} edited the authorisation of the form {1}"),
    Form_Delete("{0} deleted the form {1}"),
    Form_Publish("{0} published the form {1}"),
    Form_Start("{0} enabled the form {1}"),
    Form_Stop("{0} disabled the form {1}"),
    Cap4_QUERY_Create("{0} created the query {1}"),
    Cap4_QUERY_Update("{0} edited the query {1}"),
    Cap4_QUERY_Delete("{0} deleted the query {1}"),
    Cap4_STATISTICS_Create("{0} created the statistics {1}"),
    Cap4_STATISTICS_Update("{0} edited the statistics {1}"),
    Cap4_STATISTICS_Delete("{0} deleted the statistics {1}"),
    Cap4_MULTSTATS_Create("{0} created the multi-table statistics {1}"),
    Cap4_MULTSTATS_Update("{0} edited the multi-table statistics {1}"),
    Cap4_MULTSTATS_Delete("{0} deleted the multi-table statistics {1}"),
    Cap4_SCHEDULEDSTATS_Create("{0} created the scheduled statistics {1}"),
    Cap4_SCHEDULEDSTATS_Update("{0} edited the scheduled statistics {1}"),
    Cap4_SCHEDULEDSTATS_Delete("{0} deleted the scheduled statistics {1}"),
    Cap4_SUMMARY_Create("{0} created the summary indexes {1} of {2}"),
    Cap4_SUMMARY_Update("{0} edited the summary index {1} of {2}"),
    Cap4_SUMMARY_Delete("{0} deleted the summary indexes {1} of {2}");

    private final String pattern;

    AppLogAction(String pattern) {
        this.pattern = pattern;
    }

    /** The text of the log line, {0}, {1} … standing for the parameters. */
    public String getPattern() {
        return pattern;
    }
}
