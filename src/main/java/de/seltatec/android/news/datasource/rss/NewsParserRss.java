/*
 * Downloads one channel's RSS feed and replaces that channel's stored articles in Realm. The
 * channel is looked up by id, and its URL is fetched through Retrofit. Its old articles are
 * deleted and new ones are created from each feed item inside one transaction, with extra fields
 * chosen by channel type. Errors are logged and the Realm instance is closed at the end.
 */
package de.seltatec.android.news.datasource.rss;

import android.util.Log;

import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;

import io.realm.Realm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Response;

public class NewsParserRss {
	
	/**
	 * The Z pattern accepts offsets like +0000 but not a literal Z, which is why feed dates get
	 * their trailing Z rewritten below.
	 */
	private final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private final SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	
	public void parseChannel(String channelId) {
		final Realm realm = Realm.getDefaultInstance();
		// The channel must already be stored under this id, or the next line throws.
		final NewsChannel channel = realm.where(NewsChannel.class).equalTo("id", channelId).findFirst();
	    
		String url = channel.getUrl();
		
		RssService service = 
				RetrofitBuilder
					.createRetrofit(url, null, null)
					.create(RssService.class);

		// The absolute URL is passed as @Url, so Retrofit requests it directly rather than
		// resolving it against the base.
		Call<RssResponse> call = service.getFeed(url);
	    try
	    {
	    	Response<RssResponse> response = call.execute();
			// On a non-success response only a log line is written, and the stored articles stay
			// as they were.
			if (!response.isSuccessful()) {
				Log.d("SELTATEC", "error during feed parsing");
				
			} else {
				
				
				// Deletion and insertion share one transaction, so readers see either the old set
				// or the complete new one.
				realm.beginTransaction();
				// remove the channel's previous articles
				realm
					 .where(NewsArticle.class)
					 .equalTo("newsChannel.id", channelId)
					 .findAll()
					 .deleteAllFromRealm();
				
				RssResponse rssResponse = response.body();
				
				for (RssResponse.FeedItem item : rssResponse.getChannel().getItems())
				{
					String itemId = item.getGuid();
					// primary key combines channel id and item id
					NewsArticle article = realm.createObject(NewsArticle.class, channelId + "_" + itemId);
					
					article.setTitle(StringUtils.normalizeSpace(item.getTitle()));

					// The short text prefers the description and falls back to the content; the
					// long text below does the reverse.
					String shorttext = ""; 
					if (StringUtils.isNotEmpty(item.getDescription())) {
						shorttext = item.getDescription();
					}
					
					if (StringUtils.isEmpty(shorttext) && StringUtils.isNotEmpty(item.getContent())) {
						shorttext = item.getContent();
					}
					
					article.setShorttext(shorttext);
					
					String longtext = "";
					if (StringUtils.isNotEmpty(item.getContent())) {
						longtext = item.getContent();
					}
					
					if (StringUtils.isEmpty(longtext) && StringUtils.isNotEmpty(item.getDescription())) {
						longtext = item.getDescription();
					}
					
					article.setLongtext(longtext);
					
					Date pubDate = null;
					// A trailing "Z" becomes "+0000". The ISO form is tried first, then RFC 822,
					// and if both fail the publication date stays null; a missing pubDate throws
					// and aborts the parse.
					String dateString = item.getPubDate().replaceAll("Z$", "+0000");
					
					try {
						pubDate = isoDateFormat.parse(dateString);
					} catch (ParseException e) {
						try {
							pubDate = rfc822DateFormat.parse(dateString);
						} catch (ParseException e1) {
							Log.e("SELTATEC", "could not parse date: " + item.getPubDate());
							e1.printStackTrace();
						}
					}
					
					article.setPublicationDate(pubDate);
					
					// Validity dates parse only as RFC 822, and any failure is swallowed. This can
					// leave validFrom set but validTo unset when only the second value fails.
					try {
						String validFromString = item.getValidFrom().replaceAll("Z$", "+0000");
						String validToString = item.getValidTo().replaceAll("Z$", "+0000");
						article.setValidFrom(rfc822DateFormat.parse(validFromString));
						article.setValidTo(rfc822DateFormat.parse(validToString));
					}
					catch (Exception e) {
						// ignore
					} 
							
					article.setExternalUrl(item.getLink());
					article.setNewsChannel(channel);
					
					List<RssResponse.FeedItem.Enclosure> enclosures = item.getEnclosures();
					if (enclosures != null)
					{
						boolean imageFound = false;
						boolean videoFound = false;
						// The first image/jpeg enclosure fills both image URLs and the first
						// video/mp4 fills the video URL. Enclosures with a null type or URL are
						// skipped, and the loop stops once both are found.
						for (RssResponse.FeedItem.Enclosure e : enclosures)
						{
							if ((e.getType() != null) && (e.getUrl() != null)) {
								if (e.getType().equals("image/jpeg") && !imageFound) {
									article.setImageUrlSmall(e.getUrl());
									article.setImageUrlBig(e.getUrl());
									
									imageFound = true;
								}
								if (e.getType().equals("video/mp4") && !videoFound) {
									article.setVideoUrl(e.getUrl());
									
									videoFound = true;
								}
								if (imageFound && videoFound){
									break;
								}
							}
						}
					}

					// For YouTube and Vimeo channels the item link overrides any enclosure video.
					if (channel.getChannelType() == NewsChannel.ChannelType.YOUTUBE.getValue() || channel.getChannelType() == NewsChannel.ChannelType.VIMEO.getValue())	
					{
						article.setVideoUrl(article.getExternalUrl());
					}
					
					if (channel.getChannelType() == NewsChannel.ChannelType.EVENTS.getValue())	
					{	
						article.setLocationName(item.getLocationName());
						article.setLocationStreet(item.getLocationStreet());
						article.setLocationZip(item.getLocationZip());
						article.setLocationCity(item.getLocationCity());
						
						article.setLocationLatitude(item.getLocationLatitude());
						article.setLocationLongitude(item.getLocationLongitude());
					}
					
					if (channel.getChannelType() == NewsChannel.ChannelType.WEBINARS.getValue())	
					{	
						// Webinars count as valid only until their publication time.
						article.setValidTo(article.getPublicationDate());
					}
					
					if (channel.getChannelType() == NewsChannel.ChannelType.CONTACTS.getValue())	
					{	
						article.setContactArea(item.getContactArea());
						article.setContactStreet(item.getContactStreet());
						article.setContactZip(item.getContactZip());
						article.setContactCity(item.getContactCity());
						article.setContactEmail(item.getContactEmail());
						article.setContactPhone(item.getContactPhone());
						article.setContactMobile(item.getContactMobile());
						article.setContactFax(item.getContactFax());
					}
					
					// Every article is stored, but only those whose validTo is now or later are
					// linked to the channel. A null validTo throws here and aborts the parse.
					if (article.getValidTo().compareTo(new Date()) >= 0)
					{
						// to be displayed
						channel.getNewsArticles().add(article);
					}
				}
				
				
				realm.commitTransaction();
			}

		}
		catch (Exception e) 
		{
		    Log.d("SELTATEC", "general error during feed parsing: " + e.getMessage());
		    e.printStackTrace();
		}
		finally {
			// Runs on every path through the try, including the error-response branch.
			realm.close();
		}
	    
	}
	
}
