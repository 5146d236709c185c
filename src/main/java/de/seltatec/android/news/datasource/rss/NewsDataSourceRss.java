/*
 * Builds one NewsChannel per entry of the "NewsChannels" configuration array and saves each to the
 * default Realm. Each channel is paired with an RSS channel data source initialized with its id
 * and optional filter. refresh synchronizes these sources in configuration order unless
 * shouldRefresh blocks it.
 */
package de.seltatec.android.news.datasource.rss;

import android.util.Log;

import de.seltatec.android.core.configuration.ApplicationConfiguration;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.news.datasource.NewsChannelDataSource;
import de.seltatec.android.news.datasource.NewsDataSource;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDataSourceRss extends NewsDataSource {

	private ArrayList<NewsChannel> channels = new ArrayList<NewsChannel>();
	private ArrayList<NewsChannelDataSource> channelSources = new ArrayList<NewsChannelDataSource>();

	public ArrayList<NewsChannel> getChannels() 
	{
		return channels;
	}

	@Override
	public void refresh(boolean forceRefresh) {
		if (!shouldRefresh(forceRefresh)) 
		{
			Log.i("SELTATEC", "skipped news synchronisation because of refresh interval");
			return;
		}
		
		// One failing source stops the loop and leaves lastRefresh unchanged, so the next call
		// retries every source regardless of the interval.
		try {
			for (NewsChannelDataSource source : channelSources)
			{
				source.synchronize();
			}
			this.lastRefresh = new Date(); 
		}
		catch (Exception e)
		{
		    Log.d("SELTATEC", "error refreshing newschannels: " + e.getMessage());
		    e.printStackTrace();
		}

	}

	public NewsDataSourceRss(JSONObject config, LibraryProvider libraryProvider, ApplicationConfiguration configuration) throws JSONException
	{
		super(config, configuration);

		// A missing array throws JSONException. Each entry needs Id, Title, Type, Position,
		// Sorting, NumberOfDashboardItems, RequiresGlobalSubscription and Url, and Type and
		// Sorting must match enum constant names exactly or valueOf throws.
		JSONArray channelsConfig = config.getJSONArray("NewsChannels");
		for (int i = 0; i < channelsConfig.length(); i++)
		{
			JSONObject channelConfig = (JSONObject) channelsConfig.get(i);
			
			NewsChannel channel = new NewsChannel();
			channel.setId(channelConfig.getString("Id"));
			channel.setTitle(channelConfig.getString("Title"));
			channel.setChannelType(NewsChannel.ChannelType.valueOf(channelConfig.getString("Type")).getValue());
			channel.setPosition(channelConfig.getInt("Position"));
			channel.setSorting(NewsChannel.Sorting.valueOf(channelConfig.getString("Sorting")).getValue());
			channel.setNumberOfDashboardItems(channelConfig.getInt("NumberOfDashboardItems"));
			channel.setRequiresGlobalSubscription(channelConfig.getBoolean("RequiresGlobalSubscription"));
			channel.setUrl(channelConfig.getString("Url"));
			
			// The list keeps the unmanaged object; the managed copy returned below is used only
			// for its id.
			channels.add(channel);
			
			Realm realm = Realm.getDefaultInstance();
			realm.beginTransaction();
			// An existing stored channel with the same primary key is updated rather than
			// duplicated.
			channel = realm.copyToRealmOrUpdate(channel);
			realm.commitTransaction();
			realm.close();
			
			NewsChannelDataSource channelSource = new NewsChannelDataSourceRss();
			// Filter is optional and defaults to an empty string.
			channelSource.initialize(channel.getId(), channelConfig.optString("Filter", ""), configuration);
			this.channelSources.add(channelSource);
		}
		
	}
	
	
}
