/* Stand-in for the platform's scheduled-job contract: only the members this module calls. A job is a bean; the
 * scheduler runs it by bean name with the parameters given when it was scheduled. */
package com.rentedex.ctp.common.quartz;

import java.util.Map;

public interface QuartzJob {

    void execute(Map<String, String> parameters);
}
