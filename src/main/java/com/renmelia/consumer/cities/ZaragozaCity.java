/*
 * Configures Zaragoza by loading its XML city resource and reporting city id 16.
 */
package com.renmelia.consumer.cities;

import android.content.Context;

import com.renmelia.consumer.R;

public class ZaragozaCity extends CityConfig {

	public ZaragozaCity(Context context) {
		loadConfig(context, R.xml.zaragoza);
	}
	
	@Override
	public int getCityIdValue() {
		return 16;
	}

}
