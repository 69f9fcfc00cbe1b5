/* Stand-in for the platform's FormUniqueIndexInfo: only the members this module calls. */
package com.rentedex.ctp.monitor.po;

public class FormUniqueIndexInfo {
}
