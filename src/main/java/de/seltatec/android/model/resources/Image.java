/*
 * An image file with an alignment defaulting to LEFT and a caption. clone uses File.clone, whose
 * Object.clone shallow copy keeps the runtime type, so the cast to Image holds.
 */
package de.seltatec.android.model.resources;

public class Image extends File {

	public enum Align { LEFT, RIGHT, CENTER, BOTTOM };
	private Align align = Align.LEFT;
	
	public Image clone()  
	{  
	    return (Image)super.clone();
	}
	private String caption;

	/**
	 * @return the caption
	 */
	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
	
}
