package de.seltatec.android.core.events;

import org.json.JSONObject;

/**
 * Posted when the app language was chosen; forced asks the screens to drop their language
 * dependent data.
 */
public class ApplicationLanguageChangedEvent
{
    private JSONObject language;
    /**
     * False by default, so listeners keep their language dependent data unless this is set.
     */
    private boolean forced;

    public JSONObject getLanguage()
    {
        return language;
    }

    public void setLanguage(JSONObject language)
    {
        this.language = language;
    }

    public boolean isForced()
    {
        return forced;
    }

    public void setForced(boolean forced)
    {
        this.forced = forced;
    }
}
