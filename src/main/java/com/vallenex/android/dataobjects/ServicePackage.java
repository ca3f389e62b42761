/*
 * Holds, as a static singleton, the features enabled by the active service package. instantiate
 * parses a JSON config whose "packages.package" entry may be an array or a single object. It
 * builds a FeatureList for each named package and selects the one named by "activePackage".
 * getInstance exposes the result and throws until instantiate has run. has() and getFeatures()
 * query the active list, while getPackage looks up any parsed package by name.
 */
package com.vallenex.android.dataobjects;

import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service package
 *
 */
public class ServicePackage {
	
	private static final String TAG = ServicePackage.class.getSimpleName();
	private static ServicePackage mInstance;
	
	private HashMap<String, FeatureList> mAvailableFeatureSets = new HashMap<String, FeatureList>();
	private String mActivePackageName;	
	private FeatureList mCurrentFeatureSet;
	
	protected ServicePackage(JSONObject json) {
		JSONObject packages = json.optJSONObject("packages");
		// A missing "packages" entry leaves no packages, so the active set becomes an empty list.
		if (packages != null) {
			JSONArray pacs = packages.optJSONArray("package");
			// A single package may arrive as an object instead of an array; wrapping it in a
			// one-element array lets the loop below handle both forms.
			if (pacs == null) {
				JSONObject pack = packages.optJSONObject("package");
				if (pack != null) {
					pacs = new JSONArray();
					pacs.put(pack);
				}
			}
			if (pacs != null) {
				for (int i = 0, cnt = pacs.length(); i < cnt; i++) {
					JSONObject pack = pacs.optJSONObject(i);
					if (pack != null) {
						// Packages without a name are skipped, and a repeated name replaces the
						// earlier list.
						String packName = pack.optString("name", null);
						if (packName != null) {
							FeatureList features = new FeatureList();
							JSONObject featuresJSON = pack.optJSONObject("features");
							if (featuresJSON != null) {
								JSONArray feats = featuresJSON.optJSONArray("feature");
								if (feats != null) {
									for (int j = 0, fcnt = feats.length(); j < fcnt; j++) {
										JSONObject jsonObject = feats.optJSONObject(j);
										if (jsonObject != null) {
											String featureName = jsonObject.optString("name");
											if (featureName != null) {
												// Feature names must match an enum key exactly, so
												// "VOD Catalog" maps to VOD; unknown names are
												// logged and dropped.
												Feature feature = Feature.getByKey(featureName);
												if (feature != null) {
													features.add(feature);
												} else {
													ItvLog.d(TAG, "Unknown feature " + featureName);
												}
											}
										}
									}
								}
							}
							mAvailableFeatureSets.put(packName, features);
						}
					}
				}
			}
		}			
		mActivePackageName = json.optString("activePackage", null);
		// If activePackage is absent or names no parsed package, an empty FeatureList is used, so
		// has() returns false instead of failing.
		mCurrentFeatureSet = mAvailableFeatureSets.get(mActivePackageName);
		if (mCurrentFeatureSet == null) {
			mCurrentFeatureSet = new FeatureList();
		}
	}
	
	public static void instantiate(JSONObject json) {
		// Each call replaces the previous instance.
		mInstance = new ServicePackage(json);
	}
	
	
	public static boolean isInstantiated() {
		// The constructor always leaves mCurrentFeatureSet non-null, so this is true once
		// instantiate has run.
		return(mInstance != null && mInstance.mCurrentFeatureSet != null);
	}
	
	
	/**
	 * Singleton method for the instantiated service package
	 * @throws InstantiationException
	 */
	public static ServicePackage getInstance() throws InstantiationException {
		if (mInstance == null) {
			throw new InstantiationException(ServicePackage.class.getSimpleName() + " is not instantiated");
		}
		return mInstance;
	}
	
	
	public boolean has(Feature feature) {
		return mCurrentFeatureSet.contains(feature);
	}
	
	
	public FeatureList getFeatures() {
		return mCurrentFeatureSet;
	}
	
	
	public Set<String> getServicePackages() {
		// Returns the map's key view of package names parsed from the config.
		return mAvailableFeatureSets.keySet();
	}
	
	
	public FeatureList getPackage(String packageName) {
		return mAvailableFeatureSets.get(packageName);
	}
	
	
	public static enum Feature {
		EPG("EPG"), VOD("VOD Catalog"), REMOTE_SCHEDULER("Remote Scheduling Mobile"), PLAYBACK("Video playback"), MSE("Multiscreen Experience"), SOFT_REMOTE("Soft Remote Control"), RECOMMENDATIONS("Recommendations");
	
		private String mKey;
		
		private Feature(String key) {
			mKey = key;
		}
		
		
		public String getKey() {
			return mKey;
		}
		
		
		public static Feature getByKey(String key) {
			Feature result = null;
			for (Feature f : Feature.values()) {
				// A linear search over the enum values that returns null when no key matches.
				if (f.getKey().equals(key)) {
					result = f;
					break;
				}
			}
			return result;
		}
	}
	
	
	public class FeatureList extends ArrayList<Feature> {

		private static final long serialVersionUID = 1L;
		
		@Override
		public boolean equals(Object o) {
			// Order does not matter: two lists with the same features in a different order are
			// equal, because hashCode sums the elements' hash codes.
			return (o != null && o instanceof FeatureList && hashCode() == o.hashCode());
		}
		
		@Override
		public int hashCode() {
			int result = 0;
			for (Feature f : this) {
				result += f.hashCode();
			}
			return result;
		}
		
	}
}
