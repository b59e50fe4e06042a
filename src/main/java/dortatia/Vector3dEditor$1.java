package dortatia;

import java.awt.TextField;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * Sends every text change back through setAsText, so the value follows each keystroke.
 */
class Vector3dEditor$1 implements TextListener {
			final Vector3dEditor editor;
			private final TextField textField;

			Vector3dEditor$1(Vector3dEditor Vector3dEditor, TextField t) {
				super();
				editor = Vector3dEditor;
				textField = t;
			}

			@Override
			public void textValueChanged(TextEvent e) {
				System.out.format("textValueChangeds t.getText()=%s\n", textField.getText());
				editor.setAsText(textField.getText());
			}
		}
