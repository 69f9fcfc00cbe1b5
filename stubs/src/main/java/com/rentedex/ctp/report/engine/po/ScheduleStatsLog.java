/* Stand-in for the report engine's ScheduleStatsLog: only the members this module calls. */
package com.rentedex.ctp.report.engine.po;

public class ScheduleStatsLog {
}
