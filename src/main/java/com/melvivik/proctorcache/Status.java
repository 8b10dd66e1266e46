package com.melvivik.proctorcache;

/**
 * Defines the various levels of status for entries, sessions, etc.
 */
public enum Status
{
	/**
	 * OK: no problems detected or warnings detected.
	 */
	OK( "OK", 0, "images/green_icon.png"),
	
	/**
	 * WARNING_LOW: a warning that indicates a problem has occured that is not a problem now, 
	 * but it could be in the future.
	 */
	WARNING_LOW( "Warning", 1, "images/yellow_icon.png"),
		
	/**
	 * WARNING_MED: a warning that indicates a problem has occurred and will be a problem in the 
	 * future.  The cost of fixing now is small, but grows in the future.
	 */
	WARNING_MED( "Warning", 2, "images/yellow_icon.png"),
	
	/**
	 * WARNING_HIGH: a warning that indicates a problem has occurred and must be fixed before 
	 * the current test has any chance to succeed.
	 */
	WARNING_HIGH( "Warning", 3, "images/yellow_icon.png"),
	
	/**
	 * CRITICAL: a critical error has occurred and must be fixed immediately
	 */
	CRITICAL( "Critical", 4, "images/red_icon.png");
	
	private String name;
	
	private int level;
	
	private String imageName;

	private Status( String name, int level, String imageName)
	{
		this.name = name;
		
		this.level = level;
		
		this.imageName = imageName;
	}

	/**
	 * Get the image name for the status icon
	 * 
	 * @return the image name
	 */
	public String getImageName()
	{
		return (imageName);
	}
	
	/**
	 * Get the numeric severity of the status level
	 * 
	 * @return the level
	 */
	public int getLevel()
	{
		return (level);
	}

	/**
	 * Get the display name of the status level
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return (name);
	}
}
