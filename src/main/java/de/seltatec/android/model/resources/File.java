package de.seltatec.android.model.resources;

import java.io.Serializable;

public class File implements Serializable, Cloneable {

	private String name;
	private String path;
	private String description = "";
	public enum Location { OFFLINE, ONLINE};
	private Location location = Location.OFFLINE;
	
	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	/**
	 * @return the location
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
		
	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * @param location the location to set
	 */
	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Shallow copy: fields are shared with the original, which is fine for the strings and enum
	 * held here.
	 */
	public File clone()  
	{  
	    File result = null;
		try {
			result = (File)super.clone();
	    }
	    catch(CloneNotSupportedException e) 
	    { 
	        // Cannot occur since the class implements Cloneable; it is wrapped only to satisfy the
	        // checked exception.
	        throw new RuntimeException(e); 
	    }
	    return result; 	
	}

}
