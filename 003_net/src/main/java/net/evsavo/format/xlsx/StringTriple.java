package net.evsavo.format.xlsx;

/**
 * A simple class compose of three strings.
 */
public class StringTriple {
    /**
     * Three independent values. Each stays null until its setter is called.
     */
    private String first;
    private String second;
    private String third;

    /**
     * Sets the first field.
     */
    public void setFirst(String first) {
        this.first = first;
    }

    /**
     * The first field.
     */
    public String getFirst() {
        return first;
    }

    /**
     * Sets the second field.
     */
    public void setSecond(String second) {
        this.second = second;
    }

    /**
     * The second field.
     */
    public String getSecond() {
        return second;
    }

    /**
     * Sets the third field
     */
    public void setThird(String third) {
        this.third = third;
    }

    /**
     * The third field.
     */
    public String getThird() {
        return third;
    }

}
