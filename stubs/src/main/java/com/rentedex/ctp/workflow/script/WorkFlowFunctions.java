/* Stand-in for the platform's WorkFlowFunctions: only the members this module calls. */
package com.rentedex.ctp.workflow.script;

public class WorkFlowFunctions {
}
