/*
 * Marks a data set for binding as an XML element named Dataset, with field access, and as a JSON
 * object with upper camel case property names. It holds no data fields of its own.
 */
package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * One data set of a data source, listed in Datasource Datasets.
 */
@XmlRootElement(name = "Dataset")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class DataSet implements Serializable {
    /**
     * A fixed stream version lets Java serialization read back instances written earlier, as long
     * as the class keeps a compatible shape.
     */
    private static final long serialVersionUID = 1L;
}
