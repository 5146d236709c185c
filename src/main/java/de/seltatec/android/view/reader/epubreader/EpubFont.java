/*
 * Holds a reader font's display name, file path and an enabled flag that can be changed after
 * creation; because it is Serializable, it can be put into a Bundle or Intent extra.
 */
package de.seltatec.android.view.reader.epubreader;

import java.io.Serializable;

public class EpubFont implements Serializable
{
    private String name;
    private String path;
    private boolean enabled;

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public EpubFont(String name, String path, boolean enabled) {
        this.name = name;
        this.path = path;
        this.enabled = enabled;
    }
}
