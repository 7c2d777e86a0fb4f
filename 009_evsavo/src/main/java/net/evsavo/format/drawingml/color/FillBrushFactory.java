/*
 * Turns a parsed fill into a paint object of type C specific to the renderer. It dispatches on the
 * fill's runtime class to one abstract builder per fill kind. Subclasses supply the builders and
 * the default area used when no bounds are given. The theme passed to the constructor is stored
 * for subclasses to use.
 */
package net.evsavo.format.drawingml.color;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import net.evsavo.document.Theme;

public abstract class FillBrushFactory<C>
{
    protected Theme theme;

    public FillBrushFactory(Theme theme)
    {
        this.theme = theme;
    }

    public C createFill(BaseFill fill)
    {
        return createFill(fill, getDefaultFillArea());
    }

    public C createFill(BaseFill fill, Rectangle2D.Double bounds)
    {
        Object color;

        // PatternFill is tested first. A null fill, or any BaseFill subclass not named here, falls
        // through to createDefaultColor.
        if (fill instanceof PatternFill)
        {
            color = createPatternColor((PatternFill) fill);
        }
        else if (fill instanceof GradientFill)
        {
            GradientFill gradFill = (GradientFill) fill;
            Iterator<GradientFill.GradientStop> gsl = gradFill.getStops().iterator();
            // A gradient with no stops gets the default color, and createGradientColor is not
            // called.
            if (gsl.hasNext())
            {
                GradientFill.GradientStop sfill = gsl.next();
                color = createGradientColor(gradFill, bounds);
            }
            else
            {
                color = createDefaultColor();
            }
        }
        else if (fill instanceof SolidFill)
        {
            color = createSolidColor((SolidFill) fill);
        }
        else
        {
            color = createDefaultColor();
        }

        // Every builder already returns C, so this unchecked cast only converts back from the
        // Object local.
        return (C) color;
    }

    protected abstract Rectangle2D.Double getDefaultFillArea();

    protected abstract C createDefaultColor();

    protected abstract C createSolidColor(SolidFill fill);

    protected abstract C createPatternColor(PatternFill fill);


    protected abstract C createGradientColor(GradientFill fill, Rectangle2D.Double bounds);
}
