// Stand-in for ChartDirector (a commercial chart renderer that no registry serves): only the members this
// program calls; it draws nothing.
package ChartDirector;

import java.io.InputStream;

/** An image to draw with; the stand-in keeps none. */
public class DrawArea {
    public DrawArea() {
    }

    /**
     * The stream is not read here, unlike ChartDirector, which loads the image.
     */
    public void loadPNG(InputStream png) {
    }
}
