package TalviVio;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.swing.JTextArea;

import org.junit.Test;

public class MessageOfTheDayTest {

    @Test
    public void showsTheFetchedTextAndKeepsItOffline() throws Exception {
        final String[] served = {"Welcome"};
        final int[] requests = {0};
        // Java's HTTP proxy setting points the message's address at this server
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            requests[0]++;
            assertEquals("/Downloads/motd.html", exchange.getRequestURI().getPath());
            byte[] body = served[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            exchange.close();
        });
        proxy.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(proxy.getAddress().getPort()));
        try {
            JTextArea strip = new JTextArea("initial");
            MessageOfTheDayTask task = new MessageOfTheDayTask(strip);
            task.run();
            assertEquals("Welcome", strip.getText());

            strip.setText("edited");
            task.run();
            assertEquals("an unchanged message is not set again", "edited", strip.getText());

            served[0] = "News";
            task.run();
            assertEquals("News", strip.getText());
            assertEquals(3, requests[0]);

            proxy.stop(0);
            task.run();
            assertEquals("News", strip.getText());
        } finally {
            proxy.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
