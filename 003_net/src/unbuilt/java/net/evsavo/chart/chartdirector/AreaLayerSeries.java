/*
 * Renders one group of area series onto the ChartDirector XYChart held by the builder context.
 * initSeries must run first: it wraps the indexed chart-model graph in a category data set, stores
 * it in seriesData and registers it with the context, and render then reads it. render picks the
 * stacking mode, adds an area layer with one data set per series, labels the x axis by category
 * type, sets the y-axis linear scale and records it in the wrapper's scale list, then creates the
 * data label box. finish reads the labelBox that render stores and may move it.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.AreaLayer;
import ChartDirector.Axis;
import ChartDirector.DataSet;
import ChartDirector.TextBox;
import ChartDirector.XYChart;

import java.util.ArrayList;
import java.util.Date;

import net.evsavo.chart.DataSetItem;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

public class AreaLayerSeries
    extends GraphDriver
{
    public static Logger      logger = Logger.getLogger( AreaLayerSeries.class );

    /**
     * Category data for this series group; null until initSeries runs, then read by render and
     * addSeries.
     */
    private GraphTypes.XYCategoryGraphDataSet seriesData;


    /**
     * Set at the end of render; finish reads it, so finish only works after render.
     */
    protected TextBox         labelBox   = null;

    protected  AreaLayerSeries( ChartXmlParser.Graph graph, XYChartBuilder context )
    {
        super( graph, context );
    }

    @Override
    public void initSeries( int seriesIndex )
    {
        // The series index selects one entry of the model's graphs array; an index outside it
        // throws ArrayIndexOutOfBoundsException.
        DataSetItem se = context.getWrapper().getChartModel().graphs()[ seriesIndex ];
        seriesData = new GraphTypes.XYCategoryGraphDataSet( se );
        context.addSeriesData( seriesData );
    }

    @Override
    public void render()
        throws TemplateParseException
    {
        XYChart chart = context.getChart();
        ChartXmlParser config = context.getWrapper().getChartConfig();
        // Scale factor against a 96 dpi baseline, so 144 dpi gives 1.5; it is passed on to
        // createDataLabel.
        double dpiAdjust = context.getWrapper().getDpi() / 96.0d;

        // data combine method of the area layer: 0 side by side, 1 stacked, 4 percentage
        int layoutType = 0;
        // Any other stacking value, including null, keeps mode 0; calling equals on the literal
        // means a null value needs no check.
        String layout = graph.getSeriesOptions().getStacking();
        if ("stacked".equals( layout ))
            layoutType = 1;
        else if ("percentStacked".equals( layout ))
        {
            layoutType = 4;
            context.setAddText( true );
        }

        Axis yAxis;
        String side = seriesData.getYAxisSide();
        // Only the exact side value right selects the secondary y axis; anything else, null
        // included, uses the primary one.
        yAxis = ("right".equals( side ) ? chart.yAxis2() : chart.yAxis());
        yAxis.setLabelFormat( "{value}" );

        // The mode chosen above goes straight to addAreaLayer2 as the data combine method.
        AreaLayer areaLayer = chart.addAreaLayer2( layoutType );
        context.addLayer( areaLayer );
        areaLayer.setBorderColor(0xFF000000);

        int numSeries = seriesData.getSeriesCount();

        if (layoutType == 0)
        {
            // Side-by-side mode adds series from last to first, so series 0 is added last; the
            // stacked modes add them in index order.
            for (int i = numSeries - 1; i >= 0; i--)
                addSeries( areaLayer, i, (yAxis == chart.yAxis2()) );
        }
        else
        {
            for (int i = 0; i < numSeries; i++)
                addSeries( areaLayer, i, (yAxis == chart.yAxis2()) );
        }

        ArrayList categories = seriesData.getCategories();
        // With no categories the x labels are left unset and maxY stays null, so modes 0 and 1
        // also skip the y scale; percent mode still gets its fixed scale below.
        if (seriesData.getCategories().size() > 0)
        {
            // category type: 1 numbers, 2 strings, 3 dates
            switch (seriesData.getSeriesType())
            {
                // Every category must be a Number, or the cast throws ClassCastException; each is
                // converted to a double for setLabels2.
                case 1:
                {
                    double[] cats = new double[ categories.size() ];
                    for (int i = 0; i < cats.length; i++)
                        cats[ i ] = (((Number) categories.get( i )).doubleValue());
                    chart.xAxis().setLabels2( cats );
                    break;
                }

                case 2:
                {
                    String[] cats;
                    try
                    {
                        // toArray into a String array throws ArrayStoreException if any element is
                        // not a String; the fallback then copies each element through toString and
                        // keeps null elements as null.
                        cats = (String[]) categories.toArray( new String[ categories.size() ] );
                    }
                    catch( ArrayStoreException ase )
                    {
                        // log debug
                        if (logger.isDebugEnabled())
                            logger.debug( "Treating non-string data as string data in chart." );

                        // copy series
                        cats = new String[ categories.size() ];
                        for (int i = 0; i < categories.size(); i++)
                        {
                            Object item = categories.get( i );
                            cats[ i ] = (item == null) ? null : item.toString();
                        }
                    }
                    chart.xAxis().setLabels( cats );
                    break;
                }

                case 3:
                {
                    applyDateLabels( this, chart, areaLayer, config, categories );
                    break;
                }

                default:
                    // Any other type code ends render with an unchecked exception.
                    throw new RuntimeException( "Invalid column type." );
            }
        }

        // The context's data sets must be this collection type, or the cast throws
        // ClassCastException.
        GraphTypes.XYCategoryGraphDataSetCollection dsc = (GraphTypes.XYCategoryGraphDataSetCollection) context.getDataSets();
        Double maxY = null;
        Double minY = null;
        if (seriesData.getCategories().size() > 0)
        {
            if (layoutType == 0)
            {
                // Side-by-side mode takes the y range the collection reports for this axis side.
                maxY = new Double( dsc.getMaxY( seriesData.getYAxisSide() ) );
                minY = new Double( dsc.getMinY( seriesData.getYAxisSide() ) );
            }
            else if (layoutType == 1)
            {
                maxY = new Double( dsc.getMinX( seriesData.getYAxisSide() ) );
                minY = new Double( dsc.getMaxX( seriesData.getYAxisSide() ) );
            }
        }

        // Percent mode never sets maxY, so it always skips this branch and takes the fixed 0 to
        // 100 scale below.
        if ((maxY != null)  &&  (layoutType != 4))
        {
            double[] opts;
            ChartXmlParser.Axis axisModel = (yAxis == chart.yAxis()) ? config.getXyChartProps().getUserShapes() :
                config.getXyChartProps().getBorderAxis();

            if (!axisModel.hasMinOverride())
            {
                // As the setLinearScale call shows, opts holds the major step at index 0, the
                // minimum at 1 and the maximum at 2; the minor step is a fifth of the major, so a
                // step of 10 gives minor ticks every 2.
                opts = ScaleHelper.computeRange( minY, maxY );
                yAxis.setLinearScale( opts[1], opts[2], opts[0], opts[0] / 5.0 );
            }
            else
            {
                // adjust the autoscale to the overriden values
                double min, max, xsp, msp;

                // Each override replaces only its own value; the minor step defaults to a fifth of
                // whichever major step is kept, so an overridden major unit of 25 gives 5.
                opts = ScaleHelper.computeRange( minY, maxY );
                min = opts[1];
                if (axisModel.hasMinValue())
                    min = axisModel.getMinValue();
                max = opts[2];
                if (axisModel.hasMaxValue())
                    max = axisModel.getMaxValue();
                xsp = opts[0];
                if (axisModel.hasMajorUnit())
                    xsp = axisModel.getMajorUnit();
                msp = xsp / 5.0;
                if (axisModel.hasMinorUnit())
                    msp = axisModel.getMinorUnit();
                yAxis.setLinearScale( min, max, xsp, msp );
            }

            // Two entries are appended per call: an all-NaN entry, then one built from the
            // computed opts range.
            context.getWrapper().getScaleList().add(new AxisScale( Double.NaN, Double.NaN, Double.NaN, Double.NaN));
            context.getWrapper().getScaleList().add(new AxisScale( Double.valueOf( opts[1] ), Double.valueOf( opts[2] ), Double.valueOf( opts[0] ), Double.valueOf( opts[0] / 5.0 ) ));
        }
        else if (layoutType == 4)
        {
            // Percent stacking uses 0 to 100 with a major step of 10; its recorded entry lists 0
            // as the minor step.
            yAxis.setLinearScale( 0.0d, 100.0d, 10.0d );
            context.getWrapper().getScaleList().add(new AxisScale( Double.NaN, Double.NaN, Double.NaN, Double.NaN));
            context.getWrapper().getScaleList().add(new AxisScale( Double.valueOf( 0.0d ), Double.valueOf( 100.0 ), Double.valueOf( 10.0d ), Double.valueOf( 0.0d ) ));
        }

        // Inside this branch every category is unboxed and cast to Date, so a non-date category
        // throws ClassCastException.
        if (dsc.hasError())
        {
            ChartXmlParser.Axis axisModel = config.getXyChartProps().getDateAxis();
            Date[] dt = new Date[ categories.size() ];
            for (int i = 0; i < categories.size(); i++)
                dt[ i ] = (Date) EvsavoWrapper.unbox( categories.get( i ) );
            applyDateScale( chart, axisModel, dt );
        }

        // reverse legend
        if (context.getWrapper().isReverseLegend())
            chart.getLegend().setReverse();

        // labels
        labelBox = createDataLabel( graph.getLabelProps(), areaLayer, dpiAdjust, false );

    }

    /**
     * Adds one series to the layer as a data set, binds it to the secondary y axis when isRight,
     * then names and colors it.
     */
    private void addSeries( AreaLayer areaLayer, int seriesIndex, boolean isRight )
    {
        DataSet ds = areaLayer.addDataSet( seriesData.getErrorBars( seriesIndex ) );
        if (isRight)
            ds.setUseYAxis2();

        ds.setDataName( (String) seriesData.getSeriesNames().get( seriesIndex ) );

        // The stored value must be an Integer or null; another type throws ClassCastException.
        Integer seriesColor = (Integer) seriesData.getSeriesValues().get( seriesIndex );

        // use the series color if set, else the next palette color
        int colorToSet = context.nextPaletteColor();
        // nextPaletteColor is called for every series, even one with its own color, so the palette
        // advances once per series; a result of -1 skips setDataColor.
        if (seriesColor != null)
            colorToSet = seriesColor.intValue();
        if (colorToSet != -1)
            ds.setDataColor( colorToSet );
    }

    @Override
    public void reset()
    {
    }

    /**
     * Runs after render; when its label condition holds, it moves labelBox up while keeping its
     * left edge.
     */
    @Override
    public void finish()
    {
        XYChart chart = context.getChart();
        ChartXmlParser config = context.getWrapper().getChartConfig();
        double dpiAdjust = context.getWrapper().getDpi() / 96.0d;
        ChartXmlParser.DataLabelProps labelProps = graph.getLabelProps();

        // move the label box up
        if ((labelProps != null)  && ("outEnd".equals( labelProps )))
        {
            // The shift is 20 pixels at 96 dpi scaled by dpi, so 144 dpi moves it 30; the int cast
            // drops fractions.
            int y = labelBox.getTopY() - (int) (20 * dpiAdjust);
            labelBox.setPos( labelBox.getLeftX(), y );
        }
    }
}
