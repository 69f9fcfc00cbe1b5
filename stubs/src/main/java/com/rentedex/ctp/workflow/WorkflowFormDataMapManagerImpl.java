/* Stand-in for the platform's WorkflowFormDataMapManagerImpl: only the members this module calls. */
package com.rentedex.ctp.workflow;

public class WorkflowFormDataMapManagerImpl {
}
