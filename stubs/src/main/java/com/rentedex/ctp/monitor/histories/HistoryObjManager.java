/* Stand-in for the platform's HistoryObjManager: only the members this module calls. */
package com.rentedex.ctp.monitor.histories;

public class HistoryObjManager {
}
