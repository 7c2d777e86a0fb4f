package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

/**
 * Interface for providing access to PresentationML nodes for captured PowerPoint document parts.
 */
public interface PresentationMLSource
{
    /**
     * Returns the PresentationML node which represents the PowerPoint node.
     *
     * @return The PresentationML node which represents the Powerpoint node.
     */
    public XmlElement2 generatePresentationML();
}
