package es.valbeza.cwwidget;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Test helpers: records for the data server's stand-in (stubs/zeroconf), and CWWBackService's
 * static state put back to a fresh start with no live timer, so that tests do not depend on their
 * order and ticks come only from tick().
 */
final class Station
{
    /** A record with the fields buildUpdate reads at their columns; light 0-1 night, 2-3 day. */
    static String record(String ambient, String rh, String dewPoint, int clouds, int wind, int rain, int light)
    {
        StringBuilder line = new StringBuilder(" ".repeat(112));
        line.replace(0, 16, "2026-12-17 12:00");
        line.setCharAt(33, 'C');
        line.replace(44, 50, String.format("%6s", ambient));
        line.replace(65, 68, String.format("%3s", rh));
        line.replace(69, 75, String.format("%6s", dewPoint));
        line.replace(103, 110, clouds + " " + wind + " " + rain + " " + light);
        return line.toString();
    }

    /** Keeps line as the newest record of account on the stand-in. */
    static void keep(String account, String line) throws Exception
    {
        Path data = Path.of(System.getProperty("zeroconf.data"));
        Files.createDirectories(data);
        Files.writeString(data.resolve(account), line + "\n", StandardCharsets.US_ASCII);
    }

    static void resetService() throws Exception
    {
        Timer timer = (Timer) field("timer").get(null);
        if (timer != null)
        {
            timer.cancel();
        }
        field("timer").set(null, null);
        field("init").set(null, true);
        field("visible").set(null, false);
        field("ciclos").set(null, 1);
    }

    /** One tick of the service's own timer task. */
    static void tick() throws Exception
    {
        Method init = CWWBackService.class.getDeclaredMethod("InitTimerTask");
        init.setAccessible(true);
        init.invoke(null);
        ((TimerTask) field("timerTask").get(null)).run();
    }

    static Field field(String name) throws Exception
    {
        Field field = CWWBackService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
