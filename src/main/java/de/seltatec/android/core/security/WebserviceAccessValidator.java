/*
 * Appends an MD5 checksum to a request URL, computed from a secret and chosen parameters.
 * Parameters come from the query string when the URL has a '?', otherwise from /name/value path
 * segments; they are sorted by name and joined after the secret before hashing, and the checksum
 * is attached in the URL's own style.
 */
package de.seltatec.android.core.security;

import android.net.Uri;

import de.seltatec.android.core.utils.encryption.MD5Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Generate an encoded url including secured checksum for SERVLETS (QUERY based params and REST based params)
 */
public class WebserviceAccessValidator {

    /**
     * propertiesToHash limits which query parameters count (null takes all of them) and is
     * required for path-style URLs. Example: secret "s" with "...?b=2&a=1" and a null list hashes
     * "sa1b2" and returns "...?b=2&a=1&checksum=" followed by the hash.
     */
    public static String signUrl(String url, String secret, ArrayList<String> propertiesToHash) throws UnsupportedEncodingException {
        HashMap<String, String> properties = new HashMap<>();
        Uri requestUrl = Uri.parse(url);
        if (url.contains("?")) {
            // Android's Uri returns decoded values, and only the first value of a repeated key.
            for (String key : requestUrl.getQueryParameterNames()) {
                // check if we use this property-key
                if ((propertiesToHash == null) || (propertiesToHash.contains(key)))
                    properties.put(key, requestUrl.getQueryParameter(key));
            }
        }
        else if (propertiesToHash == null) {
            throw new RuntimeException("propertiesToHash required when using request signing with url in REST format");
        }
        else {
            // parse properties in rest format
            for (String key : propertiesToHash) {
                // Takes the shortest text after /key/ up to the next slash or the end: key "id" in
                // "/id/42/lang/de" gives "42". If the key occurs more than once, the last match
                // stays in the map.
                Pattern pattern = Pattern.compile("/" + key + "/(.*?)(/|$)");
                Matcher matcher = pattern.matcher(url);
                while (matcher.find()) {
                    properties.put(key, URLDecoder.decode(matcher.group(1), "UTF-8"));
                }
            }
        }
        // sort properties
        TreeMap<String, String> sortedProperties = new TreeMap<>(properties);

        // concat for md5 and attach secret
        String concat = secret;
        // TreeMap orders keys in natural String order, so parameter order in the URL does not
        // change the hash; StringUtils.join writes a null value as an empty string.
        for (Map.Entry<String, String> entry : sortedProperties.entrySet()) {
            concat = StringUtils.join(new String[]{concat, entry.getKey(), entry.getValue()});
        }

        // hash
        String checksum = MD5Utils.md5(concat);

        // build new url
        return url + (url.contains("?") ? "&checksum=" : "/checksum/") + checksum;
    }
}
