import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the licence server the game asks at start (GameCanvas.checkLicense, the URL in the
 * descriptor property MRC-URL). A plain HTTP server on this machine's loopback address, on the port
 * given as its argument, that refuses every request: its reply is never "valid".
 * Run: java -cp target/classes LicenseServer 8123
 */
public class LicenseServer {

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50,
                InetAddress.getLoopbackAddress());
        while (true) {
            Socket client = server.accept();
            try {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                for (String line = request.readLine(); line != null && line.length() > 0;
                        line = request.readLine()) {
                }
                OutputStream reply = client.getOutputStream();
                reply.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 7\r\n"
                        + "Connection: close\r\n\r\nrefused").getBytes("US-ASCII"));
                reply.flush();
            } finally {
                client.close();
            }
        }
    }
}
