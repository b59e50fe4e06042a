/*
 * Drives a serial-port microscope controller whose replies are lines that begin with a unit digit,
 * 1 or 2. openAndClaim finds or creates one controller per port name and registers a
 * ReplyHandler's module claims, and release closes the controller when the last claim goes. The
 * constructor queries each unit's configuration and then starts a service thread that reads reply
 * lines, settles pending LOG IN/LOG OUT requests through handleLogReply, and offers the remaining
 * lines to the claimed handlers. logInOut and sendCommand share per-unit locks, a login-state
 * array and one pending completion per unit with that thread.
 */
package dortatia.device.olympus;

import gnu.io.RXTXVersion;

import dortatia.ClaimMap;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.SerialController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OlympusController extends SerialController implements Runnable
{
    static final Logger logger = Logger.getLogger(OlympusController.class.getName());
    /**
     * Receive timeout in milliseconds, which bounds how long readLine blocks so the service thread
     * can notice close within roughly this time.
     */
    private static final int receiveTimeout = 100;

    /**
     * Open controllers keyed by port name, so that later openAndClaim calls for the same port
     * share one instance; close removes the entry.
     */
    private static Map controllers = new HashMap<String, OlympusController>();

    transient BufferedReader lineReader = null;
    private ClaimMap              claims      = new ClaimMap();

	/**
	 * Pending login/logout request per unit code, non-null only while logInOut waits for the reply
	 * the service thread hands over.
	 */
	private DeviceCompletion []completions = new DeviceCompletion[3];
    /**
     * Recorded login state per unit code, read and written under the matching unitLocks entry.
     */
    private Boolean[]      loggedIn     = new Boolean[] { false, false, false };
    /** One lock for each unit's login state: the Boolean values above are shared, changing instances */
    private final Object[] unitLocks    = new Object[] { new Object(), new Object(), new Object() };
    /** Per unit, the service thread's own LOG OUTs whose "LOG +" has not arrived yet */
    private int[]          ownLogouts   = new int[3];

	/**
	 * Doubles as the run flag: the service loop keeps reading while this is non-null, and close
	 * clears it to stop the loop.
	 */
	transient Thread serviceThread;

	/**
	 * Configuration strings from the constructor's UNIT? queries; only slots 1 and 2 are filled,
	 * without the leading unit digit.
	 */
	public transient String[] unitConfigs = new String[3];

	private static final String className = "dortatia.device.olympus.OlympusController";
    /**
     * Milliseconds logInOut waits for the controller to confirm a LOG IN or LOG OUT.
     */
    private static final int loginTimeout = 10 * 1000;

    // -------------------------------------------------------------------------
    // Test app main() method
    // -------------------------------------------------------------------------
    static public void main(String args[])
    {
        // Test run: lists the ports, claims module "WIGGLE" on the first port, logs unit FRAME in,
        // sends a buzzer command, then logs out twice; the second logout finds the unit already
        // out and sends nothing.
        System.out.printf("OlympusContoller Test App\n");
        logger.info("main()\n");
        
        System.out.println("RXTXVersion: " + RXTXVersion.getVersion());
        
        // Print out the names of all the serial ports
        for (String portName : getPortNames())
        {
            System.out.printf("Serial port '%s'\n", portName);
        }

        OlympusController controller = null;

        // Logs every non-empty line and returns true, so it takes each line offered and no later
        // handler sees it.
        ReplyHandler handler = new ReplyHandler()
            {
                @Override
                public boolean handleReply(String r_line)
                {
                    if (! "" .equals(r_line))
                    {
                        logger.info(String.format("ReplyHandler('%s')\n", r_line));
                    }

                    return true;
                }
            };

        try
        {
            String[] mod_names = new String[] { "WIGGLE" };

            controller = openAndClaim(handler, getPortNames()[0], mod_names);

            Thread.sleep(100);

            System.out.printf("1\n");
            controller.sendCommand(UCB_UNIT.FRAME, "CUBE?");

            System.out.printf("1.1\n");
            Boolean wasLoggedIn = controller.logInOut(UCB_UNIT.FRAME, true);
            System.out.printf("was loggedin = %s\n", wasLoggedIn);

            controller.send("1" + "BUZ 2,1,1");

            Thread.sleep(5000);

            System.out.printf("1.6\n");
            wasLoggedIn = controller.logInOut(UCB_UNIT.FRAME, false);
            System.out.printf("was loggedin = %s\n", wasLoggedIn);

            System.out.printf("6\n");
            wasLoggedIn = controller.logInOut(UCB_UNIT.FRAME, false);
            System.out.printf("was loggedin = %s\n", wasLoggedIn);
        }
        catch (Exception err)
        {
            logger.log(Level.SEVERE, "Exception", err);
        }
        finally
        {
            if (controller != null)
            {
                try
                {
                    // Releasing the only claim also closes the controller and its port.
                    controller.release(handler);
                }
                catch (DeviceException ex)
                {
                    ex.printStackTrace();
                }

            }

            System.out.printf("main: bye\n");
        }

    }

    public OlympusController(final String r_portName) throws DeviceException
    {
        // The arguments after the port name are passed through unchanged to SerialController.
        super(r_portName, 19200, 8, 2, 2);

        // ---------------------------------------------------------------------
        // Ask the controller what it it's got
        // ---------------------------------------------------------------------
        logger.entering(className, "OlympusController(" + r_portName + ")");

        try
        {
            // Without a receive timeout, readLine in the service thread could block forever and
            // close could not stop it.
            getSerialPort().enableReceiveTimeout(receiveTimeout);

            // clear input
            getSerialPort().getInputStream().skip(getSerialPort().getInputStream().available());

            // The reader is shared: the constructor uses it for the UNIT? probe, and afterwards
            // the service thread is its only reader.
            lineReader = new BufferedReader(new InputStreamReader(getSerialPort().getInputStream()));

            // Queries units 1 and 2 in turn with "nUNIT?", and each must answer before the service
            // thread exists, so the replies are read here directly.
            for (int i = 1; i <= 2; ++i)
            {
                final String unitConfig = String.format("%dUNIT?\r\n", i);

                getSerialPort().getOutputStream().write(unitConfig.getBytes());
                final String line = lineReader.readLine();
                
                if (line != null)
                {
                	// A usable reply starts with a unit digit and has no "!"; the digit is
                	// dropped, so a reply "2abc" stores "abc" in unitConfigs[2].
                	if (!line.contains("!") && (line.startsWith("1") || line.startsWith("2")))
                	{
                		unitConfigs[i] = line.substring(1); 
                                       
                        logger.info(String.format("OlympusController found on port %s configuration = '%s'", r_portName, line));
                	}
                	else 
                	{
                        throw new Exception("Error read: '" + line + "'");
                	}
                }
                else 
                {
                    // A null line means nothing arrived within the receive timeout, which is taken
                    // to mean no controller is on this port.
                    throw new Exception("No reply from serial port");
                }
            }

            logger.info("Starting service thread");
            serviceThread = new Thread(this, "OlympusController Service Thread");
            serviceThread.start();

            // Registered last, so a controller whose probe failed is never found by openAndClaim.
            controllers.put(r_portName, this);
        }
        catch (Throwable err)
        {
            // Any failure closes the port again and is reported as DEVICE_NOT_FOUND with the
            // original cause attached.
            getSerialPort().close();
            throw new DeviceException(DeviceErrorCode.DEVICE_NOT_FOUND, "Failed to find OlympusController on port "
                    + getSerialPort().getName(), err);
        }
    }

    @Override
    public synchronized void close()
    {
        logger.entering(className, "close");

        assert claims.isEmpty();

        try
        {
            if (serviceThread != null)
            {
            	// serviceThread is cleared before the join, which ends the read loop after its
            	// current readLine returns, at most about one receive timeout; the 300 ms join
            	// leaves room for that.
            	Thread thread = serviceThread;
            	serviceThread = null;
                thread.join(300);
            }
        }
        catch (InterruptedException err)
        {
            logger.severe("Service thread would not die");
        }

        if (lineReader != null)
        {
            try
            {
            	lineReader.close();
            }
            catch (IOException e)
            {
                logger.log(Level.SEVERE, "failed to close lineReader err=" + e.getMessage(), e);
            }

            lineReader = null;
        }

        // the map is keyed by port name, so remove this controller by value
        controllers.values().remove(this);

        super.close();
    }

    /**
     * Synchronized on the class, so two callers for the same port cannot both create a controller;
     * an empty or null port name falls back to the first listed port.
     */
    public static synchronized OlympusController openAndClaim(
        final ReplyHandler r_replyHandler, String portName, final String[] modules) throws DeviceException
    {
        logger.entering(className, portName, modules);

        assert r_replyHandler != null;
        assert modules != null;
        assert controllers != null;

        if (portName == null || portName.trim().equals(""))
        {
        	if (getPortNames().length > 0)
        	{
	            portName = getPortNames()[0];
        	}
        	else 
        	{
                throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, 
                        "No serial ports found");
        	}
        }

        // Cast needed because the map is declared raw.
        OlympusController controller = (OlympusController) controllers.get(portName);

        if (controller == null)
        {
            // A new controller is created only when none is registered for the port; a failed
            // probe throws from here.
            controller = new OlympusController(portName);
        }

        // When the modules cannot be claimed, the handler's claims are released, which closes a
        // controller left with no claims before DEVICE_IN_USE is thrown.
        if (! controller.claims.claim(modules, r_replyHandler))
        {
            final String message = "OpenAndClaim failed to claim modules on port " + portName;
            logger.log(Level.SEVERE, message);
                
            controller.release(r_replyHandler);

            throw new DeviceException(DeviceErrorCode.DEVICE_IN_USE, message);
        }

        // claimed but not open or ;
        // not claimed but open
        assert controller.claims.isEmpty() == ! controller.isOpen();

        return controller;
    }

    public synchronized void release(final Object r_replyHandler) throws DeviceException
    {
        logger.entering(className, "close");

        assert r_replyHandler != null;

        assert claims != null;
        assert r_replyHandler instanceof ReplyHandler;

        // Drops every claim held by this handler; the cast relies on callers passing the same
        // ReplyHandler they claimed with.
        claims.release((ReplyHandler) r_replyHandler);

        if (claims.isEmpty())
        {
            // The last release closes the port and stops the service thread.
            close();
        }

        //  not claimed but open
        assert claims.isEmpty() == ! isOpen();
    }
    
    // ---------------------------------------------------------------------
    // Writes a line to the serial port, terminated by CR LF
    // ---------------------------------------------------------------------
    public void send(String data) throws DeviceException
    {
        logger.entering(className, "send", data);

        try
        {
            // Each line is sent with CR LF appended, matching the line-based replies the reader
            // splits on.
            getSerialPort().getOutputStream().write((data + "\r\n").getBytes());

        }
        catch (java.io.IOException e)
        {
            // A write failure is rethrown as OPERATION_FAILED with the unsent data in the message.
            throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "write : '" + data + "'");
        }
    }

    /**
     * Queries (commands ending in "?") are sent as they are; any other command first makes sure
     * the unit is logged in.
     */
    public void sendCommand(final UCB_UNIT r_unit, final String r_command) throws DeviceException
    {
        logger.entering(className, "sendCommand", String.format("unit=%s command='%s'", r_unit, r_command));
        assert r_command != null;

        // Holding the unit lock over the login and the send keeps another thread's logout on this
        // unit from coming between them; logInOut takes the same lock again, which Java's
        // reentrant monitors allow.
        synchronized (unitLocks[r_unit.code])
        {
            if (!r_command.endsWith("?"))
            {
                logInOut(r_unit, true);
            }

            // The unit code is prefixed, so a unit with code 1 and the command "CUBE?" sends
            // "1CUBE?".
            send("" + r_unit.code + r_command);
        }
    }

    // ---------------------------------------------------------------------
    // Sends the provide login/out for the given unit number
    // ---------------------------------------------------------------------
    boolean logInOut(final UCB_UNIT r_unit, final boolean r_in) throws DeviceException
    {
        // Returns the login state from before the call and does nothing when the unit is already
        // in the requested state.
        logger.entering(className, "logInOut", String.format("unit=%s loggedIn=%s", r_unit, r_in));

        synchronized (unitLocks[r_unit.code])
        {
            // The prior state is kept as the return value in every path.
            final boolean loggedIn = this.loggedIn[r_unit.code];

            assert completions[r_unit.code] == null;

            if (loggedIn == r_in)
            {
                return loggedIn;
            }

            // The completion is stored before the send, so a reply that arrives at once finds it
            // pending.
            completions[r_unit.code] = new DeviceCompletion(DeviceErrorCode.PENDING);

            send(String.format("%d%s", r_unit.code, r_in ? "LOG IN" : "LOG OUT"));

            try
            {
                // The unit lock stays held during this wait of up to loginTimeout, while
                // handleLogReply settles the completion from the service thread.
                completions[r_unit.code].waitForCompletion(loginTimeout);

                // @todo exception code
                this.loggedIn[r_unit.code] = r_in;
            }
            catch (Exception err)
            {
                logger.log(Level.SEVERE, String.format("logInOut(unit=%s loggedIn=%s) failed", r_unit, r_in), err);

                // If the wait throws, the recorded state stays as it was, and the caller gets the
                // old state back.
                return loggedIn;
            }
            finally
            {
                // Cleared so that a later "LOG +" finds no pending request.
                completions[r_unit.code] = null;
            }

            return loggedIn;
        }
    }

    boolean isloggedIn(final int numUnit)
    {
        synchronized (unitLocks[numUnit])
        {
            return this.loggedIn[numUnit];
        }
    }

    // ---------------------------------------------------------------------
    // The background thread which monitors CUBIC responses
    // ---------------------------------------------------------------------
    @Override
	public void run()
    {
        // The outer loop restarts the read loop after a NumberFormatException. The inner loop ends
        // once close clears serviceThread.
        while (true)
        {
            try
            {
                // Each pass handles one line, and a null line after a receive timeout only loops
                // back to check the flag again.
                while (serviceThread != null)
                {
                    String cmd;

                    // ---------------------------------------------------------------------
                    // Read the next line return by the microscope (research area)
                    // ---------------------------------------------------------------------
                    try
                    {
                    	String line;
                    	
                        line = lineReader.readLine();
                        if (line == null)
                        {
                            // Timeout lines skip the handlers entirely.
                            continue;
                        }

                        logger.finer(String.format("Service Thread: line='%s'", line));

                        // Lines without a leading unit digit are logged and dropped.
                        if (! line.startsWith("1") && ! line.startsWith("2"))
                        {
                            logger.warning("Reply from controller missing unit number at start of line '" + line + "'");
                            continue;
                        }

                        // The single leading digit is the unit index; cmd is the rest of the line.
                        final int r_unit = Integer.parseInt(line.substring(0, 1));
                        cmd  = line.substring(1);

                        //
                        // Error handler
                        //
                        if (cmd.contains("!"))
                        {
                            logger.severe("Error returned from controller: '" + cmd + "'");
                        }

                        // ---------------------------------------------------------------------
                        // Process the login/out logic
                        // ---------------------------------------------------------------------
                        if (handleLogReply(r_unit, cmd))
                        {
                            // LOG replies and notifications are consumed here and never reach the
                            // ReplyHandlers.
                            continue;
                        }

                        // unsolicited messages
                        if (cmd.contains("!") || cmd.endsWith("+"))
                        {
                            // An unsolicited error or "+" line makes the thread log the unit out
                            // itself; ownLogouts counts these logouts so that their "LOG +" is not
                            // taken as the reply to a caller's pending logInOut.
                            try
                            {
                                send(String.format("%dLOG OUT", r_unit));
                                ownLogouts[r_unit]++;

                                synchronized (unitLocks[r_unit])
                                {
                                    // The unit is marked logged out at once, so the next
                                    // sendCommand of a non-query logs in again.
                                    loggedIn[r_unit] = false;

                                    // The request is the word before the first blank; a reply with
                                    // none is not asked again
                                    int blank = cmd.indexOf(" ");
                                    // For example "BUZ +" gives blank = 3, and the query "1BUZ?"
                                    // goes to unit 1 so the current value is reported again.
                                    if (blank > 0)
                                        send(r_unit + cmd.substring(0, blank) + "?");
                                }
                            }
                            catch (DeviceException ex)
                            {
                                logger.log(Level.FINE, String.format("sending LOG OUT to unit %d failed during run loop.",
                                        r_unit));
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // A read error still offers an empty line to the handlers, which is why
                        // the test handler ignores "".
                        cmd = "";
                    }

                    // ---------------------------------------------------------------------
                    // Deliver the line to each of the ReplyHandlers
                    // ---------------------------------------------------------------------
                    boolean x = false;
                        
                    // Handlers are tried in the ClaimMap's value order, and the first to return
                    // true ends delivery; a throwing handler is logged and the next one is tried.
                    for(ReplyHandler rp: (java.util.Collection<ReplyHandler>) claims.values()) 
                    { 
                    	try
                    	{
                    		if (rp.handleReply(cmd))
                    		{
                    			x = true;
                    			break;
                    		}
                    	} 
                    	catch(Throwable err)
                    	{
                            logger.severe(String.format("Olympus device replyHandler('%s') threw: %s", cmd, err));
                    	}
                    }

                    // Empty lines are not reported as unhandled.
                    if (x == false && cmd.length() > 0)
                    {
                        logger.info(String.format("line '%s' not handled", cmd));
                    }

                }

                // Reached when close has cleared serviceThread.
                logger.fine("Service Thread " + Thread.currentThread().getName() + " ending");
                return;
            }
            catch (NumberFormatException e)
            {
                // After logging, the outer loop starts reading again.
                logger.log(Level.SEVERE, "NumberFormatException", e);
            }
        }
    }

    // ---------------------------------------------------------------------
    // So we handle our send LOG IN/OUT logic...
    // ---------------------------------------------------------------------
    boolean handleLogReply(final int numUnit, final String line)
    {
        // ---------------------------------------------------------------------
        // So we can send commands to IN/OUT X and wait for the response
        // ---------------------------------------------------------------------
        assert line != null;

        // Example: the thread sent its own LOG OUT (ownLogouts 1) and a caller then waits on
        // logInOut; the first "LOG +" lowers the count to 0, and the second completes the caller.
        if (line.equals("LOG +"))
        {
            // The answer to the service thread's own LOG OUT comes first and completes no login
            if (completions[numUnit] != null && ownLogouts[numUnit] == 0)
            {
                completions[numUnit].notifyCompletion(DeviceErrorCode.NO_ERROR);
            }
            else
            {
                // The counter is held at zero, so a stray "LOG +" cannot make it negative.
                ownLogouts[numUnit] = Math.max(0, ownLogouts[numUnit] - 1);
                logger.warning(String.format("Log completion received '%d%s' but no outstanding login request", 
                    numUnit, line));
            }
        }
        else if (line.startsWith("LOG !,"))
        {
            // An error reply fails any pending request, and logInOut then returns the old state.
            if (completions[numUnit] != null)
            {
                completions[numUnit].notifyCompletion(DeviceErrorCode.OPERATION_FAILED);
            }

            logger.fine(String.format("Received error '%d%s'", numUnit, line));
        }

        // ---------------------------------------------------------------------
        // Stash the current state for later
        // ---------------------------------------------------------------------
        else if (line.equals("LOG IN"))
        {
            // Unprompted LOG IN/LOG OUT lines only get checked against the recorded state; they
            // never change it.
            if (! loggedIn[numUnit])
            {
                logger.warning(String.format("Received ''%d%s' notification but no record of login IN", numUnit, line));
            }
        }
        else if (line.equals("LOG OUT"))
        {
            if (loggedIn[numUnit])
            {
                logger.warning(String.format("Received ''%d%s' notification but no record of login OUT", numUnit, line));
            }
        }

        else
        {
            // False lets run treat the line as an ordinary reply.
            return false;
        }

        return true;
    }
}
