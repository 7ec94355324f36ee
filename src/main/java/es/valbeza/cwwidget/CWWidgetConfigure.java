/*
 * Configuration screen opened when a widget is placed: it shows the saved account for editing,
 * saves it on OK and pushes it to every widget instance through their options. That options change
 * makes the provider's onAppWidgetOptionsChanged reactivate the background service. onCreate
 * decides the result the host receives when the screen closes.
 */
package es.valbeza.cwwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CWWidgetConfigure extends Activity {

    /**
     * Id from the launching intent; it stays invalid when no extras arrive, which closes the
     * screen at once.
     */
    int widgetID;
    String accountName;
    EditText edt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras ;
        Intent intent = getIntent();

        // Default result, kept until extras are read below.
        setResult(RESULT_CANCELED);

        accountName = GenericUtility.getStringFromSharedPrefsForKey("account",this);

        setContentView(R.layout.widget_config);

        edt = findViewById(R.id.accinput);
        // Shows the saved account, or an empty field, since preferences default to an empty
        // string.
        edt.setText(accountName,TextView.BufferType.EDITABLE);

        Button okButton = findViewById(R.id.okbutton); // Botón ok
        Button cancelButton = findViewById(R.id.cancelbutton); // Botón para cancelar

        okButton.setOnClickListener(onOkClick);
        cancelButton.setOnClickListener(onCancelClick);

        widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;

        extras = intent.getExtras();
        if (extras != null) {
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
            // The result becomes OK as soon as extras are present, before any button is pressed;
            // only the cancel button sets it back.
            setResult(RESULT_OK, resultValue);

        }
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish();
    }

    View.OnClickListener onOkClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("OnClick","ok");
            accountName = edt.getText().toString();
            Log.d("OnClick",accountName);
            // Saved first, because onAppWidgetOptionsChanged and buildUpdate read the account back
            // from preferences.
            GenericUtility.setStringToSharedPrefsForKey("account",accountName, v.getContext());
            AppWidgetManager widgetmanager = AppWidgetManager.getInstance(getApplicationContext());
            Bundle op = new Bundle();

            op.putString("account",accountName);

            // Every placed instance of the provider, not only widgetID, receives the new account.
            int ids[] = widgetmanager.getAppWidgetIds(new ComponentName(v.getContext(),CWWidgetProvider.class));

            // Esto genera el onAppWidgetOptionsChanged pasándole la cuenta
            for (int id: ids)
            {
                Log.d("WidgetIDsss","Va");
                widgetmanager.updateAppWidgetOptions(id,op);
            }
            CWWidgetConfigure.this.finish();
    }};

    View.OnClickListener onCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("OnClick","cancel");
            // Replaces the OK result set in onCreate, so the host discards the new widget.
            CWWidgetConfigure.this.setResult(RESULT_CANCELED);
            CWWidgetConfigure.this.finish();
        }};
}
