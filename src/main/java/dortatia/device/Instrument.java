/*
 * Instrument is a composite Device that treats its child Devices (stage, camera, exposure meter,
 * optic sets, slide) as one unit: open, close and abort are passed on to each child Device, and it
 * counts as open only when every child Device is open. It listens to its children, registered
 * through refreshTree, and keeps a running total of the correction, magnification and brightness
 * of the selected optics. It updates that total from each "opticSelected" event and passes the new
 * correction to the stage. Stage, camera and exposure meter are looked up among the children on
 * first use and then cached. After loading, startMonitors must be called to restore the listeners.
 */
package dortatia.device;

import dortatia.Bean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Instrument extends Device {
	private final static String CLASS_NAME = "dortatia.device.Instrument";
	final static Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Caches filled lazily by the getters below; a cached value stays in use until a "child" event
	 * removes it or the field is reset.
	 */
	XYZStage stage = null;
	Camera camera = null;
	Slide slide = null;
	ExposureMeter exposureMeter = null;
	
	public static final String CORRECTION = "correction";
	private double magnification = 1;
	private double brightness = 1;
	/**
	 * Sum of the corrections of the selected optics; changed in place by propertyChange, starting
	 * from zero, with magnification and brightness starting from 1.
	 */
	private Vector3d correction = new Vector3d(0, 0, 0);
	public double getMagnification() {
		return magnification;
	}

	public Vector3d getCorrection() {
		return correction;
	}

	public Instrument(String name) {
		super();
		setName(name);
	}
	public Instrument() {
		super();
		setName("Instrument");
	}

	@Override
	public void abort() {
		// Only the first failure is kept and rethrown, and only after every child has been asked
		// to abort, so one failing device does not leave the others running.
		DeviceException exception =	null;
		for (Bean bean : getChildren()){
			if (bean instanceof Device){
				try {
					((Device) bean).abort();
				} catch (DeviceException e) {
					// do not abort the rest of the instrument just because one device fails to abort
					logger.severe("abort failed for device "+bean.getName()+" with exception "+e);
					if (exception == null){// hang on to first exception
						exception=e;
					}
				}
			}
		}
		if (exception != null)
			throw exception;
	}

	@Override
	public void open() {
		// With no child Devices, isOpen is true, so this returns without firing anything.
		if (isOpen()) return;
		try {
			for (Bean bean : getChildren()){
				if (bean instanceof Device){
					Device device = (Device)bean;
					device.open();
				}
			}
			firePropertyChange("open", false, true);
		} catch (DeviceException e) {
			logger.log(Level.SEVERE,String.format("failed to open %s device", getClassName()),e);
			// If a child fails to open, the children that did open are closed again before the
			// error is rethrown; errors from this cleanup are dropped so the original one is
			// reported.
			try { close(); } catch (Exception e1) { }
			throw e;
		}
	}

	@Override
	public void close() {
		boolean wasOpen = isOpen();
		DeviceException exception = null;// do not throw exception until after we close all the devices
		for (Bean bean : getChildren()){
			if (bean instanceof Device){
				try {
					(( Device) bean).close();
				} catch (DeviceException e) {
					if (exception == null){
						exception = e;
					}
				};	
			}
		}
		if (exception != null)
			throw exception;
		// Reached only when every child closed without error, so listeners are told "closed" only
		// in that case.
		firePropertyChange("open", wasOpen, false);
	}

	@Override
	public boolean isOpen() {
		for (Bean bean : getChildren()){
			if (bean instanceof Device){
				if (!((Device)bean).isOpen()){
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		logger.entering(CLASS_NAME, String.format("propertyChange(channelName=%s, old=%s, new=%s)",
				evt.getPropertyName(), evt.getOldValue(), evt.getNewValue()));
		try {
			if (evt.getPropertyName() == "child"){
// a child device has been added or removed
				if(evt.getOldValue() == stage){
					stage = null;
				}else if (evt.getOldValue() == camera){
					camera = null;
				}
				if (evt.getNewValue() != null){
					if (evt.getNewValue() instanceof XYZStage && stage != null){
						stage = (XYZStage) evt.getNewValue();
					}else if (evt.getNewValue() instanceof Camera && camera != null){
						camera = (Camera) evt.getNewValue();
					}
				}
				refreshTree();
			}else if (evt.getPropertyName() == "opticSelected"){
				assert(evt.getNewValue() == null || evt.getNewValue() instanceof Optic);
				assert(evt.getOldValue() == null || evt.getOldValue() instanceof Optic);
				Object src = evt.getSource();
				assert(src instanceof OpticSet);
				if (src instanceof OpticSet){
					OpticSet set = (OpticSet)src;
					// The correction is mutated in place below, so a copy is needed; without it
					// the event's old and new values would be the same object.
					Vector3d originalCorrection = (Vector3d) correction.clone();
					double originalMagnification = magnification;
					double originalBrightness = brightness;
					// The deselected optic is looked up again in the set by index. Its values are
					// undone by subtracting and dividing, so for example magnification 10 with a
					// 10x optic removed and a 40x optic added gives 10 / 10 * 40 = 40. This relies
					// on each optic's magnification and brightness being non-zero.
					if (evt.getOldValue() != null && evt.getOldValue() instanceof Optic){
						int i = ((Optic) evt.getOldValue()).getIndex();
						if (i >= 0){
							Optic deselected = (Optic) set.getChildren(i);
							correction.sub(deselected.getCorrection());
							magnification /= deselected.getMagnification();
							brightness /= deselected.getBrightness();
						}
					}
					// Applies the newly selected optic. A correction of (0,0,5) with (0,0,5)
					// removed and (0,0,2) added becomes (0,0,2); an index below zero skips the
					// step.
					if (evt.getNewValue() != null && evt.getNewValue() instanceof Optic){
						int i = ((Optic) evt.getNewValue()).getIndex();
						if (i >= 0){
							Optic selected = (Optic) set.getChildren(i);
							correction.add(selected.getCorrection());
							magnification *= selected.getMagnification();
							brightness *= selected.getBrightness();
						}
					}
                    firePropertyChange(CORRECTION, originalCorrection,correction);
					firePropertyChange("magnification", originalMagnification, magnification);
					firePropertyChange("brightness", originalBrightness, brightness);
					XYZStage stage = getStage();
                    
					if (stage != null && stage.isOpen()){
						// The position is read before the new correction is set, so it is the
						// position as it was under the old correction.
						Point3d originalPosition = stage.getPosition();
						stage.setCorrection(correction);
						if (isOpticCentering() && !stage.isBusy()){
							logger.info("Moving stage to compensate for optic correction");
							// Sends the stage back to the position read before the correction
							// changed, without waiting. The move is skipped while the stage is
							// busy.
							stage.setPositionAsync(originalPosition, CompletionMode.ASYNC);
						}else{
							logger.info("notifying position correction");
							// Instead of moving, only a "position" event is fired from the old
							// position to the one now reported under the new correction. Copies
							// give the event separate old and new objects.
							Point3d oldPosition = (Point3d)originalPosition.clone();
							Point3d newPosition = (Point3d) stage.getPosition().clone();
							stage.firePropertyChange("position", oldPosition, newPosition);// notify coordinates system property change
						}
					}
					
				}
			}else if (evt.getPropertyName() == "binning"){

			}else{

			}
		} catch (DeviceException e) {
			logger.severe("*** DeviceException ***"+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void refreshTree() {
		super.refreshTree();
		// After the tree changes, the instrument registers itself again, once, as listener on each
		// current child Device.
		for (Bean bean : getChildren()){
			if (bean instanceof Device){
				((Device) bean).removePropertyChangeListener(this);
				((Device) bean).addPropertyChangeListener((PropertyChangeListener) this);
			}
		}
		// The getters return the cached value when one is set, so only empty caches are looked up
		// again here.
		camera = getCamera();
		exposureMeter = getExposureMeter();
	}

	@Override
	public boolean isBusy() {
		return false;
	}
	boolean opticCentering = true;
	public static final String OPTIC_CENTERING = "opticCentering";
	public boolean isOpticCentering() {
		return opticCentering;
	}
	public void setOpticCentering(boolean opticCentering) {
		logger.entering(CLASS_NAME, "setOpticCorrection", opticCentering);
		boolean b4 = this.opticCentering;
		this.opticCentering = opticCentering;
		firePropertyChange(OPTIC_CENTERING, b4, opticCentering);
	}

	public XYZStage getStage(){
		if (this.stage != null)
			return stage;
		// Only the first XYZStage child is used; it is cached so later calls skip the scan. The
		// camera and exposure-meter getters below work the same way.
		for (Bean bean : getChildren()){
			if (bean instanceof XYZStage){
				this.stage = (XYZStage) bean;
				return stage;
			}
		}
		return null;
	}
	public Camera getCamera(){
		if (this.camera != null)
			return camera;
		for (Bean bean : getChildren()){
			if (bean instanceof Camera){
				this.camera = (Camera) bean;
				return camera;
			}
		}
		return null;
	}
	/**
	 * Re-creates the listening that XML does not keep: the instrument listens to each child device
	 * and the exposure meter to the camera.
	 */
	public void startMonitors() {
		refreshTree();
		// The exposure meter is attached to the camera only when both exist among the children;
		// removing first avoids a duplicate listener.
		if (getCamera() != null && getExposureMeter() != null) {
			getCamera().removePropertyChangeListener(getExposureMeter());
			getCamera().addPropertyChangeListener(getExposureMeter());
		}
	}

	public ExposureMeter getExposureMeter(){
		if (this.exposureMeter != null)
			return exposureMeter;
		for (Bean bean : getChildren()){
			if (bean instanceof ExposureMeter){
				this.exposureMeter = (ExposureMeter) bean;
				return exposureMeter;
			}
		}
		return null;
	}
	public Slide getSlide() {
		return slide;
	}
	public void setSlide(Slide slide) {
		// Setting the current slide again does nothing; a different previous slide is destroyed
		// before the new one replaces it.
		if (this.slide == slide)
			return;
		if (this.slide != null)
			this.slide.destroy();
		// A slide read back with the children (File > Open) is already one of them
		if (slide.getParent() != this)
			addChild(slide);
		this.slide = slide;
	}
	
}
