package net.evsavo.document.model;

/**
 * Model data that the DoubleProperty(DoublePropertyModel) constructor reads. Fields start null; a null field gives DoubleProperty's default.
 */
public class DoublePropertyModel {
  public Boolean set;
  public Double value;
}
