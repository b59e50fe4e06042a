package dortatia.device;

/**
 * Device I/O mode for synchronous or asynchronous operations
 * 
 * Synchronous: The actuator will be instructed to move. The method won't return 
 *              until the move is complete. 
 * 
 * Asynchronous: mode The actuator will be instructed to move. The 
 *               method will return straight away. The caller can track
 *               the progress of the move via properties.
 */

public enum CompletionMode {SYNC, ASYNC};
