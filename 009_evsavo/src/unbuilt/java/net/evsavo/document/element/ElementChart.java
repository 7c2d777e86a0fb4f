package net.evsavo.document.element;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.document.model.DocumentPartProps;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.IChartPart;

/**
 * A chart; unlike an ElementPict where the image is just data, the chart carries
 * its part files and relationships.
 * 
 */
public class ElementChart extends ElementPict implements IChartPart
{
	/**
	 * Name to refer to the chart file within its package (OOXML).
	 */
	private String chartFile;

	/**
	 * Name to refer to the UserShapes file within its package (OOXML).
	 */
	private String userShapesFile;

	/**
	 * True if the chart is tagged.
	 */
	private boolean tagged;

	/**
	 * Binary files to include with the chart's part file; key is the name.
	 */
	private HashMap partData = new HashMap();

	/**
	 * Map of relationship ID to the index of a file in the document header.
	 */
	private HashMap relIndexes = new HashMap();

	/**
	 * Index of the user shapes file in the document header; null if none.
	 */
	private Integer userShapesIndex = null;

	/**
	 * Xml for the relationships file to this chart. This is a copy that we update and save
	 * when the time comes.
	 */
	private String relsXml;

	/**
	 * Create a new ElementChart.
	 * 
	 * @param old
	 */

	public ElementChart(final ElementChart old)
	{
		// Chart fields are copied after the picture state. partData and relIndexes are copied
		// into new maps rather than shared with old.
		super(old);
		copyFrom(old);
	}

	/**
	 * Create a new ElementChart.
	 * 
	 * @param old
	 */

	public ElementChart(final ElementPict old)
	{
		// Only picture state is copied. The chart starts with empty partData and relIndexes, a
		// null userShapesIndex and null file names.
		super(old);
	}

	/**
	 * Make a new copy of this element.
	 * 
	 * @param newParent
	 *          The new parent.
	 * @param newLength
	 *          The copy's length within the section.
	 * 
	 * @return The copy created.
	 */
	public ElementChart cloneAt(final int newParent, final int newLength)
	{
		return new ElementChart(this);
	}

	/**
	 * Set the content of this element to be the same as the one passed in (all bits).
	 * This will not copy children or parent fields.
	 * 
	 * @param old
	 *          The element to copy from.
	 */
	public void copyFrom(final ElementChart old)
	{
		chartFile = old.chartFile;
		userShapesFile = old.userShapesFile;
		tagged = old.tagged;
		relsXml = old.relsXml;
		// Separate maps: shiftRelIndexes or addRelIndex on one chart does not change the other.
		partData = new HashMap(old.partData);
		relIndexes = new HashMap(old.relIndexes);
		userShapesIndex = old.userShapesIndex;
	}

	/**
	 * @return The type of this element.
	 * 
	 * @see net.evsavo.document.element.Element#getType()
	 */
	@Override
	public int getType()
	{
		return 32;
	}

	/**
	 * Name to refer to the chart file within its package (OOXML).
	 * 
	 * @return Name to refer to the chart file within its package (OOXML).
	 */
	@Override
	public String getXml()
	{
		return chartFile;
	}

	/**
	 * Name to refer to the chart file within its package (OOXML).
	 * 
	 * @param chartFile
	 *          Name to refer to the chart file within its package (OOXML).
	 */
	@Override
	public void setXml(String chartFile)
	{
		this.chartFile = chartFile;
	}

	/**
	 * Not implemented.
	 * 
	 * @param name
	 *          ignored.
	 */
	@Override
	public void setRelationshipId(String name)
	{
		// Always throws; the chart's relationships are kept in relsXml instead.
		throw new RuntimeException("Not implemented.");
	}

	/**
	 * name of any custom shapes this chart uses, or null if none.
	 * 
	 * @return the name to refer to the UserShapes file within its package
	 *         (OOXML).
	 */
	@Override
	public String getName()
	{
		return userShapesFile;
	}

	/**
	 * Name to refer to the UserShapes file within its package (OOXML).
	 * 
	 * @param name
	 *          Name to refer to the UserShapes file within its package
	 *          (OOXML).
	 */
	@Override
	public void setName(String name)
	{
		userShapesFile = name;
	}

	/**
	 * True if the chart is tagged.
	 * 
	 * @return the tagged
	 */
	@Override
	public boolean isTagged()
	{
		return tagged;
	}

	/**
	 * True if the chart is tagged.
	 * 
	 * @param tagged
	 *          the tagged to set
	 */
	@Override
	public void setTagged(boolean tagged)
	{
		this.tagged = tagged;
	}

	/**
	 * add a binary file to include with a chart element.
	 * 
	 * @param name
	 *          Part file name to refer to a separate part file within its
	 *          package (OOXML).
	 * @param data
	 */
	public void addPartData(final String name, final byte[] data)
	{
		partData.put(name, data);
	}

	/**
	 * Binary files to include with the chart's part file; key is the name.
	 * 
	 * @return
	 */
	@Override
	public HashMap getCellValues()
	{
		return partData;
	}

	/**
	 * Add the index of a file in the document header for a relationship ID.
	 * 
	 * @param index
	 * @param name
	 *          name / key = index.get(name)
	 */
	public void addRelIndex(int index, String name)
	{
		relIndexes.put(name, index);
	}

	/**
	 * Map of relationship ID to the index of a file in the document header.
	 * 
	 * @return
	 */
	@Override
	public HashMap getCellFormats()
	{
		return relIndexes;
	}

	/**
	 * Update the relationships file for the chart for any embedded items, etc. 
	 * So it doesn't point to nonexisting names. This will only update entries 
	 * added with addRelIndex.
	 */
	public void updateChartRelationships(DocHeader header)
	{
		XmlDocument doc;
		XmlElement2 elm;
		String name, s, base;
		DocHeader.PictData pict;
		// Each entry re-parses relsXml through getTitle, and setRelsXml stores the result before
		// the next pass. Each rewrite therefore builds on the previous one. relsXml must hold the
		// relationships XML before this runs.
		for (Object o : relIndexes.entrySet())
		{
			Map.Entry map = (Map.Entry)o;
			name = (String)map.getKey();
			pict = header.getPicture((Integer)map.getValue());
			try
			{
				doc = XmlDocument.parse(new ByteArrayInputStream(getTitle().getBytes("UTF8")));
			}
			catch (Exception e)
			{
				throw new RuntimeException("Unexpected error processing chart relationship XML.");
			}
			elm = (XmlElement2)doc.selectNodeWithNamespace("ns", "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship[@Id = '" + name + "']");
			s = elm.readAttributeValue("Target");
			// Keeps the folder part of the target up to and including the last '/' and replaces
			// only the file name. For example, "../media/image1.png" with new name "image7.png"
			// becomes "../media/image7.png". A target with no '/' gives an empty base, so the
			// target becomes just the new name.
			base = s.substring(0, s.lastIndexOf('/') + 1);
			elm.setAttribute("Target", base + pict.getName3());
			setRelsXml(doc.getXml());
		}
	}

	/**
	 * @param partData
	 *          the partData to set
	 */
	public void setPartData(HashMap partData)
	{
		this.partData = partData;
	}

	/**
	 * Shift all relationship indexes by the given offset.
	 * 
	 * @param offset
	 */
	public void shiftRelIndexes(int offset)
	{
		// Changing entry values during iteration is allowed because the map's keys are not
		// changed.
		for (Object o : relIndexes.entrySet())
		{
			Map.Entry map = (Map.Entry)o;
			// For example, index 3 with offset 10 becomes 13.
			map.setValue((Integer)map.getValue() + offset);
		}
	}

	/**
	 * Set the index of the user shapes file in the document header.
	 * 
	 * @param index
	 */
	public void setUserShapesIndex(int index)
	{
		userShapesIndex = index;
	}

	/**
	 * Get the user shapes index.
	 * 
	 * @return the user shapes index.
	 */
	@Override
	public int getSeriesCount()
	{
		// The value is unboxed, so setUserShapesIndex must have been called first; with no index
		// set this throws NullPointerException.
		return userShapesIndex;
	}

	/**
	 * Update the relationships file for the chart so it point to the correct drawing file. 
	 */
	public void updateUserShapes(DocHeader header)
	{
		// A chart without user shapes has nothing to rewrite, and relsXml stays as it is.
		if (userShapesIndex == null)			// there isn't one
			return;
		
		XmlDocument doc;
		XmlElement2 elm;
		String s, base;
		try
		{
			doc = XmlDocument.parse(new ByteArrayInputStream(getTitle().getBytes("UTF8")));
		}
		catch (Exception e)
		{
			throw new RuntimeException("Unexpected error processing chart relationship XML.");
		}
		elm = (XmlElement2)doc.selectNodeWithNamespace("ns", "http://schemas.openxmlformats.org/package/2006/relationships", 
			"//ns:Relationship[@Type = 'http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes']");
		s = elm.readAttributeValue("Target");
		base = s.substring(0, s.lastIndexOf('/') + 1);
		// The folder part of the Target is kept and the file name is replaced by the header's binary file name.
		elm.setAttribute("Target", base + header.getBinaryFile(userShapesIndex).name);
		setRelsXml(doc.getXml());
	}

	/**
	 * add the set number to shift the userShapesIndex by. see setUserShapesIndex.
	 * 
	 * @param offset
	 */
	public void shiftUserShapesIndex(int offset)
	{
		// Nothing to shift when there is no user shapes file.
		if (userShapesIndex == null)
			return;
		userShapesIndex += offset;
	}

	/**
	 * Set the relationships file XML for the chart.
	 * 
	 * @param relsXml
	 *          the relationships file XML to set
	 */
	public void setRelsXml(String relsXml)
	{
		this.relsXml = relsXml;
	}

	/**
	 * This is the chart relationship file so that you can extract any meta data needed.
	 * 
	 * @return The chart relationship file.
	 */
	@Override
	public String getTitle()
	{
		return relsXml;
	}

	/**
	 * @return the name used to query this kind of element.
	 */
	@Override
	public String queryableName()
	{
		return "charts";
	}

	/**
	 * Create ElementChart - set values from props. 
	 * 
	 * @param props 
	 *          attribute/value pairs
	 */
	public ElementChart(DocumentPartProps props)
	{
		super(props);
		if (props.partName != null)
			chartFile = props.partName;
		if (props.partType != null)
			userShapesFile = props.partType;
		if (props.compressed != null)
			tagged = props.compressed;
		if (props.relations != null)
			partData = props.relations;
		if (props.relIndexes != null)
			relIndexes = props.relIndexes;
		if (props.partIndex != null)
			userShapesIndex = props.partIndex;
		if (props.partPath != null)
			relsXml = props.partPath;
	}

	/**
	 * Make a new copy of this element.
	 *
	 * @param newParent New parent.
	 * @param newLength The copy's length within the section.
	 * @return The copy created.
	 */
	@Override
	public ElementPict copy(final int newParent, final int newLength)
	{
		return cloneAt(newParent, newLength);
	}

	/**
	 * Make a duplicate of this element.
	 *
	 * @param newParent New parent.
	 * @param index index of the new element.
	 * @return the duplicate element.
	 */
	@Override
	public Element duplicate(final int newParent, final int index)
	{
		return cloneAt(newParent, index);
	}


}
