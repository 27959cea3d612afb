/*
 * Parses a nearby-drivers JSON response and carries it through Parcels. parseResponse either keeps
 * "payload" as a plain message when it is a string, or builds a Payload from its object: drivers,
 * charges by key, feature flags, per-service-type pricing, fare info and average ETAs, pre-booking
 * config, pickup zone and allocation screen config. A feature flag checked through the application
 * decides whether drivers come from the payload's top-level list or from each service type's own
 * list. Payload and Driver each write and read their fields in one fixed order that their
 * readFromParcel methods mirror.
 */
package com.renmelia.consumer.entities.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.entities.AllocationScreenConfig;
import com.renmelia.consumer.entities.Charges;
import com.renmelia.consumer.entities.FareInfo;
import com.renmelia.consumer.entities.PickupZone;
import com.renmelia.consumer.entities.ServicePricingInfo;
import com.renmelia.consumer.entities.flags.Flags;
import com.renmelia.consumer.trips.PreBookingConfig;
import com.renmelia.utils.GsonSerializable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearestDriversResponse implements Parcelable, GsonSerializable {
    private static final String TAG = NearestDriversResponse.class.getSimpleName();
	
	/**
	 * Null when "payload" was a string or was absent.
	 */
	private Payload payload;
	/**
	 * Set only when "payload" arrived as a string instead of an object.
	 */
	private String payloadMessage;
	/**
	 * Taken from the "value" of a fare object; stays 0 when there is no fare object, and is 0 when
	 * the object lacks "value".
	 */
	private float fixedFarePrice;
	
	public NearestDriversResponse() {
		super();
	}
	
	public NearestDriversResponse(Parcel src) {
		readFromParcel(src);
	}

	/**
	 * Reads payload, message and price in the order writeToParcel writes them.
	 */
	public void readFromParcel(Parcel src) {
		payload = src.readParcelable(Payload.class.getClassLoader());
		payloadMessage = src.readString();
		fixedFarePrice = src.readFloat();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		// A null payload is written as a null marker and comes back as null.
		dest.writeParcelable(payload, arg1);
		dest.writeString(payloadMessage);
		dest.writeFloat(fixedFarePrice);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public Payload getPayload() {
		return payload;
	}
	
	public void setPayload(Payload payload) {
		this.payload = payload;
	}

	public String getPayloadMessage() {
		return payloadMessage;
	}
	
	public void setPayloadMessage(String payloadMessage) {
		this.payloadMessage = payloadMessage;
	}

	public void setFixedFarePrice(float fixedFarePrice) {
		this.fixedFarePrice = fixedFarePrice;
	}

	/**
	 * Parsed body of a nearby-drivers response; its maps are keyed by service type, except
	 * charges, which use the keys of the "charges" object.
	 */
	public static class Payload implements Parcelable, GsonSerializable {
		private long avgEta;
		private List<Driver> drivers;
		private Map<String, Charges> charges;
		private Flags flags;
		private Map<String, ServicePricingInfo> mapPricingInfo;
		private Map<String, FareInfo> mapFareInfo;
		private String crossStreet;
		private long abTimestamp;
		/**
		 * A value of -1 marks a service type whose ETA could not be read as an int; see
		 * hasAverageEta.
		 */
		private Map<String, Integer> mapAverageETAs;
		private PreBookingConfig preBookingConfig;
		private PickupZone pickupZone;
		private AllocationScreenConfig allocationScreenConfig;
		
		public Payload() {
			super();
		}
		
		public Payload(Parcel src) {
			readFromParcel(src);
		}

		/**
		 * Each list or map is read as a count followed by that many entries, and always into a new
		 * collection, so a map written from null comes back empty rather than null.
		 */
		public void readFromParcel(Parcel src) {
			avgEta = src.readLong();
			
			final int numDrivers = src.readInt();
			drivers = new LinkedList<Payload.Driver>();
			for (int i = 0; i < numDrivers; ++i) {
				drivers.add((Driver)src.readParcelable(Driver.class.getClassLoader()));
			}
			
			final int numCharges = src.readInt();
			charges = new HashMap<String, Charges>(numCharges);
			for (int i = 0; i < numCharges; ++i) {
				charges.put(src.readString(), (Charges)src.readParcelable(Charges.class.getClassLoader()));
			}
			flags = (Flags)src.readParcelable(Flags.class.getClassLoader());
			
			crossStreet = src.readString();
			abTimestamp = src.readLong();
			
			final int numPricingInfo = src.readInt();
			mapPricingInfo = new HashMap<String, ServicePricingInfo>(numPricingInfo);
			// Counts down from the stored count, which runs the same number of times as an
			// ascending loop; for each entry the key string comes before its value.
			for (int i = numPricingInfo; i > 0; --i) {
				mapPricingInfo.put(src.readString(), (ServicePricingInfo)src.readParcelable(ServicePricingInfo.class.getClassLoader()));
			}
			
			final int numAverageETAs = src.readInt();
			mapAverageETAs = new HashMap<String, Integer>(numAverageETAs);
			for (int i = numAverageETAs; i > 0; --i) {
				mapAverageETAs.put(src.readString(), src.readInt());
			}
			
			final int numFareInfo = src.readInt();
			mapFareInfo = new HashMap<String, FareInfo>(numFareInfo);
			for (int i = numFareInfo; i > 0; --i) {
				mapFareInfo.put(src.readString(), (FareInfo) src.readParcelable(FareInfo.class.getClassLoader()));
			}
			
			preBookingConfig = src.readParcelable(PreBookingConfig.class.getClassLoader());
			
			pickupZone = src.readParcelable(PickupZone.class.getClassLoader());
			
			allocationScreenConfig = src.readParcelable(AllocationScreenConfig.class.getClassLoader());
		}
		
		/**
		 * The layout is avgEta, then drivers, charges, flags, cross street, ab timestamp, pricing,
		 * average ETAs, fare info, pre-booking config, pickup zone and allocation screen config. Each list or map is written
		 * as a count plus its entries. Any change here needs the same change in readFromParcel.
		 */
		@Override
		public void writeToParcel(Parcel dest, int arg1) {
			// The layout must match readFromParcel exactly, since Parcel data carries no field
			// names.
			dest.writeLong(avgEta);
			// drivers must be non-null here; unlike the maps below, a null list is not turned into
			// a zero count.
			dest.writeInt(drivers.size());
			for (Driver d : drivers) {
				dest.writeParcelable(d, arg1);
			}
			
			// A null map is written as count 0, so after a round trip the reader sees an empty
			// map.
			int count = charges == null ? 0 : charges.size();
			dest.writeInt(count);
			if (count > 0) {
				for (Iterator<Map.Entry<String, Charges>> chargesIt = charges.entrySet().iterator(); chargesIt.hasNext(); ) {
					Map.Entry<String, Charges> charge = chargesIt.next();
					dest.writeString(charge.getKey());
					dest.writeParcelable(charge.getValue(), arg1);
				}
			}
			dest.writeParcelable(flags, arg1);
			
			dest.writeString(crossStreet);
			dest.writeLong(abTimestamp);

			count = mapPricingInfo == null ? 0 : mapPricingInfo.size();
			dest.writeInt(count);
			if (count > 0) {
				for (Iterator<Map.Entry<String, ServicePricingInfo>> pricingIt = mapPricingInfo.entrySet().iterator(); pricingIt.hasNext(); ) {
					Map.Entry<String, ServicePricingInfo> pricing = pricingIt.next();
					dest.writeString(pricing.getKey());
					dest.writeParcelable(pricing.getValue(), arg1);
				}
			}
			
			count = mapAverageETAs == null ? 0 : mapAverageETAs.size();
			dest.writeInt(count);
			if (count > 0) {
				for (Iterator<Map.Entry<String, Integer>> pricingIt = mapAverageETAs.entrySet().iterator(); pricingIt.hasNext(); ) {
					Map.Entry<String, Integer> pricing = pricingIt.next();
					dest.writeString(pricing.getKey());
					dest.writeInt(pricing.getValue());
				}
			}
			
			count = mapFareInfo == null ? 0 : mapFareInfo.size();
			dest.writeInt(count);
			if (count > 0) {
				for (Iterator<Map.Entry<String, FareInfo>> fareInfoIt = mapFareInfo.entrySet().iterator(); fareInfoIt.hasNext(); ) {
					final Map.Entry<String, FareInfo> fareInfoObj = fareInfoIt.next();
					dest.writeString(fareInfoObj.getKey());
					dest.writeParcelable(fareInfoObj.getValue(), arg1);
				}
			}
			
			dest.writeParcelable(preBookingConfig, arg1);
			
			dest.writeParcelable(pickupZone, arg1);
			
			dest.writeParcelable(allocationScreenConfig, arg1);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		public long getAvgEta() {
			return avgEta;
		}

		public void setAvgEta(long avgEta) {
			this.avgEta = avgEta;
		}
		
		public long getAbTimestamp() {
			return abTimestamp;
		}
		
		public void setAbTimestamp(long abTimestamp) {
			this.abTimestamp = abTimestamp;
		}
		
		public List<Driver> getDrivers() {
			return drivers;
		}

		public void setDrivers(List<Driver> drivers) {
			this.drivers = drivers;
		}

		public void setCharges(Map<String, Charges> charges) {
			this.charges = charges;
		}

		public String getCrossStreet() {
			return crossStreet;
		}

		public void setCrossStreet(String crossStreet) {
			this.crossStreet = crossStreet;
		}
		
		/**
		 * Returns null both when no charges map is set and when the key is absent.
		 */
		public Charges getCharge(String key) {
			if (charges == null) {
				return null;
			}

			return charges.get(key);
		}

		public Flags getFlags() {
			return flags;
		}

		public void setFlags(Flags flags) {
			this.flags = flags;
		}
		
		public Map<String, ServicePricingInfo> getMapPricingInfo() {
			return mapPricingInfo;
		}

		public void setMapPricingInfo(Map<String, ServicePricingInfo> mapPricingInfo) {
			this.mapPricingInfo = mapPricingInfo;
		}
		
		public void setMapAverageETAs(
				Map<String, Integer> mapAverageETAs) {
			this.mapAverageETAs = mapAverageETAs;
		}
		
		public Map<String, Integer> getMapAverageETAs() {
			return mapAverageETAs;
		}

		/**
		 * True only when the key exists and its value is at least 0; parseResponse stores -1 for
		 * unreadable values, so {"a":4,"b":"x"} gives true for "a" and false for "b".
		 * mapAverageETAs must be non-null, which parseResponse ensures.
		 */
		public boolean hasAverageEta(String serviceType) {
			return mapAverageETAs.containsKey(serviceType) && mapAverageETAs.get(serviceType) >= 0;
		}

		/**
		 * Unboxes the stored Integer, so a missing key throws NullPointerException; check
		 * hasAverageEta first.
		 */
		public int getAverageEta(String serviceType) {
			return mapAverageETAs.get(serviceType);
		}

		public Map<String, FareInfo> getMapFareInfo() {
			return mapFareInfo;
		}

		public void setMapFareInfo(Map<String, FareInfo> mapFareInfo) {
			this.mapFareInfo = mapFareInfo;
		}

		public void setPreBookingConfig(PreBookingConfig preBookingConfig) {
			this.preBookingConfig = preBookingConfig;
		}

		public PreBookingConfig getPreBookingConfig() {
			return preBookingConfig;
		}

		public void setPickupZone(PickupZone pickupZone) {
			this.pickupZone = pickupZone;
		}

		public PickupZone getPickupZone() {
			return pickupZone;
		}

		public AllocationScreenConfig getAllocationScreenConfig() {
			return allocationScreenConfig;
		}

		public void setAllocationScreenConfig(AllocationScreenConfig allocationScreenConfig) {
			this.allocationScreenConfig = allocationScreenConfig;
		}

		/**
		 * One driver position with its service type; addDriver never sets
		 * minutesToNextDestination, so drivers built from JSON carry 0.
		 */
		public static class Driver implements Parcelable, GsonSerializable {
			private int minutesToNextDestination;
			private double latitude, longitude;
			private String serviceType;
			
			public Driver() {
				super();
			}

			public Driver(Parcel src) {
				readFromParcel(src);
			}
			
			/**
			 * Same field order as writeToParcel: minutes, latitude, longitude, service type.
			 */
			public void readFromParcel(Parcel src) {
				minutesToNextDestination = src.readInt();
				latitude = src.readDouble();
				longitude = src.readDouble();
				serviceType = src.readString();
			}
			
			@Override
			public void writeToParcel(Parcel dest, int arg1) {
				dest.writeInt(minutesToNextDestination);
				dest.writeDouble(latitude);
				dest.writeDouble(longitude);
				dest.writeString(serviceType);
			}
			
			public static final Parcelable.Creator<Driver> CREATOR = new Parcelable.Creator<Driver>() {
				@Override
				public Driver createFromParcel(Parcel in) {
					return new Driver(in);
				}
				
				@Override
				public Driver[] newArray(int size) {
					return new Driver[size];
				}
			};
			
			@Override
			public int describeContents() {
				return 0;
			}
			
			public void setLatitude(double latitude) {
				this.latitude = latitude;
			}
			
			public void setLongitude(double longitude) {
				this.longitude = longitude;
			}
			
			/**
			 * Builds a new LatLng on each call from the stored coordinates.
			 */
			public LatLng getLatLng() {
				return new LatLng(latitude, longitude);
			}

			public String getServiceType() {
				return serviceType;
			}

			public void setServiceType(String serviceType) {
				this.serviceType = serviceType;
			}
		}
    	
	    public static final Parcelable.Creator<Payload> CREATOR = new Parcelable.Creator<Payload>() {
	        @Override
	        public Payload createFromParcel(Parcel in) {
	        	return new Payload(in);
	        }

	        @Override
	        public Payload[] newArray(int size) {
	            return new Payload[size];
	        }
	    };
	}
	
	/**
	 * Builds a response from the raw JSON; app supplies the feature-flag check that selects where
	 * drivers are read from. Throws JSONException when a drivers entry, a charges value,
	 * "pickupZone" or "config" has the wrong type.
	 */
	public static NearestDriversResponse parseResponse(JSONObject jobj, HailoApplication app) throws JSONException {
		final NearestDriversResponse resp = new NearestDriversResponse();
		final JSONObject fare = jobj.optJSONObject("fare");
		Object payloadObj = jobj.opt("payload");
		// Only an exact String counts as a message payload; in that case no Payload is built and
		// only the fare value is kept.
		if (payloadObj != null && payloadObj.getClass() == String.class) {
			final String payloadMessage = (String)payloadObj;
			resp.setPayloadMessage(payloadMessage);
			if (fare != null) {
				// A fare object without "value" gives a price of 0.
				resp.setFixedFarePrice((float)fare.optDouble("value", 0d));
			}
		} else {
			final JSONObject payload = jobj.optJSONObject("payload");
			if (payload != null) {
				final Payload payloadResponse = new Payload();

				// The top-level "fare" wins; payload.fare is used only when there is none, so
				// {"fare":{"value":12.5}} gives 12.5 whatever the payload holds.
				final JSONObject payloadFare = fare == null && payload != null ? payload.optJSONObject("fare") : fare;
				if (payloadFare != null) {
					resp.setFixedFarePrice((float)payloadFare.optDouble("value", 0d));
				}
				
				final JSONObject featureFlags = payload.optJSONObject("ff");
				// Without "ff" an empty Flags is used; this same object later receives each
				// service type's features, so it must exist before the service-type loop.
				final Flags flags = featureFlags != null ? Flags.fromJson(featureFlags) : new Flags();

				// When this flag is on, the top-level "drivers" array is ignored and drivers are
				// collected per service type instead.
				final boolean regularRemoved = app.getFeatureFlags().isFlagEnabled(FeaturesFlagsManager.FlagId.ENABLE_SERVICE_TYPE_ON_HOME_SCREEN, flags);
				
				final List<Payload.Driver> drivers = new LinkedList<Payload.Driver>();
				if (!regularRemoved) {
					final JSONArray jdrivers = payload.optJSONArray("drivers");
					// A missing "drivers" array yields no drivers.
					final int numDrivers = jdrivers == null ? 0 : jdrivers.length();
					for (int i = 0; i < numDrivers; ++i) {
						// getJSONObject throws if an element is not an object, which aborts the
						// whole parse.
						final JSONObject jdriver = jdrivers.getJSONObject(i);
						addDriver(drivers, jdriver);
					}
				}
				
				final Map<String, Charges> charges = new HashMap<String, Charges>();
				final JSONObject jcharges = payload.optJSONObject("charges");
				if (jcharges != null) {
					// Each key of "charges" becomes both the map key and the first argument to
					// Charges.fromJson; a non-object value throws.
					for (Iterator<String> chargeValueIt = jcharges.keys(); chargeValueIt.hasNext(); ) {
						final String chargeValue = chargeValueIt.next();
						charges.put(chargeValue, Charges.fromJson(chargeValue, jcharges.getJSONObject(chargeValue)));
					}
				}
				
				final JSONObject jserviceTypes = payload.optJSONObject("serviceTypes");
				// Both maps are sized to the number of service types, though a type may fill
				// neither, one or both.
				final Map<String, ServicePricingInfo> mapPricingInfo = new HashMap<String, ServicePricingInfo>(jserviceTypes == null ? 0 : jserviceTypes.length());
				final Map<String, FareInfo> mapFareInfo = new HashMap<String, FareInfo>(jserviceTypes == null ? 0 : jserviceTypes.length());
				if (jserviceTypes != null) {
					for (Iterator<String> servicetypeIt = jserviceTypes.keys(); servicetypeIt.hasNext(); ) {
						final String servicetype = servicetypeIt.next();
						final JSONObject detail = jserviceTypes.optJSONObject(servicetype);
						// Entries whose value is not an object are skipped entirely, so they add
						// no pricing, fare info, features or drivers.
						if (detail == null) {
							continue;
						}

						final JSONObject pricing = detail.optJSONObject("pricing");
						if (pricing != null) {
							mapPricingInfo.put(servicetype, ServicePricingInfo.fromJson(pricing));
						}

						final JSONObject jfareInfo = detail.optJSONObject("fareInfo");
						if (jfareInfo != null) {
							mapFareInfo.put(servicetype, FareInfo.fromJson(jfareInfo));
						}

						final JSONObject features = detail.optJSONObject("features");
						if (features != null) {
							flags.parseServiceTypeFlags(servicetype, features);
						}
						
						if (regularRemoved) {
							// Drivers are appended in the key order of "serviceTypes", after any
							// already in the list.
							final JSONArray jdrivers = detail.optJSONArray("drivers");
							if (jdrivers != null) {
								for (int i = 0; i < jdrivers.length(); ++i) {
									final JSONObject jdriver = jdrivers.getJSONObject(i);
									addDriver(drivers, jdriver);
								}
							}
						}
					}
				}

				final JSONObject javerageETAs = payload.optJSONObject("averageETAs");
				final Map<String, Integer> mapAverageETAs = new HashMap<String, Integer>(javerageETAs == null ? 0 : javerageETAs.length());
				if (javerageETAs != null) {
					for (Iterator<String> servicetypeIt = javerageETAs.keys(); servicetypeIt.hasNext(); ) {
						final String servicetype = servicetypeIt.next();
						// A value that cannot be read as an int is stored as -1, which
						// hasAverageEta treats as no ETA.
						mapAverageETAs.put(servicetype, javerageETAs.optInt(servicetype, -1));
					}
				}
				
				// When prebook is absent or not an object, the default pre-booking config is used.
				final PreBookingConfig preBookingConfig = 
						payload.optJSONObject("prebook") != null ?
								PreBookingConfig.fromJson(
										payload.optJSONObject("prebook")) :
										PreBookingConfig.getDefault();
				
				// A missing key gives null, but a key that is present with a non-object value,
				// including JSON null, makes getJSONObject throw.
				final PickupZone pickupZone =  payload.has("pickupZone") ? 
						PickupZone.fromJson(payload
								.getJSONObject("pickupZone")) : null;
				
				// Same rule as pickupZone, for the "config" key.
				final AllocationScreenConfig  assignmentScreenConfig= payload.has("config") ?
						AllocationScreenConfig.fromJson(payload.getJSONObject("config")) : null;

				// avgEta is 0 when absent, crossStreet null and abTimestamp -1.
				payloadResponse.setAvgEta(payload.optLong("avgEta"));
				payloadResponse.setCrossStreet(payload.optString("xs", null));
				payloadResponse.setAbTimestamp(payload.optLong("ab", -1));
				payloadResponse.setDrivers(drivers);
				payloadResponse.setCharges(charges);
				payloadResponse.setFlags(flags);
				payloadResponse.setMapPricingInfo(mapPricingInfo);
				payloadResponse.setMapAverageETAs(mapAverageETAs);
				payloadResponse.setMapFareInfo(mapFareInfo);
				payloadResponse.setPreBookingConfig(preBookingConfig);
				payloadResponse.setPickupZone(pickupZone);
				payloadResponse.setAllocationScreenConfig(assignmentScreenConfig);
				// Reached only for an object payload; a missing payload leaves the response with
				// neither payload nor message.
				resp.setPayload(payloadResponse);
			}
		}
		return resp;
	}
	
	/**
	 * The driver is added to the list before its fields are set; missing coordinates stay 0,
	 * present non-numeric ones make getDouble throw, and the service type defaults to "regular".
	 */
	private static void addDriver(List<Payload.Driver> drivers, final JSONObject jdriver) throws JSONException {
		final Payload.Driver driver = new Payload.Driver();
		drivers.add(driver);
		if (jdriver.has("latitude")) {
			driver.setLatitude(jdriver.getDouble("latitude"));
		}

		if (jdriver.has("longitude")) {
			driver.setLongitude(jdriver.getDouble("longitude"));
		}
		
		driver.setServiceType(jdriver.optString("service_type", "regular"));
	}

    public static final Parcelable.Creator<NearestDriversResponse> CREATOR = new Parcelable.Creator<NearestDriversResponse>() {
        @Override
        public NearestDriversResponse createFromParcel(Parcel in) {
        	return new NearestDriversResponse(in);
        }

        @Override
        public NearestDriversResponse[] newArray(int size) {
            return new NearestDriversResponse[size];
        }
    };
}
