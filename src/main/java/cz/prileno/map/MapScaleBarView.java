/*
 * An Android view that hosts a MapScaleBarImpl, wrapping the platform canvas in a mapsforge
 * graphic context so the bar can draw into it. As an Observer, onChange only schedules a redraw
 * with postInvalidate, which may be called from any thread. setMapScaleBar must be called before
 * the bar appears; until then nothing is drawn and the view measures 400 by 150.
 */
package cz.prileno.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.model.common.Observer;

public class MapScaleBarView extends View implements Observer {
  private MapScaleBarImpl mapScaleBar;

  public MapScaleBarView(Context context) {
    this(context, null);
  }

  public MapScaleBarView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  @Override
  public void onChange() {
    this.postInvalidate();
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    if (this.mapScaleBar != null) {
      org.mapsforge.core.graphics.Canvas scaleCanvas = AndroidGraphicFactory.createGraphicContext(canvas);
      this.mapScaleBar.draw(scaleCanvas);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The measure specs from the parent are not consulted; the view's size is taken straight from
    // the bar bitmap.
    if (this.mapScaleBar != null) {
      setMeasuredDimension(this.mapScaleBar.getMapScaleBitmap().getWidth(),
          this.mapScaleBar.getMapScaleBitmap().getHeight());
    } else {
      setMeasuredDimension(400, 150);
    }
  }

  public void setMapScaleBar(MapScaleBarImpl scaleBar) {
    this.mapScaleBar = scaleBar;
  }

}
