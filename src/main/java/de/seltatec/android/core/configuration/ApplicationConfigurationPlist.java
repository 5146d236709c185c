/*
 * Parses a property list text once in the constructor, converts the whole tree to org.json values
 * and keeps the result as root; each getter then reads one top-level key. Authentication and
 * DownloadProvider fall back to an empty object. The other sections give null when their key is
 * missing or holds a value of another type.
 */
package de.seltatec.android.core.configuration;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings read from a property list; dictionaries and arrays are handed out as org.json objects.
 */
public class ApplicationConfigurationPlist extends ApplicationConfiguration
{
    private final JSONObject root;

    public ApplicationConfigurationPlist(String plist) throws JSONException
    {
        try
        {
            // The text is encoded as UTF-8 before parsing. The cast sits inside the try, so a
            // plist whose root is not a dictionary ends in the generic catch below as a
            // JSONException.
            this.root = (JSONObject) toJson(PropertyListParser.parse(plist.getBytes(StandardCharsets.UTF_8)));
        }
        catch(JSONException exception)
        {
            // Rethrown unchanged so the conversion's own message is kept instead of being wrapped
            // a second time.
            throw exception;
        }
        catch(Exception exception)
        {
            throw new JSONException("could not parse the settings: " + exception.getMessage());
        }
    }

    /**
     * Walks the tree depth first: dictionaries and arrays are rebuilt from converted children, so
     * nested sections also come out as JSONObject or JSONArray.
     */
    private static Object toJson(NSObject object) throws JSONException
    {
        if(object instanceof NSDictionary)
        {
            JSONObject json = new JSONObject();

            for(Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet())
            {
                json.put(entry.getKey(), toJson(entry.getValue()));
            }
            return json;
        }
        if(object instanceof NSArray)
        {
            JSONArray json = new JSONArray();

            for(NSObject item : ((NSArray) object).getArray())
            {
                json.put(toJson(item));
            }
            return json;
        }
        if(object instanceof NSNumber)
        {
            NSNumber number = (NSNumber) object;

            switch(number.type())
            {
                // Typed numbers: a plist <true/> becomes Boolean true, <integer>42</integer>
                // becomes Long 42, and a <real> becomes a Double.
                case NSNumber.BOOLEAN:
                    return number.boolValue();
                case NSNumber.INTEGER:
                    return number.longValue();
                default:
                    return number.doubleValue();
            }
        }
        // Every other leaf, such as strings and dates, is stored as the text of its Java value.
        return object.toJavaObject().toString();
    }

    @Override
    public JSONArray getLanguages()
    {
        return root.optJSONArray("Languages");
    }

    @Override
    public JSONArray getAppComponents()
    {
        return root.optJSONArray("AppComponents");
    }

    @Override
    public JSONObject getAuthenticationData()
    {
        JSONObject authentication = root.optJSONObject("Authentication");

        // Never null, so callers can read keys from the result without a null check.
        return authentication != null ? authentication : new JSONObject();
    }

    @Override
    public JSONObject getLoginProviderData()
    {
        return root.optJSONObject("LoginProvider");
    }

    @Override
    public JSONObject getLoginOptions()
    {
        return root.optJSONObject("LoginOptions");
    }

    @Override
    public JSONObject getDownloadProviderData()
    {
        JSONObject downloadProvider = root.optJSONObject("DownloadProvider");

        return downloadProvider != null ? downloadProvider : new JSONObject();
    }

    @Override
    public JSONObject getStoreProviderData()
    {
        return root.optJSONObject("StoreProvider");
    }

    @Override
    public JSONObject getBasketProviderData()
    {
        return root.optJSONObject("BasketProvider");
    }

    @Override
    public JSONObject getStatisticsData()
    {
        return root.optJSONObject("Statistics");
    }

    @Override
    public JSONArray getSettings()
    {
        return root.optJSONArray("Settings");
    }

    @Override
    public JSONObject getShareMenuSettings()
    {
        return root.optJSONObject("ShareMenu");
    }

    @Override
    public JSONArray getInfoPages()
    {
        return root.optJSONArray("InfoPages");
    }
}
