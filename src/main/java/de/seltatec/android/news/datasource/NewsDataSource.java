/*
 * Base for news sources: subclasses supply getChannels and refresh. They call shouldRefresh to
 * throttle refreshes and must set lastRefresh after a successful one.
 */
package de.seltatec.android.news.datasource;

import de.seltatec.android.core.configuration.ApplicationConfiguration;
import de.seltatec.android.domain.news.NewsChannel;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public abstract class NewsDataSource {
	
	protected ApplicationConfiguration configuration;
	protected JSONObject jsonConfig;
	protected Date lastRefresh;
	protected int refreshIntervalMinutes = 30;
	
	protected boolean shouldRefresh(boolean forceRefresh)
	{
		// With the default 30 minutes the threshold is 1,800,000 ms, so a call 29 minutes after
		// lastRefresh is skipped and one at 30 proceeds; a null lastRefresh always refreshes.
		return (forceRefresh || (lastRefresh == null) || ((lastRefresh != null) && ((new Date()).getTime() - lastRefresh.getTime() >= refreshIntervalMinutes * 60 * 1000 )));	
	}
	
	public NewsDataSource(JSONObject config, ApplicationConfiguration configuration)	
	{
		this.configuration = configuration;
		this.jsonConfig = config;
	}
	
	abstract public ArrayList<NewsChannel> getChannels();
	abstract public void refresh(boolean forceRefresh);
	
}
