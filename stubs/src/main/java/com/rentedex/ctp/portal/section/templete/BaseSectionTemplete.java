/* Stand-in for the platform's BaseSectionTemplete: only the members this module calls. */
package com.rentedex.ctp.portal.section.templete;

public class BaseSectionTemplete {
}
