/*
 * Decides whether a horizontal drag belongs to a child view or to the pager: returning true for a
 * map or web view keeps the drag in that view. With map swiping off, drags that start within
 * min(200, width/4) px of either edge use the default check, e.g. 150 px on a 600 px view.
 */
package cz.prileno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import cz.prileno.utils.PreferenceHelper;

import org.mapsforge.map.android.view.MapView;

public class CustomViewPager extends ViewPager {
	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if ((v instanceof MapView) || (v instanceof WebView)) {
			if (PreferenceHelper.getInstance().getListingMapSwipe())
				return true;
			else {
				int w=v.getWidth();
				int b=200; //border
				b=Math.min(b,w/4);
				if (x <= b || x >= (w - b))
					return super.canScroll(v, checkV, dx, x, y);
				else
					return true;
			}
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
