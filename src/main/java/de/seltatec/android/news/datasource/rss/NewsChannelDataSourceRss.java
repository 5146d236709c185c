package de.seltatec.android.news.datasource.rss;

import de.seltatec.android.news.datasource.NewsChannelDataSource;

/**
 * A channel whose articles come from its RSS feed (the channel's Url).
 */
public class NewsChannelDataSourceRss extends NewsChannelDataSource {

	@Override
	public void synchronize() throws Exception
	{
		// A new parser is made on every sync, and only channelId is passed to it.
		new NewsParserRss().parseChannel(channelId);
	}
}
