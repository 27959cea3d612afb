/*
 * Configures Singapore from its XML city resource, with city id 9, a radius limit of -1 and a
 * minimum of 2 passengers.
 */
package com.renmelia.consumer.cities;

import android.content.Context;

import com.renmelia.consumer.R;

public class SingaporeCity extends CityConfig {

	public SingaporeCity(Context context) {
		loadConfig(context, R.xml.singapore);
	}
	
	@Override
	public int getCityIdValue() {
		return 9;
	}
	
	@Override
	public int getRadiusLimit() {
		return -1;
	}
	
	@Override
	public int getMinPassengers() {
		return 2;
	}
}
