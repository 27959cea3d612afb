package com.renmelia.consumer.persistence;

/**
 * A generic value holder
 * 
 */
public class ValueHolder<T> {
	public T value;
}
