// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

/** Element-wise arithmetic on a copy of an array. */
public class ArrayMath {
    private final double[] values;

    public ArrayMath(double[] values) {
        this.values = values.clone();
    }

    public ArrayMath add(double[] other) {
        for (int i = 0; i < values.length && i < other.length; i++)
            values[i] += other[i];
        return this;
    }

    public ArrayMath sub(double[] other) {
        for (int i = 0; i < values.length && i < other.length; i++)
            values[i] -= other[i];
        return this;
    }

    public double[] result() {
        return values;
    }
}
