/*
 * A timer task that fetches a short text message over HTTP and shows it in a Swing text component.
 * Each run reads the whole response, joining lines without separators. It updates the component
 * only when the text differs from the last one shown. Read failures are logged at fine level and
 * leave the display unchanged.
 */
package TalviVio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.swing.text.JTextComponent;

class MessageOfTheDayTask extends TimerTask {

    private static final String className = CompositeAdjuster.class.getName();
    private static final Logger logger = Logger.getLogger(className);
    JTextComponent textComponent;
    /**
     * Text last shown; null until the first successful fetch, so the first message is always
     * applied.
     */
    String lastMessage = null;

    /** Constructor  */
    public MessageOfTheDayTask(JTextComponent messageComponent) {
        this.textComponent = messageComponent;
    }

    @Override
    public void run() {

        try {
            URL url = new URL("http://www.vendor.example/Downloads/motd.html");

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(url.openStream()));

            StringBuffer buffer = new StringBuffer();
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                buffer.append(inputLine);
            }
            in.close();

            String message = buffer.toString();

            if (message == null) {
                return;
            }

            if (lastMessage != null && lastMessage.equals(message)) {
                return;
            }

            lastMessage = message;
            logger.info("updating with message=" + lastMessage);
            // With a null component the message is still recorded and logged.
            if (textComponent != null) {
                textComponent.setText(lastMessage);
            }

        } catch (IOException ex) {
            logger.fine("Failed to locate network message of the day");
            return;
        }
    }
}
