/* Stand-in for the platform's WorkflowFormDataMapManager: only the members this module calls. */
package com.rentedex.ctp.workflow.wapi;

public interface WorkflowFormDataMapManager {
}
