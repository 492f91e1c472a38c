/*
 * Stand-in for AdColony's video ad (an outside ad service, not rebuilt here): one zone's ad, see
 * AdColony.
 */
package com.jirbo.adcolony;

public class AdColonyVideoAd {
	private final String zoneId;

	/** The app's default zone. */
	public AdColonyVideoAd() {
		this(AdColony.defaultZone());
	}

	public AdColonyVideoAd(String zoneId) {
		this.zoneId = zoneId;
	}

	public boolean getV4VCAvailable() {
		return AdColony.zone(zoneId) != null;
	}

	public int getV4VCAmount() {
		AdColony.Zone zone = AdColony.zone(zoneId);
		return zone == null ? 0 : zone.amount;
	}

	public int getV4VCPlayCap() {
		AdColony.Zone zone = AdColony.zone(zoneId);
		return zone == null ? 0 : zone.playCap;
	}

	public int getV4VCPlays() {
		AdColony.Zone zone = AdColony.zone(zoneId);
		return zone == null ? 0 : zone.plays;
	}

	public void showV4VC(AdColonyVideoListener listener) {
		AdColony.play(zoneId, listener, true);
	}

	public void show(AdColonyVideoListener listener) {
		AdColony.play(zoneId, listener, false);
	}
}
