/*
 * Abstract name, alias, order and lock fields shared by TagProps and ContentControlProps.
 */
package net.evsavo.document.model;

public abstract class NamedProps extends BaseElementProps {
    public String name;
    public String alias;
    public Integer order;
    public Boolean locked;
}
