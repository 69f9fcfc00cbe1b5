/* Stand-in for the platform's AbstractTableDataSource: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.interfaces;

public abstract class AbstractTableDataSource {
}
