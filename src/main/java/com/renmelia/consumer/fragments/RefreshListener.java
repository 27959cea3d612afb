package com.renmelia.consumer.fragments;

/**
 * Callback for something that can be asked to reload its content.
 */
public interface RefreshListener {
	public void onRefresh();
}
