/*
 * Stores an image's pixel width and height, its horizontal and vertical dots per inch, and an
 * integer format code; the constructor sets all five and the getters only read them.
 */
package net.evsavo.util;

/**
 * Holds the size, resolution and format of an image.
 *
 */

public class ImageInfo
{
	  private int sizeX;
	  private int sizeY;
	  private int dpiX;
	  private int dpiY;
	  /**
	   * An opaque integer; nothing in this class checks or interprets its value.
	   */
	  private int format;


	public ImageInfo(int sizeX, int sizeY, int dpiX, int dpiY, int format)
	{
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.dpiX = dpiX;
		this.dpiY = dpiY;
		this.format = format;
	}


	public int getSizeX()	{
		return sizeX;
	}

	public int getSizeY()	{
		return sizeY;
	}

	public int getDpiX()	{
		return dpiX;
	}

	public int getDpiY()	{
		return dpiY;
	}

	public int getFormat()	{
		return format;
	}

 }
