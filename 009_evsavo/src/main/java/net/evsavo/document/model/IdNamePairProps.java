package net.evsavo.document.model;

/**
 * Model data that the IdNamePair(IdNamePairProps) constructor reads. Fields start null; a null field gives IdNamePair's default.
 */
public class IdNamePairProps {
  public Integer id;
  public String name;
}
