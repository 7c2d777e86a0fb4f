/*
 * Adapts string, double, int and boolean properties for JAXB. Each type exposes its value as the
 * XML attribute "val" and copies it into an @XmlTransient field in setValue. Each type is tied to
 * a PropertyMarshalAdapter subclass, which passes values through unchanged when reading and drops
 * unset ones when writing. Only properties whose isSet is true therefore appear in the output.
 * assign copies a value from another instance only when that instance is set.
 */
package net.evsavo.document.xml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.DoubleProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.Property;
import net.evsavo.document.StringProperty;
import net.evsavo.document.model.StringPropertyValues;

/**
 * Base class for properties only containing a value.
 */
@XmlJavaTypeAdapter(XmlValueProperty.XmlValueMarshalAdapter.class)
public class XmlValueProperty extends StringProperty {

    @XmlTransient
    protected String value;

    /**
     * Returns the superclass value rather than the field, so JAXB writes whatever StringProperty
     * holds.
     */
    @XmlAttribute(name = "val")
    public String getValue() {
        return super.getValue();
    }

    /**
     * Stores the value in the superclass first, then copies it into the transient field so the two
     * match.
     */
    public void setValue(final String value) {
        super.setValue(value);
        this.value = value;
    }

    /**
     * An unset source leaves this property's current value in place instead of overwriting it.
     */
    public void assign(XmlValueProperty src) {
        if (src.isSet())
            setValue(src.getValue());
    }

    protected static class PropertyMarshalAdapter<E extends Property> extends XmlAdapter<E, E> {
        public E unmarshal(E val) throws Exception {
            return val;
        }

        /**
         * Returning null for an unset property makes JAXB leave it out of the output, and a null
         * input stays null.
         */
        public E marshal(E val) throws Exception {
            if (val == null)
                return null;
            return val.isSet() ? val : null;
        }
    }

    protected static class XmlValueMarshalAdapter extends PropertyMarshalAdapter<XmlValueProperty> {
    }

    public XmlValueProperty() {
    }

    @XmlJavaTypeAdapter(XmlDoubleProperty.DoubleMarshalAdapter.class)
    public static class XmlDoubleProperty extends DoubleProperty {

        @XmlTransient
        private double value;

        @XmlAttribute(name = "val")
        public double getValue() {
            return super.getValue();
        }

        public void setValue(final double value) {
            super.setValue(value);
            this.value = value;
        }

        protected static class DoubleMarshalAdapter extends PropertyMarshalAdapter<XmlDoubleProperty> {
        }

        public void assign(XmlDoubleProperty src) {
            if (src.isSet())
                setValue(src.getValue());
        }
    }

    @XmlJavaTypeAdapter(XmlIntProperty.IntMarshalAdapter.class)
    public static class XmlIntProperty extends IntProperty {

        @XmlTransient
        private int value;

        @XmlAttribute(name = "val")
        public int getValue() {
            return super.getValue();
        }

        public void setValue(final int value) {
            super.setValue(value);
            this.value = value;
        }

        public void assign(XmlIntProperty src) {
            if (src.isSet())
                setValue(src.getValue());
        }

        protected static class IntMarshalAdapter extends PropertyMarshalAdapter<XmlIntProperty> {
        }
    }

    @XmlJavaTypeAdapter(XmlBooleanProperty.BooleanMarshalAdapter.class)
    @SuppressWarnings("unused")
    public static class XmlBooleanProperty extends BoolProperty {

        @XmlTransient
        private boolean value;

        @XmlAttribute(name = "val")
        public boolean getValue() {
            return super.getValue();
        }

        /**
         * A null argument reaches super.setValue first; if that call returns, unboxing it into the
         * primitive field throws NullPointerException.
         */
        public void setValue(final Boolean value) {
            super.setValue(value);
            this.value = value;
        }

        public void assign(XmlBooleanProperty src) {
            if (src.isSet())
                setValue(src.getValue());
        }

        protected static class BooleanMarshalAdapter extends PropertyMarshalAdapter<XmlBooleanProperty> {
        }

    }

    /**
     * A null input value leaves the property without a value; otherwise setValue stores the value
     * in both places.
     */
    public XmlValueProperty(StringPropertyValues input) {
        super();
        if (input.value != null)
            setValue(input.value);
    }
}
