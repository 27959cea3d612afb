/*
 * Configures Sevilla by loading its XML city resource and reporting a fixed city id of 13.
 */
package com.renmelia.consumer.cities;

import android.content.Context;

import com.renmelia.consumer.R;

public class SevillaCity extends CityConfig {

	public SevillaCity(Context context) {
		loadConfig(context, R.xml.sevilla);
	}
	
	@Override
	public int getCityIdValue() {
		return 13;
	}
}
