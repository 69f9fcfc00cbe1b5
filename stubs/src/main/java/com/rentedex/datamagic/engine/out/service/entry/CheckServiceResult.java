/* Stand-in for the data-service engine's result of checking a service definition (the module never
 * reads one): only the members this module calls. */
package com.rentedex.datamagic.engine.out.service.entry;

public class CheckServiceResult {
}
