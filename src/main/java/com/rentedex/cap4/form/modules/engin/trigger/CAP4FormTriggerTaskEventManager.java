/*
 * Declares an interface with no members in the trigger package.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

public interface CAP4FormTriggerTaskEventManager {

}
