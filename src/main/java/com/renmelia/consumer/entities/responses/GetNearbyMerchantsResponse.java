/*
 * Parses a JSON payload of merchant groups into a map from a type-and-policy key to that group's
 * merchants, with each list sorted by distance from a check-in location, and carries the whole map
 * through parcels. fromJson builds a MerchantTypeAndPolicy key for each group and parses each
 * member with NearbyMerchant.fromJson. It then copies the group's policy onto every member and
 * sorts the list before storing it. Keys are matched by service type and policy id, so groups that
 * compare equal share one map slot. The parcel holds the entry count, then each key followed by
 * its typed list.
 */
package com.renmelia.consumer.entities.responses;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.consumer.entities.Checkin.ChargingPolicy;
import com.renmelia.consumer.entities.Checkin.PersonalDetails;
import com.renmelia.consumer.utils.LocationUtils;
import com.renmelia.consumer.utils.PolicyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNearbyMerchantsResponse implements Parcelable {

	
	/**
	 * Map key that pairs a service category with a charging policy. Priority is parcelled, but
	 * fromJson always sets it to 0.
	 */
	public static class MerchantTypeAndPolicy implements Parcelable {
		
		private int type;
		private ChargingPolicy policy;   
		private int priority;
		
		public MerchantTypeAndPolicy(int type, ChargingPolicy policy, int priority) {
			this.type = type;
			this.policy = policy;
			this.priority = priority;
		}
		
		private MerchantTypeAndPolicy(Parcel in) {
			type = in.readInt();
			policy = in.readParcelable(ChargingPolicy.class.getClassLoader());
			priority = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(type);
			dest.writeParcelable(policy, flags);
			dest.writeInt(priority);
		}
		
		public static final Parcelable.Creator<MerchantTypeAndPolicy> CREATOR = new Parcelable.Creator<MerchantTypeAndPolicy>() {
			
			@Override
			public MerchantTypeAndPolicy createFromParcel(Parcel in) {
				return new MerchantTypeAndPolicy(in);
			}

			@Override
			public MerchantTypeAndPolicy[] newArray(int size) {
				return new MerchantTypeAndPolicy[size];
			}
		};
		
		/**
		 * Returns the type alone, which stays consistent with equals because equal keys always
		 * share a type. Keys with the same type but different policies land in one bucket and are
		 * told apart by equals.
		 */
		@Override
		public int hashCode() {
			return type;
		}
		
		@Override
		public boolean equals(Object o) {
			// Two keys match when their types are equal and at least one of these holds: either
			// policy is null, this policy has no id, or the two ids are equal. For example, type 2
			// with policy id "x" matches type 2 with a null policy, but not type 2 with id "y".
			boolean equals = false;
			
			if (o != null && o instanceof MerchantTypeAndPolicy) {
				MerchantTypeAndPolicy other = (MerchantTypeAndPolicy) o;
				if (other.type == this.type) {
					if (other.policy == null || this.policy == null || this.policy.getId() == null || this.policy.getId().equals(other.policy.getId())) {
						equals = true;
					}
				}
			}
			
			return equals;
		}
		
		/**
		 * A null object gives null. Otherwise the "type" string is mapped through
		 * PolicyUtils.getServiceCategory and the "policy" object through ChargingPolicy.fromJson.
		 */
		public static MerchantTypeAndPolicy fromJson(JSONObject jObject) {
			return jObject == null ? null : new MerchantTypeAndPolicy(PolicyUtils.getServiceCategory(jObject.optString("type")), ChargingPolicy.fromJson(jObject.optJSONObject("policy")), 0);
		}
	}
	
	/**
	 * One merchant near the check-in, holding its parsed details and extras, its group's charging
	 * policy, a location, and the distance used for ordering.
	 */
	public static class NearbyMerchant implements Parcelable, Comparable {
		
		private int type;
		private PersonalDetails details;
		/**
		 * Starts as an empty Bundle so that PolicyUtils.addExtrasFromJson always has somewhere to
		 * write.
		 */
		private Bundle extras = new Bundle();
		private ChargingPolicy chargingPolicy;
		private Location location;
		private double distance;
		
		public NearbyMerchant() {}
		
		/**
		 * Reads fields in the exact order writeToParcel writes them, with extras last. Reordering
		 * either side garbles every field after the change.
		 */
		private NearbyMerchant(Parcel in) {
			type = in.readInt();
			details = in.readParcelable(PersonalDetails.class.getClassLoader());
			chargingPolicy = in.readParcelable(ChargingPolicy.class.getClassLoader());
			location = in.readParcelable(Location.class.getClassLoader());
			distance = in.readDouble();
			extras = in.readBundle();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(type);
			dest.writeParcelable(details, flags);
			dest.writeParcelable(chargingPolicy, flags);
			dest.writeParcelable(location, flags);
			dest.writeDouble(distance);
			dest.writeBundle(extras);
		}
		
		public static final Parcelable.Creator<NearbyMerchant> CREATOR = new Parcelable.Creator<NearbyMerchant>() {
			
			@Override
			public NearbyMerchant createFromParcel(Parcel in) {
				return new NearbyMerchant(in);
			}

			@Override
			public NearbyMerchant[] newArray(int size) {
				return new NearbyMerchant[size];
			}
		};
		
		public int getType() {
			return type;
		}
		
		public PersonalDetails getDetails() {
			return details;
		}
		
		public Bundle getExtras() {
			return extras;
		}
		
		public ChargingPolicy getChargingPolicy() {
			return chargingPolicy;
		}
		
		public void setChargingPolicy(ChargingPolicy cp) {
			this.chargingPolicy = cp;
		}
		

		public int compareByDistance(NearbyMerchant o) {
			// Orders by ascending distance through Double.compare, and a null other sorts this
			// merchant first. For example, 120.5 against 300.0 gives a negative result.
			return o == null ? -1 : Double.compare(distance, o.distance);
		}
		
		@Override
		public int compareTo(Object another) {
			// The argument is cast to NearbyMerchant, so sorting a list that mixes in other types
			// throws ClassCastException.
			return compareByDistance((NearbyMerchant)another);
		}
		
		/**
		 * Returns null only for a null object. Without a "location" object the location stays null
		 * and the distance stays 0.0, and without a check-in location the distance also stays 0.0.
		 * Missing "lat" or "lng" become NaN through optDouble.
		 */
		public static NearbyMerchant fromJson(final JSONObject object, Location checkinLocation) {
			NearbyMerchant nearbyMerchant = null;
			
			if (object != null) {
				nearbyMerchant = new NearbyMerchant();
				
				nearbyMerchant.details = PersonalDetails.fromJson(object.optJSONObject("details"));
				nearbyMerchant.type = PolicyUtils.getServiceCategory(object.optString("type"));
				PolicyUtils.addExtrasFromJson(nearbyMerchant.extras, object.optJSONArray("extra"));

                JSONObject location = object.optJSONObject("location");
                if (location != null) {
	                nearbyMerchant.location = LocationUtils.createLocation(location.optDouble("lat"), location.optDouble("lng"));
	                
	                if (checkinLocation != null) {
	                	nearbyMerchant.distance = LocationUtils.distanceMeters(LocationUtils.toLatLng(checkinLocation), LocationUtils.toLatLng(nearbyMerchant.location));
	                }
                }
			}
			
			return nearbyMerchant;
		}
	}
	
	/**
	 * Filled by fromJson or the Parcel constructor. The getter hands out this same map rather than
	 * a copy.
	 */
	private HashMap<MerchantTypeAndPolicy, List<NearbyMerchant>> merchantsByPolicy = new HashMap<MerchantTypeAndPolicy, List<NearbyMerchant>>();
	
	private GetNearbyMerchantsResponse() {}
	
	private GetNearbyMerchantsResponse(Parcel in) {
		// Reads each key and then its list, matching the order writeToParcel uses. Lists are
		// rebuilt through NearbyMerchant.CREATOR to pair with writeTypedList.
		int length = in.readInt();
		for (int i = 0; i < length; i++) {
			MerchantTypeAndPolicy typeAndPolicy = in.readParcelable(MerchantTypeAndPolicy.class.getClassLoader());
			List<NearbyMerchant> nearbyMerchantList = in.createTypedArrayList(NearbyMerchant.CREATOR);
			
			merchantsByPolicy.put(typeAndPolicy, nearbyMerchantList);
		}
	}
	
	public HashMap<MerchantTypeAndPolicy, List<NearbyMerchant>> getMerchantsByPolicy() {
		return merchantsByPolicy;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Entry count, read back first by the Parcel constructor
		dest.writeInt(merchantsByPolicy.size());
		Set<MerchantTypeAndPolicy> keys = merchantsByPolicy.keySet();
		for (Iterator<MerchantTypeAndPolicy> iterator = keys.iterator(); iterator.hasNext();) {
			MerchantTypeAndPolicy typeAndPolicy = iterator.next();
			
			// Each key is written directly before its list. HashMap iteration order is not fixed,
			// but the reader does not depend on it because each pair stays together.
			dest.writeParcelable(typeAndPolicy, flags);
			dest.writeTypedList(merchantsByPolicy.get(typeAndPolicy));
		}
	}
	
	public static final Parcelable.Creator<GetNearbyMerchantsResponse> CREATOR = new Parcelable.Creator<GetNearbyMerchantsResponse>() {
		
		@Override
		public GetNearbyMerchantsResponse createFromParcel(Parcel in) {
			return new GetNearbyMerchantsResponse(in);
		}

		@Override
		public GetNearbyMerchantsResponse[] newArray(int size) {
			return new GetNearbyMerchantsResponse[size];
		}
	};
	
	public static GetNearbyMerchantsResponse fromJson(JSONObject jObject, Location checkinLocation) {
		GetNearbyMerchantsResponse response = new GetNearbyMerchantsResponse();
		 
		if (jObject != null) {
            JSONObject payload = jObject.optJSONObject("payload");
            if (payload != null) {
            	JSONArray merchants = payload.optJSONArray("merchants");
                if (merchants != null) {

                	for (int i = 0; i < merchants.length(); i++) {
                		// The first entry that is not a JSON object stops the whole scan, so
                		// groups after it are not read.
                		JSONObject merchantAndPolicy = merchants.optJSONObject(i);
                		if (merchantAndPolicy == null) {
                			break;
                		}
                		
                		// The key is non-null here because merchantAndPolicy was checked above,
                		// and the later read of its policy relies on that.
                		MerchantTypeAndPolicy typeAndPolicy = MerchantTypeAndPolicy.fromJson(merchantAndPolicy);
                		List<NearbyMerchant> nearbyMerchantList = new ArrayList<NearbyMerchant>();
                		JSONArray nearby = merchantAndPolicy.optJSONArray("merchants");
                		
                		if (nearby != null) {
                			for (int n = 0; n < nearby.length(); n++) {
                				JSONObject nearbyMerchant = nearby.optJSONObject(n);
                				if (nearbyMerchant != null) {
	                				NearbyMerchant nm = NearbyMerchant.fromJson(nearbyMerchant, checkinLocation);
	                				// Each merchant takes its group's charging policy, since
	                				// NearbyMerchant.fromJson leaves that field unset.
	                				nm.setChargingPolicy(typeAndPolicy.policy);
	                				nearbyMerchantList.add(nm);
                				}
                			}
                			
                			// Sorts nearest first through compareTo, so merchants left at distance
                			// 0.0 come ahead of any with a positive distance.
                			Collections.sort(nearbyMerchantList);
                		}
                		// A group with no "merchants" array still gets an empty list. If a later
                		// group's key equals an earlier one, put replaces the earlier list: two
                		// groups of type 3 with policy id "p" leave only the second group's
                		// merchants.
                		response.merchantsByPolicy.put(typeAndPolicy, nearbyMerchantList);
                	}
                }
            }
		}
		 
		return response;
	}

}
