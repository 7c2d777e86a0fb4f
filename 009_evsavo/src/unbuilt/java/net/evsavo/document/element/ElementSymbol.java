package net.evsavo.document.element;

import net.evsavo.document.model.SymbolProps;

/**
 * A symbol element.
 * 
 */
public class ElementSymbol extends ElementDisplay {
  /** symbol kind. */
  public final static int KIND_ONE = 1;
  /** symbol kind. */
  public final static int KIND_TWO = 2;
  /** symbol kind. */
  public final static int KIND_THREE = 3;
  /** symbol kind. */
  public final static int KIND_FOUR = 4;

  /** symbol type. */
  private int kind;
  /** flag stored with the symbol. */
  private boolean enabled;    // TODO: Can these fields be replaced by a subclass?

  /**
   * Constructs a symbol element.
   * 
   * @param kind symbol type.
   */
  public ElementSymbol(int kind) {
    super();
    // kind is stored as given, with no check against the KIND constants.
    this.kind = kind;
  }

  /**
   * Copy Constructor.
   * 
   * @param origElement the element we are copying.
   */
  public ElementSymbol(ElementSymbol origElement) {
    super(origElement);
    kind = origElement.kind;
    enabled = origElement.enabled;
  }

  /**
   * Returns symbol type.
   * 
   * @return symbol type.
   */
  public int getKind() {
    return kind;
  }

  /**
   * Returns the flag stored with the symbol.
   * 
   * @return the flag stored with the symbol.
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Sets the flag stored with the symbol.
   * 
   * @param b the flag stored with the symbol.
   */
  public void setEnabled(boolean b) {
    enabled = b;
  }

  /**
   * Set symbol type.
   * 
   * @param kinds symbol type.
   */
  public void setKind(int kinds) {
    kind = kinds;
  }

  /**
   * Returns the (Display) Char with the value of this symbol. For kind=KIND_TWO this is a dash,
   * otherwise it is empty.
   * 
   * @return Char with the value of this symbol.
   */
  @Override
  public String getDisplayType() {
    // Only KIND_TWO has display text, a single dash. Every other kind shows as an empty string,
    // including values outside the four constants.
    switch (kind) {
    case KIND_TWO:
      return "-";
    }

    return "";
  }

  /**
   * Makes a copy of this element.
   * 
   * @param checkInternal not used.
   * @param ttt not used.
   * @return the copy.
   */
  public ElementSymbol copy(int checkInternal, int ttt) {
    ElementSymbol newElement = new ElementSymbol(this);

    return newElement;
  }

  @Override
  public int getType() {
    return 55;
  }

  /**
   * Specialized constructor that initializes from model SymbolProps object.
   *
   * @param symbol The model SymbolProps object representation loaded from the template xml. 
   */
  public ElementSymbol(SymbolProps symbol) {
    super(symbol);
    // Fields missing from the props keep their defaults: kind 0, which matches none of the KIND
    // constants, and enabled false.
    if (symbol.kind != null)
      this.kind = (symbol.kind.intValue());
    if (symbol.enabled != null)
      this.enabled = (symbol.enabled.booleanValue());
  }

  @Override
  public Element duplicate(int i, int i1) {
    // Routes the generic duplicate to copy, so the result is a new ElementSymbol with the same
    // kind. Both arguments are ignored.
    return copy(i, i1);
  }

}
