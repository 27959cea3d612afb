/*
 * Configures Tokyo by loading its XML city resource and reporting city id 3.
 */
package com.renmelia.consumer.cities;

import android.content.Context;

import com.renmelia.consumer.R;

public class TokyoCity extends CityConfig {

	public TokyoCity(Context context) {
		loadConfig(context, R.xml.tokyo);
	}
	
	@Override
	public int getCityIdValue() {
		return 3;
	}
}
