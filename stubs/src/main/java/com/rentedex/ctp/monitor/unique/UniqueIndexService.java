/* Stand-in for the platform's UniqueIndexService: only the members this module calls. */
package com.rentedex.ctp.monitor.unique;

public interface UniqueIndexService {
}
