/*
 * Declares only accessors in three groups: general item fields, TV fields and VOD fields. It holds
 * no state and needs no call order.
 */
package com.vallenex.android.interfaces;

public interface AbsWsMapper {
	public String getUri();
	public String getTitle();
	public String getThumbnail();
	public String getChildren();

	/**
	 * TV group. Only getTvChannelId and getTvStartTime lack a VOD counterpart, and flag-like
	 * fields such as getTvHd are still typed String.
	 */
	public String getTvChannelId();
	public String getTvCast();
	public String getTvCc();
	public String getTvStartTime();
	public String getTvDuration();
	public String getTvPlaybackUrl();

	public String getTvBookmark();
	public String getTvDetails();
	public String getTvGenre();
	public String getTvHd();
	public String getTvYear();
	public String getTvRating();
	public String getTvCredits();
	public String getTvCreditsRole();
	public String getTvPlaybackId();
	public String getTvProtocol();

	public String getVodCast();
	public String getVodCc();
	public String getVodDuration();
	public String getVodPlaybackUrl();

	public String getVodBookmark();
	public String getVodDetails();
	public String getVodGenre();
	public String getVodHd();
	public String getVodYear();
	public String getVodRating();
	public String getVodCredits();
	public String getVodCreditsRole();
	/**
	 * getVodPrice and getVodTrailerUrl have no TV counterpart.
	 */
	public String getVodPrice();
	public String getVodPlaybackId();
	public String getVodProtocol();
	public String getVodTrailerUrl();
}
