package com.lemon.chess;

/** Ids of this app and its ad positions at the ad SDK. */
public class AdConfig {
	/**
	 * ChessMainTest expects appId in the SDK's init log and bannerPosId in its loadAd log.
	 */
	public static final String appId = "1000000001";
	public static final String bannerPosId = "1000000002";
	public static final String insertPosId = "1000000003";
}
