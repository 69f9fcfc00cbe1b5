/* Stand-in for the platform's WorkflowApiManager: only the members this module calls. */
package com.rentedex.ctp.workflow.wapi;

public class WorkflowApiManager {
}
