package net.evsavo.datasource;

import java.io.InputStream;

/**
 * An input stream together with a name.
 */
public class NamedStream
{
	private InputStream stream;
	private String name;
	
	/**
	 * Stores both values as given, with no null check. This class never reads, resets or closes
	 * the stream.
	 */
	public NamedStream(InputStream stream, String name)
	{
		this.stream = stream;
		this.name = name;
	}

    /**
     * Get the stream of data.
     * @return the stream.
     */
    public InputStream getStream()
    {
        return(stream);
    }


    /**
     * Get the name of the stream.
     * @return the name of this element.
     */
    public String getName()
    {
        return(this.name);
    }
}
