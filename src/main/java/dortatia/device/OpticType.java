package dortatia.device;

/**
 * Optic types.
 * @see Optic
 */
public enum OpticType {
	/** a microscope objective */
	OBJECTIVE,
	/** a wavelength filter */
	FILTER,
	/** a shutter is either open or closed */
	SHUTTER
}
