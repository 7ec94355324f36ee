/*
 * Widget provider that passes the launcher's lifecycle callbacks to the static methods of
 * CWWBackService. Creation and update callbacks activate refreshing and start the service, removal
 * callbacks deactivate it, and option changes pass the account along. Each callback reads the
 * account from preferences, which hold an empty string when none was saved.
 */
package es.valbeza.cwwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CWWidgetProvider extends AppWidgetProvider {

    static CWWBackService srv;

    String accountName;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Activate stores the context and refreshes at once; enqueueWork then starts the service,
        // whose InitAll finds the timer already running.
        accountName = GenericUtility.getStringFromSharedPrefsForKey("account",context);
        Log.d("onUpdate",accountName);
        CWWBackService.Activate(context, accountName);
        CWWBackService.enqueueWork(context, new Intent());
    }

    @Override
    public void onDisabled(Context context) {
        Log.d("onDisabled","deactivating");
        // Only stops refreshes; the service and its timer keep running.
        CWWBackService.DeActivate();
    }

    @Override
    public void onEnabled(Context context) {// when creating the first widget
        accountName = GenericUtility.getStringFromSharedPrefsForKey("account",context);
        Log.d("onEnabled",accountName);
        CWWBackService.Activate(context, accountName);
        CWWBackService.enqueueWork(context, new Intent());
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // visible is one static flag shared by every instance, so removing one instance stops
        // refreshes for all of them until the next Activate.
        Log.d("onDisabled","deactivating");
        CWWBackService.DeActivate();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The host also calls this with size changes, whose bundles carry no "account" key: those
        // fall back to the saved account.
        accountName = newOptions.getString("account", GenericUtility.getStringFromSharedPrefsForKey("account",context));
        Log.d("OnAppWidget...Changed",accountName);

        // Activate also creates the timer if needed, so no service start happens here.
        CWWBackService.Activate(context, accountName);

	}
}
