/* Stand-in for the platform's event base: only the members this module calls. */
package com.rentedex.ctp.event;

import org.springframework.context.ApplicationEvent;

/**
 * An event of the platform, fired through EventDispatcher. It is a Spring application event, so listeners are the
 * context's ApplicationListener beans and @EventListener methods.
 */
public abstract class Event extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public Event(Object source) {
        super(source);
    }
}
