package com.pelverel.karmamachine.template;

/**
 * Values a feed row is drawn with, built ahead of binding. Templates are equal when they are of
 * the same class and hold equal values, so FeedAdapter can tell changed rows from unchanged ones.
 */
public class ThingTemplate {

    public ThingTemplate() { }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
