package stubs.host;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the app widget service's partial updates, which Robolectric leaves to a service it
 * does not have. As the platform does, the given views are applied to the widget's
 * view on the home screen and merged into the views the service keeps for it, which the home
 * screen inflates again when it rebuilds the widget.
 */
@Implements(AppWidgetManager.class)
public class ShadowAppWidgetPartialUpdates extends ShadowAppWidgetManager {

	@Implementation
	protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
		partiallyUpdateAppWidget(new int[] {appWidgetId}, views);
	}

	@Implementation
	protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
		Map<Integer, Object> widgets = ReflectionHelpers.getField(this, "widgetInfos");
		for (int appWidgetId : appWidgetIds) {
			views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
			RemoteViews kept = ReflectionHelpers.getField(widgets.get(appWidgetId), "lastRemoteViews");
			kept.mergeRemoteViews(views);
		}
	}
}
