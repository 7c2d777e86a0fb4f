/*
 * Carries a datasource's Dictionary entries from the older template format. JAXB binds it through
 * its field, and Jackson through its accessors, using upper-camel-case names.
 */
package SelreVan;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

// The dictionary entries of a datasource in the older template format.
@XmlRootElement(name = "TemplateDatasourceV1")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategy.UpperCamelCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TemplateDatasourceV1 implements Serializable
{
	/**
	 * Left out of JSON output while null, because of the class-level NON_NULL rule.
	 */
	@XmlElement(name = "Dictionary")
	private Entry[] Dictionary;

	public Entry[] getDictionary() {
		return Dictionary;
	}
	public void setDictionary(Entry[] dictionary) {
		Dictionary = dictionary;
	}
}
