/*
 * Represents a filter or shutter in a PriorOpticSet. It reads its selected state from that set and
 * refuses any change to selection or exclusivity.
 */
package dortatia.device.prior;

import dortatia.device.DeviceErrorCode;
import dortatia.device.DeviceException;
import dortatia.device.Optic;
import dortatia.device.OpticType;

import java.util.logging.Logger;

import lombok.SneakyThrows;

public class PriorOptic 
extends Optic 
{
	private static final long serialVersionUID = 3963772975637475626L;	
	private static final String CLASS_NAME = "dortatia.device.prior.PriorOptic";
	static final Logger LOG = Logger.getLogger(CLASS_NAME);

	public PriorOptic(OpticType opticType, String name) 
	{
		super(opticType, name);
	}

	@Override
	public boolean isSelected() 
	{
		// Without a parent set there is nothing to read, so the optic reports that it is not
		// selected.
		if (this.getParent() == null)
			return (false);
		
		assert this.getParent() instanceof PriorOpticSet;
		PriorOpticSet poSet = (PriorOpticSet)this.getParent();

		// A filter is selected when the set's position equals this optic's index. Any other type
		// reports the set's shutter state.
		if (this.getOpticType() == OpticType.FILTER)
			return (poSet.getPosition() == this.getIndex());
		else
			return (poSet.getShutterState());
	}

	@Override
	@SneakyThrows
	public void setSelected(boolean toSelect) 
	{
		// Always throws. SneakyThrows lets this checked exception pass through a method that does
		// not declare it.
		throw new DeviceException(DeviceErrorCode.OPERATION_NOT_SUPPORTED);
	}

	@Override
	public void setExclusive(boolean state) 
	throws DeviceException 
	{
		throw new DeviceException(DeviceErrorCode.OPERATION_NOT_SUPPORTED);
	}

	@Override
	public boolean isExclusive()
	{
		// Only shutters report non-exclusive. Filters and every other type report exclusive.
		if (this.getOpticType() != OpticType.SHUTTER)
				return (true);
		
		return (false);
	}
}
