/*
 * Wraps one parameter value as a type tag plus its string form, so the value can travel through
 * XML or JSON and be turned back into a Java object. The constructor picks the tag from the
 * runtime class and stores toString(). getValue reads the tag and parses the raw string back.
 */
package SelreVan;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@XmlRootElement(name = "WrappedValue")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class ParamValue implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "ParamType")
    private String ParamType;

    @XmlElement(name = "RawValue")
    private String RawValue;

    /**
     * The default tag is "null", so an instance that is created empty and never filled returns
     * null from getValue.
     */
    public ParamValue() {
        ParamType = "null";
    }

    /**
     * The checks run in order and the first match wins. Double and BigDecimal both become
     * "decimal" and Integer becomes "number". Any other class, for example Long or Float, throws.
     */
    public ParamValue(Object varValue) throws Exception {
        if (varValue == null) {
            this.setParamType("null");
            this.setRawValue(null);
            return;
        }

        if (varValue instanceof String) {
            this.setParamType("string");
            this.setRawValue((String) varValue);
            return;
        }

        if (varValue instanceof Boolean) {
            this.setParamType("boolean");
            this.setRawValue(varValue.toString());
            return;
        }

        // Date.toString produces the fixed English pattern "EEE MMM dd HH:mm:ss zzz yyyy", which
        // is the pattern getValue parses with.
        if (varValue instanceof Date) {
            this.setParamType("datetime");
            this.setRawValue(varValue.toString());
            return;
        }

        if (varValue instanceof Double || varValue instanceof BigDecimal) {
            this.setParamType("decimal");
            this.setRawValue(varValue.toString());
            return;
        }

        if (varValue instanceof Integer) {
            this.setParamType("number");
            this.setRawValue(varValue.toString());
            return;
        }

        throw new Exception("Unknown value Type");
    }

    public String getParamType() {
        return ParamType;
    }

    public void setParamType(String paramType) {
        ParamType = paramType;
    }


    public String getRawValue() {
        return RawValue;
    }

    public void setRawValue(String rawValue) {
        RawValue = rawValue;
    }

    /**
     * JsonIgnore keeps this derived value out of JSON. Round trip examples: Integer 7, stored as
     * "number" and "7", comes back as Integer 7. Double 2.5, stored as "decimal" and "2.5", comes
     * back as BigDecimal 2.5, not Double. A decimal raw value with no dot, such as "3", comes back
     * as BigInteger. An unknown tag returns null, and a null tag throws NullPointerException.
     */
    @JsonIgnore
    public Object getValue() throws ParseException {
        switch (this.ParamType) {
            case "null":
                return null;

            case "string":
                return this.getRawValue();

            case "boolean":
                return Boolean.parseBoolean(this.getRawValue());

            case "number":
                if (!this.getRawValue().contains(".")) {
                    return Integer.parseInt(this.getRawValue());
                }

                return Double.parseDouble(this.getRawValue());

            case "decimal":
                if (!this.getRawValue().contains(".")) {
                    return new BigInteger(this.getRawValue());
                }

                return new BigDecimal(this.getRawValue());

            case "datetime":
                return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(this.getRawValue());

        }

        return null;
    }
}
