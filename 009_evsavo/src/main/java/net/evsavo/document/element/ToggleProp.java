package net.evsavo.document.element;

import java.io.Serializable;

import net.evsavo.document.model.ToggleProps;

/**
 * Stores the state of a toggle property (i.e. b, i, bi). The valid states
 * are:
 * <li>ON - Property is on.</li>
 * <li>OFF -  Property is off.</li>
 * <li>TOGGLE - Property is based on the default. If the default is on then
 * toggle to off.  If the default is off, then toggle to on.</li>
 *
 */
public final class ToggleProp implements Serializable {

  /** OFF state. */
  public static final int STATE_OFF = 0;

  /** ON state. */
  public static final int STATE_ON = 1;

  /** TOGGLE state. */
  public static final int STATE_TOGGLE = 2;

  /** The ToggleProp object for the OFF state of a property. */
  public static final ToggleProp OFF = new ToggleProp(STATE_OFF);

  /** The ToggleProp object for the ON state of a property. */
  public static final ToggleProp ON = new ToggleProp(STATE_ON);

  /** The ToggleProp object for the TOGGLE state of a property. */
  public static final ToggleProp TOGGLE = new ToggleProp(STATE_TOGGLE);

  /** The property's state. */
  private final int state;



  /**
   * Constructs an object representing the specified state for a property.
   *
   * @param state  The state of the property.
   */
  public ToggleProp(int state) {
    // Any int is accepted, with no check against the three STATE constants. OFF, ON and TOGGLE are
    // shared instances, but equals treats them like new objects with the same state.
    this.state = state;
  }

  /**
   * Constructs an object representing the specified state for a property.
   *
   * @param state  The state of the property (true or false). Convert to
   *               the normal number constant.
   */
  public ToggleProp(boolean state) {
    this.state = state ? STATE_ON : STATE_OFF;
  }

  /**
   * Returns the property's state.
   *
   * @return The property's state.
   */
  public int getState() {
    return state;
  }

  /**
   * Returns a boolean value indicating whether its on.
   *
   * @return A boolean value indicating whether its on.
   */
  public boolean isOn() {
    // TOGGLE counts as on, so isOn alone cannot tell ON from TOGGLE; getState can.
    return state == STATE_ON || state == STATE_TOGGLE;
  }

  /**
   * Compares two ToggleProp objects and returns a boolean value representing
   * whether the two objects are logically equivalent.
   *
   * @param one  The first ToggleProp object.
   * @param two  The second ToggleProp object.
   * @return  TRUE if the two objects are logically equivalent; false otherwise.
   */
  public static boolean isSameState(ToggleProp one, ToggleProp two) {
    // Two nulls count as the same state; one null and one non-null count as different.
    if ((one == null) != (two == null))
      return false;

    if (one == null)
      return true;

    return one.state == two.state;
  }

  /**
   * Compares this object against the specified object.
   *
   * @param obj  The object to compare.
   *
   * @return  TRUE if the objects are the same; FALSE otherwise.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // getClass is used, but the class is final, so this acts like an instanceof test that also
    // rejects null.
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }

    ToggleProp that = (ToggleProp) obj;

    return this.state == that.state;
  }

  /**
   * Returns a hash code for this object.
   *
   * @return  A hash code.
   */
  @Override
  public int hashCode() {
    // The state itself is the hash, which matches equals comparing only state.
    return state;
  }

  /**
   * Returns a string representation of this object.
   *
   * @return  The class properties as a string.
   */
  @Override
  public String toString() {
    // Any state other than 0 or 1 prints as "toggle", including values outside the three
    // constants.
    String string = (state == STATE_OFF)
        ? "off"
        : (state == STATE_ON)
            ? "on"
            : "toggle";

    return "ToggleProp{" + string + '}';
  }

    /**
     * Specialized constructor that initializes from model ToggleProps object.
     *
     * @param t The model ToggleProps object representation loaded from the template xml. May not be null. 
     */
    public ToggleProp(ToggleProps t) {
      // A missing state becomes STATE_OFF.
      if (t.state != null)
        this.state = (t.state.intValue());
      else
          this.state = (0);
    }

}
