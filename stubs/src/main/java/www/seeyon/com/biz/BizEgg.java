/* Stand-in for the licence and package library (www.* packages): a signed form package.
 * The module only passes it through; this stand-in accepts no package, so it carries nothing. */
package www.seeyon.com.biz;

public class BizEgg {
}
