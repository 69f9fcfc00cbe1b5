/* Stand-in for the platform's BaseSectionImpl: only the members this module calls. */
package com.rentedex.ctp.portal.section;

public abstract class BaseSectionImpl {
}
