/*
 * Pixel formats of the emulated camera, mapped to bit depth and image type.
 */
package dortatia.device.emulated;

	enum Format {
		GREY8,
		GREY10,
		GREY12,
		GREY16,
		RGB24
	}
