/*
 * An HTML pane the user cannot edit, which listens to its own hyperlink events and hands each
 * clicked link's address to the desktop browser, logging any failure instead of raising it.
 */
package dortatia.ui;

import java.awt.Desktop;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A read-only HTML pane whose links open in the system browser when clicked.
 */
public class JLinkEnabledEditorPane extends JEditorPane implements HyperlinkListener {
	private static final long serialVersionUID = 1L;

	private static final String loggerName = "dortatia.ui.JLinkEnabledEditorPane";
	private static final Logger logger = Logger.getLogger(loggerName);

	public JLinkEnabledEditorPane() {
		setContentType("text/html");
		setEditable(false);
		addHyperlinkListener(this);
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Entering and leaving a link also fire events; only a click opens anything.
		if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
			return;
		try {
			// Any failure is caught below and only logged: no desktop support, a link with no URL,
			// or a URL that is not a valid URI.
			Desktop.getDesktop().browse(e.getURL().toURI());
		} catch (Exception ex) {
			logger.log(Level.WARNING, "cannot open " + e.getURL(), ex);
		}
	}
}
