/*
 * Plain settings holder for one app component, filled field by field through setters; it extends
 * Observable, but none of its setters call setChanged or notifyObservers, so changing a value does
 * not notify observers.
 */
package de.seltatec.android.core;

import de.seltatec.android.SeltatecAndroidApplication;

import java.util.Observable;

import org.json.JSONObject;

/**
 * One entry of the settings' AppComponents: a screen of the main activity, built from its
 * ControllerClass, with its Parameters.
 */
public class AppComponent extends Observable
{
    /**
     * Public and not set by this class; whoever builds the component assigns it.
     */
    public SeltatecAndroidApplication	application;

    /**
     * Defaults to 0 until setId runs, because no constructor sets it.
     */
    private int							id;
    private String						name;
    private String						controllerClass;
    private String						xibName;
    private String						iconClass;
    /**
     * The booleans stay false until their setters run.
     */
    private boolean						initialSelection;
    private boolean						globalLibraryProvider;
    private boolean						globalSearchProvider;
    private String						subtitle;
    /**
     * getParameters returns this same object, so changes a caller makes to it show up here too.
     */
    private JSONObject					parameters;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getControllerClass()
    {
        return controllerClass;
    }

    public void setControllerClass(String controllerClass)
    {
        this.controllerClass = controllerClass;
    }

    public void setXibName(String xibName)
    {
        this.xibName = xibName;
    }

    public void setIconClass(String iconClass)
    {
        this.iconClass = iconClass;
    }

    public boolean isInitialSelection()
    {
        return initialSelection;
    }

    public void setInitialSelection(boolean initialSelection)
    {
        this.initialSelection = initialSelection;
    }

    public void setGlobalLibraryProvider(boolean globalLibraryProvider)
    {
        this.globalLibraryProvider = globalLibraryProvider;
    }

    public void setGlobalSearchProvider(boolean globalSearchProvider)
    {
        this.globalSearchProvider = globalSearchProvider;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public JSONObject getParameters()
    {
        return parameters;
    }

    public void setParameters(JSONObject parameters)
    {
        this.parameters = parameters;
    }
}
