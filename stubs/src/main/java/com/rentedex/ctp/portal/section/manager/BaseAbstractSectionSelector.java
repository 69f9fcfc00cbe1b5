/* Stand-in for the platform's BaseAbstractSectionSelector: only the members this module calls. */
package com.rentedex.ctp.portal.section.manager;

public abstract class BaseAbstractSectionSelector {
}
