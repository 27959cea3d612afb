package com.appboy.events;

/**
 * Stands in for the Appboy marketing SDK's IEventSubscriber: receives the events it subscribed
 * to.
 */
public interface IEventSubscriber<T> {

    void trigger(T event);
}
