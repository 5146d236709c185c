package de.seltatec.android.news;

import de.seltatec.android.core.AppComponent;
import de.seltatec.android.news.datasource.NewsDataSource;

/**
 * The news component; its fragment gives it the data source of the current language.
 */
public class AppComponentNews extends AppComponent
{
    private NewsDataSource dataSource;

    public NewsDataSource getDataSource()
    {
        return dataSource;
    }

    public void setDataSource(NewsDataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    /**
     * An article of this component was opened: it is counted as a view of its detail screen.
     */
    public void onArticleOpened(String articleId)
    {
        // Each article counts as its own screen, "Newsartikel " plus the id. A null id gives
        // "Newsartikel null".
        application.statisticsProvider.logScreenView("Newsartikel " + articleId, null);
    }
}
