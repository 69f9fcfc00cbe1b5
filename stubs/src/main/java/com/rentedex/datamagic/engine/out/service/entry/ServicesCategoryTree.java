/* Stand-in for the data-service engine's category node under which services are listed (the module
 * only passes one along): only the members this module calls. */
package com.rentedex.datamagic.engine.out.service.entry;

public class ServicesCategoryTree {
}
