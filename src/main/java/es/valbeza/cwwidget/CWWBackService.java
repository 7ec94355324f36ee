/*
 * Keeps a home-screen weather widget refreshed from a UDP server. The widget provider calls
 * Activate with its context, which creates one daemon timer the first time and marks the widget
 * visible. While visible is true, the timer calls buildUpdate every 10 seconds. buildUpdate counts
 * down ciclos, and only when the count reaches zero does it read the saved account, query the
 * server through tryToGetInfo, parse fixed character positions of the reply and push a RemoteViews
 * update to every widget of the provider. All state is static, so the service instance, the timer
 * thread and the provider's callers share the same flags, context and counter.
 */
package es.valbeza.cwwidget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * IntentService whose worker thread never finishes its first intent, so the timer thread, not the
 * intent queue, does the periodic work.
 */
public class CWWBackService extends IntentService {


    /**
     * Set once the timer exists, so InitAll schedules only one timer even though Activate,
     * DeActivate and onHandleIntent all call it.
     */
    private static boolean init = false;
    /**
     * Checked on every timer tick: true after Activate, false after DeActivate; the timer keeps
     * ticking either way.
     */
    private static boolean visible = false;
    /**
     * Context saved by Activate and used by buildUpdate for preferences, resources and the widget
     * manager, so buildUpdate needs Activate to have run first.
     */
    private static Context lcontext;
    /**
     * Number of timer ticks left before the next server query; buildUpdate decrements it first and
     * goes on only when it is at zero or below.
     */
    private static int ciclos = 0;

    private static Timer timer;
    private static TimerTask timerTask;

    /**
     * Shared by onHandleWork, buildUpdate and tryToGetInfo; buildUpdate overwrites it from
     * preferences before each query, so the query sends the saved value and not the intent extra.
     */
    private static String accountName;

    public static final int JOB_ID = 1;
    static int jobid;

    public CWWBackService() {
        super("CWWBackService");
        Log.d("CWWBackService","Constructor");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The account extra is only logged; InitAll then starts the timer if Activate has not
        // already done so.
        onHandleWork(intent);
        InitAll();
        Log.d("onHandleIntent","entrando");
        try
        {
            // Blocks the IntentService worker thread indefinitely, so this intent never completes
            // and any later intent waits behind it.
            while ( true )
            {
                Thread.sleep( 50000 );
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the exception so the thread still reports the
            // interruption after this method returns.
            Thread.currentThread().interrupt();
            Log.d("onHandleIntent ex",e.getMessage());
        }
        Log.d("onHandleIntent","saliendo");
    }

    private static void InitAll()
    {
        Log.d("CWWBackService","InitAll");
        if (init == false)
        {
            Log.d("CWWBackService","working");
            // Daemon timer, first run after 1 second and then every 10 seconds, which makes ciclos
            // values of 12 and 24 about two and four minutes.
            timer = new Timer("TimerTask", true);
            InitTimerTask();
            timer.schedule(timerTask, 1000, 10000);
            init=true;
            // Starting at 1 lets the first buildUpdate decrement to 0 and query at once.
            ciclos=1;
        }
    }

    private static void InitTimerTask()
    {
        Log.d("InitTimerTask","Eso");
        // Runs on the timer thread; buildUpdate is synchronized, so a tick cannot overlap a call
        // coming from Activate.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (visible == true) {
                    Log.d("runTimerTask","todo");
                    buildUpdate();
                }
                else
                {
                    Log.d("runTimerTask","nada");
                }
            }
        };
    }

    /**
     * Llamado desde el provider. Le pasamos aquí el contexto del provider
     * Activa el chequeo de info en servidor
     * @param context
     * @param account
     */
    public static void Activate(Context context, String account)
    {
        Log.d("CWWBackService","activate");
        // Must be stored before buildUpdate below reads preferences through it; the account
        // parameter goes unused because buildUpdate reads the account from preferences itself.
        lcontext = context;
        InitAll();
        visible = true;
        // Immediate refresh that also consumes one ciclos step, so each Activate call brings the
        // next query one tick closer.
        buildUpdate();
    }

    public static void DeActivate()
    {
        Log.d("CWWBackService","deactivate");
        InitAll();
        // Stops refreshes only; the timer stays scheduled and init stays true, so a later Activate
        // reuses the same timer.
        visible = false;
    }

    public static void enqueueWork(Context context, Intent work) {
        Log.d("enqueueWork","pues eso");
        // Only stores the constant; startService below does not use it.
        jobid = JOB_ID;
        // Redirects any intent to this service, where onHandleIntent receives it.
        context.startService(work.setClass(context, CWWBackService.class));
    }

    protected void onHandleWork(Intent intent) {
        Log.d("onHandleWork","trying to get account");

        // The provider passes an empty Intent, so this is normally null and only logged.
        accountName = intent.getStringExtra("account");
        if (accountName != null)
        {
            if (accountName.equals(""))
            {
                Log.d("onHandleWork, account","EMPTY");
            }
            else {
                Log.d("onHandleWork, account", accountName);
            }
        }
        else
        {
            Log.d("onHandleWork, account","NULL");
        }
    }

    /**
     * Synchronized on the class because both the timer thread and Activate's caller enter it, and
     * both change ciclos and accountName.
     */
    public static synchronized void buildUpdate() {

        Log.d("buildUpdate","ciclos "+ciclos);
        // Example: after a successful update sets ciclos to 12, ticks lower it to 11 down to 1 and
        // return early; the twelfth tick reaches 0 and queries. Failure paths below return without
        // resetting it, so the next tick queries again.
        ciclos--;
        if (ciclos>0) {
            return;
        }

        // Preferences return an empty string when no account was saved, which takes the EMPTY
        // branch and skips the query.
        accountName = GenericUtility.getStringFromSharedPrefsForKey("account",lcontext);

        if (accountName != null) {
            if (accountName.equals("")) {
                Log.d("buildUpdate, account", "EMPTY");
            }
            else
            {
                Log.d("buildUpdate, account", accountName);
                String cwwInfo;

                cwwInfo = tryToGetInfo();
                if (cwwInfo == null)
                {
                    Log.d("tryToGetInfo","failed");
                    return;
                }
                int cloudiness, wind, rain, timeofday, tgrados, tpgrados;
                int rh;
                String tunits;

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(lcontext);
                // Views are rebuilt from the layout on each update, so an icon whose switch below
                // matches no case shows the layout's default.
                RemoteViews newView = new RemoteViews(lcontext.getPackageName(), R.layout.widget_word);
                // Targets every widget instance of the provider at once, since they all share one
                // account.
                ComponentName me = new ComponentName(lcontext, CWWidgetProvider.class);

                // This exact reply makes the widget show the message panel instead of the weather
                // panel.
                if (cwwInfo.equals("nodata"))
                {
                    // display additional text and no icons?
                    newView.setViewVisibility(R.id.widget_message,View.VISIBLE);
                    newView.setViewVisibility(R.id.widget_word,View.INVISIBLE);
                    newView.setTextViewText(R.id.widg_textra, "No data in server for "+accountName);
                    Log.d("BuildUpdate","nodata");
                    appWidgetManager.updateAppWidget(
                            me, newView);
                    ciclos = 24; // espera al menos 4 minutos antes de volver a la carga
                    return;
                }
                else
                {
                    newView.setViewVisibility(R.id.widget_message,View.INVISIBLE);
                    newView.setViewVisibility(R.id.widget_word,View.VISIBLE);
                }

                BitmapFactory.Options opcns = new BitmapFactory.Options();
                // Decodes icons at half width and half height, a quarter of the pixels carried in
                // the RemoteViews.
                opcns.inSampleSize = 2;
                opcns.inScaled = true;
                opcns.inDensity = 1;
                opcns.inTargetDensity = 1;
                opcns.outHeight = 50;
                opcns.outWidth = 50;

                try {
                    // Single-digit codes at fixed positions of the reply, read by the switches
                    // below; a reply shorter than 110 characters or a non-digit throws, and the
                    // update is skipped.
                    cloudiness = Integer.parseInt(cwwInfo.substring(103, 104));
                    wind = Integer.parseInt(cwwInfo.substring(105, 106));
                    rain = Integer.parseInt(cwwInfo.substring(107, 108));
                    timeofday = Integer.parseInt(cwwInfo.substring(109, 110));
                    // Example: a field "  21.5" becomes "  21 5", then trim and split keep "21",
                    // so temperatures are truncated to whole degrees.
                    String cwwSpaced = cwwInfo.replace(".", " "); // sustituyo los puntos decimales para trocear mejor
                    tgrados = Integer.parseInt(cwwSpaced.substring(44, 50).trim().split(" ")[0]);
                    tpgrados = Integer.parseInt(cwwSpaced.substring(69, 75).trim().split(" ")[0]);
                    // Three-character field parsed after trimming only; a decimal point here would
                    // become a space and make parseInt throw.
                    rh = Integer.parseInt(cwwSpaced.substring(65, 68).trim());
                    // Single unit character, shown after the degree sign in the text below.
                    tunits = cwwInfo.substring(33, 34);
                }
                catch(Exception e)
                {
                    Log.d("Ex parsing",e.getMessage());
                    // Leaves the widget as last shown and ciclos at zero or below, so the next
                    // tick retries.
                    return;
                }
                newView.setTextViewText(R.id.widg_title, "CloudWatcher, updated at " + new SimpleDateFormat("HH:mm:ss").format(new Date()));
                newView.setTextViewText(R.id.widg_textra, "");
                newView.setTextViewText(R.id.widg_text, "Amb: "+ tgrados+"\u00ba"+tunits+"\n"+"D.P.:"+tpgrados+"\u00ba"+tunits+"\n"+rh+"% RH");

                // Codes 1 to 3 map in order to the three rain drawables and 0 to the question
                // mark; any other value leaves the icon at the layout default.
                switch (rain) {
                    case 1:
                        newView.setImageViewBitmap(R.id.icoRain,
                                BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.lluvia0, opcns));
                        break;
                    case 2:
                        newView.setImageViewBitmap(R.id.icoRain,
                                BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.lluvia1, opcns));
                        break;
                    case 3:
                        newView.setImageViewBitmap(R.id.icoRain,
                                BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.lluvia2, opcns));
                        break;
                    case 0: // desconocido
                        newView.setImageViewBitmap(R.id.icoRain,
                                BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.interrogante, opcns));
                        break;
                }
                switch (wind) {
                    case 0:
                        newView.setImageViewBitmap(R.id.icoWind,
                                BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.interrogante, opcns));
                        break;
                    case 1:
                        newView.setImageViewBitmap(R.id.icoWind,
                                BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.viento0, opcns));
                        break;
                    case 2:
                        newView.setImageViewBitmap(R.id.icoWind,
                                BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.viento1, opcns));
                        break;
                    case 3:
                        newView.setImageViewBitmap(R.id.icoWind,
                                BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.viento2, opcns));
                        break;
                }
                // Codes 0 and 1 choose the night background, white text and night cloud icons; 2
                // and 3 choose the day set with black text; any other value sets neither
                // background nor cloud icon.
                switch (timeofday) {
                    case 0:
                    case 1:
                        newView.setImageViewBitmap(R.id.widg_backimg,
                                BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.fondonoche600));
                        newView.setTextColor(R.id.widg_text, Color.WHITE);
                        newView.setTextColor(R.id.widg_title, Color.WHITE);
                        switch(cloudiness)
                        {
                            case 1:
                                newView.setImageViewBitmap(R.id.icoClouds,
                                        BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.nochenublado0, opcns));
                                break;
                            case 2:
                                newView.setImageViewBitmap(R.id.icoClouds,
                                        BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.nochenublado1, opcns));
                                break;
                            case 3:
                                newView.setImageViewBitmap(R.id.icoClouds,
                                        BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.nochenublado2, opcns));
                                break;
                            case 0: // desconocido
                                newView.setImageViewBitmap(R.id.icoClouds,
                                        BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.interrogante, opcns));
                                break;
                        }
                        break;
                    case 3:
                    case 2:
                        newView.setImageViewBitmap(R.id.widg_backimg,
                                BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.fondodia600));
                        newView.setTextColor(R.id.widg_text, Color.BLACK);
                        newView.setTextColor(R.id.widg_title, Color.BLACK);

                        switch(cloudiness)
                        {
                            case 1:
                                newView.setImageViewBitmap(R.id.icoClouds,
                                        BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.dianublado0, opcns));
                                break;
                            case 2:
                                newView.setImageViewBitmap(R.id.icoClouds,
                                        BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.dianublado1, opcns));
                                break;
                            case 3:
                                newView.setImageViewBitmap(R.id.icoClouds,
                                        BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.dianublado2, opcns));
                                break;
                            case 0: // desconocido
                                newView.setImageViewBitmap(R.id.icoClouds,
                                        BitmapFactory.decodeResource(lcontext.getResources(), R.drawable.interrogante, opcns));
                                break;
                        }
                        break;
                }

                Log.d("Y tenemos", "cloudwindrainlight" + cloudiness + " " + wind + " " + rain + " " + timeofday);

                // Push update for this widget to the home screen
                appWidgetManager.updateAppWidget(
                    me, newView);
                ciclos = 12; // otros dos minutos
            }
        }
        else
        {
            Log.d("buildUpdate, account","NULL");
        }
    }

    /**
     * Intenta extraer información desde el servidor de zeroconf
     * @return String con los datos anclados o null si falla
     */
    public static String tryToGetInfo()
    {
        String str, gotStr;
        DatagramSocket s = null;
        byte[] b;

        // Both checks return null before any socket is opened.
        if (accountName == null)
        {
            Log.d("tryToGetInfo","account is null");
            return null;
        }
        if (accountName.equals(""))
        {
            Log.d("tryToGetInfo","account is EMPTY");
            return null;
        }

        try {
            // Binds the fixed local port 22222, the same one the query targets. If that port is
            // already bound, for instance by another program, the constructor throws and this
            // returns null.
            s = new DatagramSocket(22222);
            // Caps the wait in receive at two seconds; on a timeout the exception handler returns
            // null.
            s.setSoTimeout(2000);
            // Plain-text query carrying the account as its key; buildUpdate parses the server's
            // reply to it.
            str = "qtd name=lastdata prod=cw key=" + accountName;
            InetAddress address = InetAddress.getByName("zeroconf.example");
            // Encoded with the platform default charset, which is UTF-8 on Android.
            b = str.getBytes();
            DatagramPacket packet = new DatagramPacket(b, 0, b.length, address, 22222);

            s.send(packet);
        }
        catch (Exception e)
        {
            Log.d("Ex getinfo send","exception");
            if (s != null) {
                s.close();
            }
            return null;
        }

        try{
            // A reply longer than 512 bytes is cut to the buffer size, which still covers every
            // offset buildUpdate reads.
            b = new byte[512];
            DatagramPacket pkt = new DatagramPacket(b, b.length);
            s.receive(pkt);
            // Uses only the received length, so unused buffer bytes do not become trailing
            // characters.
            gotStr = new String(pkt.getData(), 0, pkt.getLength());

            Log.d("ReCiViDo!",gotStr);
            // Closed on the success path as well as the failure paths, so the fixed port is free
            // for the next query.
            s.close();
        }
        catch (Exception e)
        {
            Log.d("Ex getinfo rx",e.getMessage());
            s.close();
            return null;
        }

        return gotStr;
    }
}
