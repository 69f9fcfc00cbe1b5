/* Stand-in for the platform's JMMonitorService: only the members this module calls. */
package com.rentedex.ctp.form.monitor.service;

public class JMMonitorService {
}
