/* Stand-in for the licence and package library (www.* packages): where a form came
 * from. Only the members this module calls. */
package www.seeyon.com.biz.enums;

public enum FormSourceTypeEnum {
    create_form_self
}
