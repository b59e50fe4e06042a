/*
 * Optic is a Device for one objective, filter or shutter held in an OpticSet. Each property setter
 * stores the new value and fires a change named by the matching constant. Whether the optic is
 * open or busy, and selecting it, are all handed to the parent OpticSet, so its parent must be an
 * OpticSet. Instrument adds the correction and multiplies the magnification and brightness of
 * selected optics. That makes the defaults of zero correction and factor 1 neutral.
 */
package dortatia.device;

import java.awt.Color;

import javax.vecmath.Vector3d;

public class Optic  extends Device {
	
	private static final long serialVersionUID = 1L;
	
	public static final String OPTIC_TYPE = "opticType";
	public static final String MAGNIFICATION = "magnification";
	public static final String CORRECTION = "correction";
	public static final String NUMERICAL_APERTURE = "numericalAperture";
	public static final String ENABLED = "enabled";
	public static final String COLOR = "color";
	public static final String IMMERSION = "immersion";
	public static final String BRIGHTNESS = "brightness";
	public static final String EXCLUSIVE = "exclusive";
	public static final String SELECTED = "selected";
	OpticType opticType = OpticType.FILTER;
	/**
	 * Instrument divides by this on deselection, so it must not be zero; the same holds for
	 * brightness.
	 */
	double magnification = 1.0;
	Vector3d correction = new Vector3d();
	double numericalAperture = 1.0;
	boolean enabled = true;
	Color color = Color.BLACK;
	double brightness = 1.0;	
	boolean immersion = false;
	
	boolean open = false;
	boolean selected = false;
	boolean exclusive = true;
	
	public Optic(){};
	
	public Optic(OpticType type, String name){
		this.opticType = type;
		setName(name);
	}
	
	@Override
	public void open() {
		if (open) return;
		firePropertyChange("open", false, true);
	}

	@Override
	public void close() {
		if (!open) return;
		firePropertyChange("open", true, false);
	}

	@Override
	public boolean isOpen() {
		// Assertions only catch a missing or wrong parent when enabled; otherwise the cast below
		// throws.
		assert(getParent() != null);
		assert(getParent() instanceof OpticSet);
		// parent OpticSet defines open state
		return ((OpticSet) getParent()).isOpen();
	}

	@Override
	public boolean isBusy() {
		assert(getParent() != null);
		assert(getParent() instanceof OpticSet);
		return ((OpticSet) getParent()).isBusy();
	}

	@Override
	public void abort() {
	}

	/**
	 * Selection state is decided by the parent set's select implementation, which receives this
	 * optic.
	 */
	public DeviceCompletion select(boolean select, CompletionMode mode){
		assert(getParent() != null);
		assert(getParent() instanceof OpticSet);
		return ((OpticSet) getParent()).select(this, select, mode);
	}
	
	public OpticType getOpticType() {
		return opticType;
	}
	public void setOpticType(OpticType opticType) {
		OpticType b4 = this.opticType;
		this.opticType = opticType;
		firePropertyChange(OPTIC_TYPE, b4, opticType);
	}
	public Vector3d getCorrection() {
		return correction;
	}
	public void setCorrection(Vector3d correction) {
		// Stores the given vector itself, and getCorrection returns that same object to callers
		// such as Instrument.
		Vector3d b4 = this.correction;
		this.correction = correction;
		firePropertyChange(CORRECTION, b4, correction);
	}
	public double getNumericalAperture() {
		return numericalAperture;
	}
	public void setNumericalAperture(double numericalAperture) {
		double b4 = this.numericalAperture;
		this.numericalAperture = numericalAperture;
		firePropertyChange(NUMERICAL_APERTURE, b4, numericalAperture);
	}
	public double getMagnification() {
		return magnification;
	}
	public void setMagnification(double magnification) {
		double b4 = this.magnification;
		this.magnification = magnification;
		firePropertyChange(MAGNIFICATION, b4, magnification);
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		boolean b4 = this.enabled;
		this.enabled = enabled;
		firePropertyChange(ENABLED, b4, enabled);
	}
	public Color getColor() {
		return color;
	}
	public void setColor(Color color) {
		Color b4 = this.color;
		this.color = color;
		firePropertyChange(COLOR, b4, color);
	}
	public boolean isImmersion() {
		return immersion;
	}
	public void setImmersion(boolean immersion) {
		boolean b4 = this.immersion;
		this.immersion = immersion;
		firePropertyChange(IMMERSION, b4, immersion);
	}
	public double getBrightness() {
		return brightness;
	}
	public void setBrightness(double brightness) {
		double b4 = this.brightness;
		this.brightness = brightness;
		firePropertyChange(BRIGHTNESS, b4, brightness);
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		boolean b4 = this.selected;
		this.selected = selected;
		firePropertyChange(SELECTED, b4, selected);
	}
	public boolean isExclusive() {
		return exclusive;
	}
	/**
	 * Unlike the other setters this declares DeviceException, though its body only stores the flag
	 * and fires EXCLUSIVE.
	 */
	public void setExclusive(boolean exclusive) throws DeviceException {
		boolean b4 = this.exclusive;
		this.exclusive = exclusive;
		firePropertyChange(EXCLUSIVE, b4, exclusive);
	}
	
	@Override
	public String toString(){
		// If any getter throws DeviceException, the fixed text below is returned instead.
		try {
			return "EmulatedOptic [color=" + getColor() + ", enabled="
					+ isEnabled() + ", channelName=" + getName()
					+ ", numericalAperture=" + getNumericalAperture()
					+ ", selected=" + isSelected() + ", correction="
					+ getCorrection() + ", type=" + getOpticType() + "]";
		} catch (DeviceException e) {
		}
  return "*** PROBLEM ***";
	}	

}
