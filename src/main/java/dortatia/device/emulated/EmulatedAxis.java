/*
 * Emulates a motorised axis whose position a background service thread advances in ticks. moveTo
 * and setVelocity set a velocity, target and time base under the object's lock and wake the
 * thread. Each tick moves the position by elapsed time times velocity, rounds it to resolution,
 * clips it at the limits, stops it at the target and fires position events. A move ends when the
 * position is within resolution of the target or at a limit, and its pending completion is then
 * notified. Positions are kept on the rail; correction is added to each reported position and
 * subtracted from each commanded one.
 */
package dortatia.device.emulated;

import dortatia.device.Axis;
import dortatia.device.CompletionMode;
import dortatia.device.DeviceCompletion;
import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 Emulates an axis that can be controlled in units and rate
 */
public class EmulatedAxis extends Axis implements Runnable
{

    static final private String CLASS_NAME = "dortatia.device.emulated.EmulatedAxis";
    static final Logger log = Logger.getLogger(CLASS_NAME);
    /**
     * Step to which positions are rounded, and the tolerance for reaching a target.
     */
    double resolution = 0.01;
    boolean interruptable = false;
    /**
     * Tick length in milliseconds while moving; an idle thread waits without timeout.
     */
    int pollDuration = 50;
    transient double position = 0;
    transient double target = 0;
    transient double velocity = 0;
    /**
     * Offset between rail position and reported position.
     */
    transient double correction = 0;
    /**
     * -1 marks no time base; the next tick only records the time.
     */
    transient long lastUpdateMillis = -1;
    transient double previousPosition = 0;
    transient double spare = 0;
    private transient DeviceCompletion completion = null;
    private double upperLimit = 120;
    private double lowerLimit = -10;

    public EmulatedAxis()
    {
        // Logs every property change of this axis at FINER level.
        addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                log.finer(String.format("property \"%s\" changed from %s to %s", evt.
                                        getPropertyName(), evt.getOldValue(), evt.getNewValue()));
            };
        });
    }

    public EmulatedAxis(String name)
    {
        this();
        setName(name);
    }
    /**
     * Property name fired by setInterruptable.
     */
    static final String INTERRUPTIBLE = "interruptable";

    /**
     property whether moveTo command can be invoked during motion
     @return true to allow changing command during motion
     */
    public boolean isInterruptable()
    {
        return interruptable;
    }

    /**
     allow changing command during motion
     */
    public void setInterruptable(boolean interruptable)
    {
        log.log(Level.INFO, String.format("EmulatedAxis:setInterruptable(%s)", interruptable));
        boolean oldInterruptable = this.interruptable;
        this.interruptable = interruptable;
        firePropertyChange(INTERRUPTIBLE, oldInterruptable, interruptable);
    }

    @Override
    public DeviceCompletion home(CompletionMode mode)
    {
        log.entering(CLASS_NAME, "calibrate", String.format("mode=%s", mode));
        // With a target of negative infinity, a move ends only when the position is clipped at the
        // lower limit, -10 by default.
        return moveTo(Double.NEGATIVE_INFINITY, mode);
    }

    @Override
    public double getPosition() throws DeviceException
    {
        if (!isOpen())
        {
            throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN, getClassName() + ".getPosition");
        }
        return position + correction;
    }

    @Override
    public double getLowerLimit()
    {
        return lowerLimit;
    }

    @Override
    public void setLowerLimit(double limit)
    {
        this.lowerLimit = limit;
    }

    @Override
    public double getUpperLimit()
    {
        return upperLimit;
    }

    @Override
    public void setUpperLimit(double limit)
    {
        this.upperLimit = limit;
    }

    @Override
    public boolean isAtLoadPosition()
    {
        return false;
    }

    @Override
    public DeviceCompletion moveToLoadPosition(boolean inactive, CompletionMode mode)
    {
        // The inactive flag is unused: the move is the same as home.
        return moveTo(Double.NEGATIVE_INFINITY, mode);
    }

    @Override
    public double getResolution()
    {
        return resolution;
    }

    @Override
    public void setResolution(double resolution)
    {
        double oldResolution = this.resolution;
        this.resolution = resolution;
        firePropertyChange("resolution", oldResolution, resolution);
    }
    static final String POLL_DURATION = "pollDuration";

    /**
     polling duration in milliseconds
     */
    public int getPollDuration()
    {
        return pollDuration;
    }

    /**
     polling duration in milliseconds, must be a multiple of 50
     */
    public void setPollDuration(int duration) throws PropertyVetoException
    {
        // Only the remainder is checked, so 0 and negative multiples of 50 are accepted.
        if (duration % 50 != 0)
        {
            throw new PropertyVetoException("poll duration must be a multiple of 50", null);
        }
        int oldDuration = this.pollDuration;
        this.pollDuration = duration;
        firePropertyChange(POLL_DURATION, oldDuration, duration);
    }

    @Override
    public double getVelocity()
    {
        return velocity;
    }

    boolean isWithinTolerance(double value, double target, double tolerance)
    {
        // The tolerance's sign is ignored: -0.01 works as 0.01.
        if (Math.abs(value - target) <= Math.abs(tolerance))
        {
            return true;
        }
        return false;
    }

    /**
     * Rounds to the nearest multiple: quantize(1.236, 0.01) gives about 1.24, with binary rounding
     * error; a quantum of zero leaves the value as it is.
     */
    double quantize(double value, double quantum)
    {
        if (quantum == 0)
        {
            return value;
        }
        return Math.round(value / quantum) * quantum;
    }

    @Override
    public DeviceCompletion moveTo(double radius, CompletionMode mode)
    {
        log.entering(CLASS_NAME, "setPosition", String.format("%g %s", radius, mode));
        // With correction 5, moveTo(20) targets rail position 15.
        final double railRadius = radius - correction;
        assert mode == CompletionMode.ASYNC || mode == CompletionMode.SYNC;
        DeviceCompletion pending;
        synchronized (this)
        {
            if (!isOpen())
            {
                throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN, getClassName() + ".setPosition");
            }
            // A running move either rejects the new one or, when interruptable, is aborted so that
            // its waiter gets ABORTED.
            if (isBusy())
            {
                if (!interruptable)
                {
                    log.info(">>> called while busy, throwing exception <<<\n");
                    throw new DeviceException(DeviceErrorCode.DEVICE_BUSY, getClassName() + " " + getName() + " is busy");
                }
                else
                {
                    log.info(">>> called while busy, aborting <<<\n");
                    abort();
                }
            }
            assert completion == null;
            // Already within resolution of the target: a finished completion is returned and
            // nothing moves.
            if (isWithinTolerance(position, railRadius, resolution))
            {
                return new DeviceCompletion(DeviceErrorCode.NO_ERROR);
            }
            else
            {
                if (true)
                {
                    // Speed is fixed at 30 units per second toward the target, which is 1.5 units
                    // per 50 ms tick.
                    velocity = Math.signum(railRadius - position) * 30;
                }
                else
                {
                    //time to target would be two seconds
                    velocity = (railRadius - position) / 2;
                }
                target = railRadius;
                // A new time base, so the idle time since the last tick is not counted as moving
                lastUpdateMillis = -1;
                log.info(String.format("target=%s velocity=%s", target, velocity));
                completion = new DeviceCompletion(DeviceErrorCode.PENDING);
                // Read here: the service thread may complete and clear it once the lock is free
                pending = completion;
                // Wakes the service thread, which waits without timeout while idle.
                notify();
            }
        }
        if (mode == CompletionMode.SYNC)
        {
            // SYNC waits outside the lock so the service thread can take it, move and notify.
            pending.waitIndefinitely();
        }
        return pending;
    }

    @Override
    public synchronized void setVelocity(double velocity) throws DeviceException
    {
        if (!isOpen())
        {
            throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN, getClassName() + ".setVelocity");
        }
        // Any nonzero velocity makes isBusy true, so the thread polls at pollDuration; the move
        // heads for the last target.
        this.velocity = velocity;
        // A new time base, as for a move, and wakes the service thread, which waits without
        // timeout while idle.
        lastUpdateMillis = -1;
        notify();
    }

    @Override
    public synchronized void open()
    {
        if (isOpen())
        {
            return;
        }
        assert serviceThread == null;
        serviceThread = new Thread(this, "EmulatedAxis service thread");
        serviceThread.start();
        firePropertyChange("open", false, true);
    }

    @Override
    public synchronized void close()
    {
        abort();
        // Clearing serviceThread makes isOpen false, and once woken, the thread sees it has been
        // replaced and returns.
        Thread temp = serviceThread;
        serviceThread = null;
        notify();       //abort a wait in service thread
        if (temp != null)
        {
            try
            {
                temp.join(10);
            }
            catch (InterruptedException e)
            {
                log.severe("serviceThread failed to terminate within reasonable time");
                throw new DeviceException(DeviceErrorCode.OPERATION_FAILED, "serviceThread failed to terminate within reasonable time ");
            }
        }
        firePropertyChange("open", true, false);
    }

    @Override
    public boolean isBusy()
    {
        if (!isOpen())
        {
            throw new DeviceException(DeviceErrorCode.DEVICE_NOT_OPEN, getClassName() + ".isBusy");
        }
        // Busy means nonzero velocity, whether from a move or from setVelocity.
        if (velocity != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void abort()
    {
        // Stops motion and reports ABORTED to a pending move; the position stays where the last
        // tick left it.
        velocity = 0;
        DeviceCompletion temp = completion;
        completion = null;
        if (temp != null)
        {
            temp.notifyCompletion(DeviceErrorCode.ABORTED);
        }
    }

    @Override
    public boolean isOpen()
    {
        // Open only while a service thread exists and is alive.
        if (serviceThread == null)
        {
            return false;
        }
        else
        {
            return serviceThread.isAlive();
        }
    }
    transient Thread serviceThread;

    /**
     * The thread holds the lock except while waiting, so each tick's state changes appear as one
     * step to the synchronized methods.
     */
    @Override
    public synchronized void run()
    {
        log.info("started");
        try
        {
            while (isOpen() && serviceThread == Thread.currentThread())
            {
                log.finer(String.format("current=%g target=%g velocity=%g resolution=%g", position, target, velocity, resolution));
                // While busy it waits one tick; while idle it waits until moveTo, setVelocity or
                // close notifies.
                wait(isBusy() ? pollDuration : 0);

                // A thread that close replaced (close, then open again) ends here too
                if (!isOpen() || serviceThread != Thread.currentThread())
                {
                    return;
                }
                long now = System.currentTimeMillis();
                long elapsed = 0;
                // The first tick after a new time base only records the time and moves nothing.
                if (lastUpdateMillis > 0)
                {
                    elapsed = now - lastUpdateMillis;
                    assert elapsed > 0;
                    lastUpdateMillis = now;
                }
                else
                {
                    elapsed = 0;
                    lastUpdateMillis = now;
                    continue;
                }
                //now elapsed valid
                //don't pass target, don't overshoot across target
                if (elapsed < 0)
                {
                    log.severe("elapsed < 0 => " + elapsed);
                    elapsed = 0;
                }
                previousPosition = position;
                // Units per second times milliseconds over 1000: velocity 30 over 50 ms gives 1.5.
                double delta = elapsed * velocity / 1000;

                //quantize position
                position = quantize(position + delta, resolution);

                //clip position at limits
                if (position < getLowerLimit())
                {
                    position = getLowerLimit();
                }
                if (position > getUpperLimit())
                {
                    position = getUpperLimit();
                }
                // Snaps to the target when this tick passed it: from 9.0 toward 10.0 with delta
                // 1.5, the position would be 10.5 and becomes 10.0.
                if ((delta > 0 && position > target) || (delta < 0 && position <= target))
                {
                    position = quantize(target, resolution);
                }
                if (previousPosition != position)
                {
                    //report positions including correction
                    firePropertyChange("position", previousPosition + correction, position + correction);
                }
                // Reaching the target or either limit stops motion, resets the time base and
                // notifies the pending move with NO_ERROR.
                if (isWithinTolerance(position, target, resolution) || position <= getLowerLimit() || position >= getUpperLimit())
                {
                    velocity = 0;
                    assert !isBusy();
                    lastUpdateMillis = -1;
                    log.info(String.format("Completion current=%s target=%s velocity=%s", position, target, velocity));
                    if (completion != null)
                    {
                        final DeviceCompletion temp = completion;
                        completion = null;
                        temp.notifyCompletion(DeviceErrorCode.NO_ERROR);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An exception ends the loop and the thread, after which isOpen reports false.
            log.log(Level.SEVERE, "service thread caught exception", e);
        }
        finally
        {

            log.info("terminating");
        }
    }

    /**
     add this value to getPosition()
     */
    @Override
    public double getCorrection()
    {
        return correction;
    }

    /**
     add this value to getPosition()
     */
    @Override
    public void setCorrection(double newCorrection) throws DeviceException
    {
        // An unchanged correction fires no events.
        if (correction == newCorrection)
        {
            return;
        }
        double oldCorrection = correction;
        // Both positions are read through getPosition, so a closed axis throws here; the position
        // event reports the jump in reported position, while the rail position is unchanged.
        double oldPosition = getPosition();
        correction = newCorrection;
        double newPosition = getPosition();
        firePropertyChange("correction", oldCorrection, correction);
        firePropertyChange("position", oldPosition, newPosition);
    }
}
