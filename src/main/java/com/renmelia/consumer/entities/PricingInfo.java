/*
 * Looks up pricing details per service key in a map the public constructor keeps as passed,
 * substituting an empty map for null so unknown keys simply return null.
 */
package com.renmelia.consumer.entities;

import com.renmelia.utils.GsonSerializable;

import java.util.HashMap;
import java.util.Map;

public class PricingInfo implements GsonSerializable {
	private Map<String, ServicePricingInfo> pricingInfoMap;
	
	private PricingInfo() {
		
	}
	
	public PricingInfo(Map<String, ServicePricingInfo> pricingInfoMap) {
		this.pricingInfoMap = pricingInfoMap != null ? pricingInfoMap : new HashMap<String, ServicePricingInfo>();
	}
	
	public ServicePricingInfo getServicePricingInfo(String serviceKey) {
		return pricingInfoMap.get(serviceKey);
	}
}
