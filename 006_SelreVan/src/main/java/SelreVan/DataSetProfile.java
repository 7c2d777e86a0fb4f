/*
 * Binds a data set profile to an XML element named DataSetProfile and to a JSON object with upper
 * camel case names. It declares no data fields.
 */
package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * The profile of one data set, listed in DataSourceProfile Datasets.
 */
@XmlRootElement(name = "DataSetProfile")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class DataSetProfile implements Serializable {
    /**
     * Keeping this version fixed lets earlier serialized instances still be read by Java
     * serialization.
     */
    private static final long serialVersionUID = 1L;
}
