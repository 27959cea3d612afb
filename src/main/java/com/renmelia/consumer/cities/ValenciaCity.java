/*
 * Configures Valencia by loading its XML city resource and reporting city id 11.
 */
package com.renmelia.consumer.cities;

import android.content.Context;

import com.renmelia.consumer.R;

public class ValenciaCity extends CityConfig {

	public ValenciaCity(Context context) {
		loadConfig(context, R.xml.valencia);
	}
	
	@Override
	public int getCityIdValue() {
		return 11;
	}
}
