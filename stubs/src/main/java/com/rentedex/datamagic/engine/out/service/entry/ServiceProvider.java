/* Stand-in for the data-service engine's provider in effect for a service method: only the members
 * this module calls. */
package com.rentedex.datamagic.engine.out.service.entry;

public class ServiceProvider {

    private String methodName;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
