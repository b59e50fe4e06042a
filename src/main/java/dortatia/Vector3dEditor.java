/*
 * Property editor that lets a bean tool show and change a Vector3d as text. setAsText accepts one
 * of the three tag words or three numbers, updates the current vector in place, and hands it back
 * through setValue. getAsText and getJavaInitializationString turn the value back into text or
 * source code. The two static parsers do the same number parsing without an editor.
 */
package dortatia;

import java.awt.Component;
import java.awt.TextField;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.beans.PropertyEditorSupport;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Vector3dEditor extends PropertyEditorSupport {
	private static final String className = Vector3dEditor.class.getName();
	final static Logger logger = Logger.getLogger(className);
	
	/**
	 * Offered by getTags as preset choices; each word is matched exactly in setAsText.
	 */
	String tags[] = { "zero", "one", "123" };

	@Override
	public void setAsText(String s) {
		System.out.format("Vector3dEditor:setAsText(%s)\n", s);
		logger.info (String.format("Vector3dEditor:setAsText(%s)\n", s));
		Vector3d tmp = (Vector3d) getValue();
		if (tmp == null)
			tmp = new Vector3d();
		if (s != null) {
			
			if (s.equals("zero")) {
				tmp.x = tmp.y = tmp.z = 0.0;
			} else if (s.equals("one")) {
				tmp.x = tmp.y = tmp.z = 1.0;
			} else if (s.equals("123")) {
				tmp.x = 1;
				tmp.y = 2;
				tmp.z = 3;
			} else {
				// Malformed or short input stops at the first failing coordinate and keeps the
				// earlier values: "4 x 6" sets x to 4 and leaves y and z as they were.
				try {
					// Spaces, parentheses, commas and semicolons all separate numbers, so "(1, 2,
					// 3)" and "1;2;3" both give x=1, y=2, z=3.
					StringTokenizer st = new StringTokenizer(s, " (,;)");
					tmp.x = Double.parseDouble(st.nextToken());
					tmp.y = Double.parseDouble(st.nextToken());
					tmp.z = Double.parseDouble(st.nextToken());
				} catch (Throwable t) {
				}
			}
		}
		setValue(tmp);
	}
	
	public static Vector3d parseVector3d(String s) {
		Vector3d tmp = new Vector3d();
		// Unlike setAsText this throws: NoSuchElementException for fewer than three numbers,
		// NumberFormatException for a bad one.
		StringTokenizer st = new StringTokenizer(s, " (,;)");
		tmp.x = Double.parseDouble(st.nextToken());
		tmp.y = Double.parseDouble(st.nextToken());
		tmp.z = Double.parseDouble(st.nextToken());

		return tmp;
	}	
	
	
	public static Point3d parsePoint3d(String s) {
		Point3d tmp = new Point3d();
		StringTokenizer st = new StringTokenizer(s, " (,;)");
		tmp.x = Double.parseDouble(st.nextToken());
		tmp.y = Double.parseDouble(st.nextToken());
		tmp.z = Double.parseDouble(st.nextToken());
		return tmp;
	}	
	

	
	@Override
	public String getAsText() {
		System.out.format("Vector3dEditor:getAsText()\n");
		return ((Vector3d) getValue()).toString();
	}

	@Override
	public String[] getTags() {
		System.out.format("Vector3dEditor:getTags()\n");
		return tags;
	}

	@Override
	public boolean supportsCustomEditor() {
		System.out.format("Vector3dEditor:supportsCustomEditor()\n");
		return false;
	}

	@Override
	public String getJavaInitializationString() {
		Vector3d v = (Vector3d) getValue();
		if (v == null)
			return "null";
		// Locale.ROOT keeps the decimal point a dot; %g prints six significant digits, so x = 1
		// becomes 1.00000.
		return String.format(Locale.ROOT, "new javax.vecmath.Vector3d(%g, %g, %g)", v.x, v.y, v.z);
	}

	@Override
	public Component getCustomEditor() {
		System.out.format("Vector3dEditor:getCustomEditor()\n");
		if (true)
	        // the custom editor below is disabled
	        return null;
		Object value = getValue();
		System.out.format("Vector3dEditor:getCustomEditor() value=%s\n", value);
		if (value == null)
			value = new Vector3d();
		TextField t = new TextField(value.toString());
		t.setSize(300, 150);
		t.addTextListener(new TextChangeListener(this, t));
		return t;
	}

	/**
	 * Pushes each change of the field's text through setAsText, so the editor's value follows
	 * typing.
	 */
	static class TextChangeListener implements TextListener {
		final Vector3dEditor editor;
		private final TextField textField;

		TextChangeListener(Vector3dEditor editor, TextField textField) {
			super();
			this.editor = editor;
			this.textField = textField;
		}

		@Override
		public void textValueChanged(TextEvent e) {
			System.out.format("textValueChangeds t.getText()=%s\n", textField.getText());
			editor.setAsText(textField.getText());
		}
	}
}
