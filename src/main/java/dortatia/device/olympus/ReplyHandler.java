package dortatia.device.olympus;

/**
 * Generic response handler for Olympus control box input.
 */
interface ReplyHandler {

	/**
	 * @param reply The reply string to be handled.
	 * @return True if reply was successfully handled.
	 */
	public boolean handleReply(String reply);
}
