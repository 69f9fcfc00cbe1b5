/* Stand-in for the platform's BPMException: only the members this module calls. */
package com.rentedex.ctp.workflow.exception;

public class BPMException {
}
