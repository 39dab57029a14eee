/*
 * Caches the first, location- and weather-dependent expansion pass of an ad URL template, with the
 * limits passed to SimpleCache as constants. A miss is loaded by running CachedExpander over the
 * ExpandParams passed as source.
 */
package com.weather.Weather.ads;

import com.weather.dal.cache.SimpleCache;
import com.weather.dal.cache.SimpleKey;

public class AdRequestCache extends SimpleCache<SimpleKey, String> {
	private static final int MAXIMUM_SIZE = 10;
	private static final int EXPIRATION_IN_MINUTES = 5;

	public AdRequestCache() {  
		super(EXPIRATION_IN_MINUTES, MAXIMUM_SIZE, new SimpleLoader<SimpleKey, String>() {
			@Override
			public String load(SimpleKey key, Object cacheVersion, Object source) {
				ExpandParams params = (ExpandParams) source;
				return new AdsAndBeaconsMacroExpander.CachedExpander(params.getTarget(),
						params.getConfig(),
						params.getContext(),
						params.getLoc(),
						params.getCc(),
						params.getDaily(),
						params.getSev(),
						params.getAdProperties(),
						params.getNow()).expand();
			}
		}, null);
	}

	public String retrieve(ExpandParams params) {
		// The key uses only the location nickname, or "NONE" when there is no location, and the
		// target template, so no other field of params varies the key.
		String nickname = params.getLoc() == null ? "NONE" : params.getLoc().getNickname();
		return super.retrieve(new SimpleKey(nickname, params.getTarget()), params);
	}


}
