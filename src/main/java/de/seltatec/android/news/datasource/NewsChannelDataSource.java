package de.seltatec.android.news.datasource;

import de.seltatec.android.core.configuration.ApplicationConfiguration;

/**
 * The source of one news channel's articles: it fills the stored channel with its feed.
 */
public abstract class NewsChannelDataSource {

	protected String channelId;
	protected String filter;
	protected ApplicationConfiguration configuration;

	/**
	 * Must run before synchronize, since subclasses read channelId, which is null until this is
	 * called.
	 */
	public void initialize(String channelId, String filter, ApplicationConfiguration configuration)
	{
		this.channelId = channelId;
		this.filter = filter;
		this.configuration = configuration;
	}

	abstract public void synchronize() throws Exception;
}
