/*
 * Extends the mapsforge default scale bar so the bar is always drawn at the top-left of the
 * graphic context it is given. It also exposes its bitmap so a hosting view can size itself from
 * it.
 */
package cz.prileno.map;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.GraphicContext;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewDimension;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.scalebar.DefaultMapScaleBar;

public class MapScaleBarImpl extends DefaultMapScaleBar {
  private final MapViewDimension mapViewDimension;

  public MapScaleBarImpl(MapViewPosition mapViewPosition, MapViewDimension mapViewDimension, GraphicFactory graphicFactory, DisplayModel displayModel) {
    super(mapViewPosition, mapViewDimension, graphicFactory, displayModel);

    this.mapViewDimension = mapViewDimension;
  }

  /**
   * Draws nothing while the bar is hidden or the map view has no size yet. The bitmap is repainted
   * only when the base class says it is needed, and clearing the flag lets later frames reuse it.
   */
  @Override
  public void draw(GraphicContext graphicContext) {
    if (!this.isVisible()) {
      return;
    }

    Dimension dimension = this.mapViewDimension.getDimension();
    if (dimension == null) {
      return;
    }

    if (this.isRedrawNecessary()) {
      redraw(this.mapScaleCanvas);
      this.redrawNeeded = false;
    }
    graphicContext.drawBitmap(this.mapScaleBitmap, 0, 0);
  }

  /**
   * Returns the base class's bitmap field; MapScaleBarView reads its width and height in
   * onMeasure.
   */
  public Bitmap getMapScaleBitmap() {
    return mapScaleBitmap;
  }
}
