package pdf2;

/**
 * Supplies the value of one variable in three numeric forms.
 */
public interface ValueSource
{
	
    /**Returns the double value of the associated variable.*/
    public abstract double getVal();
    public abstract int getInt();
    public abstract float getFloat();
}
