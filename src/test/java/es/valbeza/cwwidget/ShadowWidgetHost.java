package es.valbeza.cwwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's part that Robolectric lacks: updateAppWidget(ComponentName, RemoteViews) applies the
 * views to every widget of that provider, as a home screen does.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager
{
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views)
    {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
