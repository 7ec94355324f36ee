/*
 * Stand-in for the station's data server behind zeroconf.example, which can't be had here.
 * It answers the one query the widget sends, "qtd name=lastdata prod=cw key=KEY" on UDP port
 * 22222, with the newest record kept for KEY: the last line of the file DATA_DIR/KEY, read at each
 * query, or "nodata" where there is none. Any other datagram gets no answer.
 * Runs as a single source file: java stubs/zeroconf/ZeroconfServer.java DATA_DIR
 * (start.sh beside it starts it on the project's own test host).
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ZeroconfServer
{
    static final String QUERY = "qtd name=lastdata prod=cw key=";

    public static void main(String[] args) throws IOException
    {
        Path data = Path.of(args[0]);
        try (DatagramSocket socket = new DatagramSocket(22222))
        {
            byte[] buffer = new byte[512];
            while (true)
            {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                socket.receive(query);
                String text = new String(query.getData(), 0, query.getLength(), StandardCharsets.US_ASCII);
                if (!text.startsWith(QUERY))
                {
                    continue;
                }
                byte[] reply = newestRecord(data, text.substring(QUERY.length())).getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            }
        }
    }

    static String newestRecord(Path data, String key)
    {
        try
        {
            List<String> lines = Files.readAllLines(data.resolve(key), StandardCharsets.US_ASCII);
            if (!lines.isEmpty())
            {
                return lines.get(lines.size() - 1);
            }
        }
        catch (IOException e)
        {
            // No file for that key: no data.
        }
        return "nodata";
    }
}
