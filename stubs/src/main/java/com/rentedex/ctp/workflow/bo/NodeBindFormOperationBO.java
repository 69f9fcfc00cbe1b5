/* Stand-in for the platform's NodeBindFormOperationBO: only the members this module calls. */
package com.rentedex.ctp.workflow.bo;

public class NodeBindFormOperationBO {
}
