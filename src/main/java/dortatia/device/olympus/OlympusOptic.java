/*
 * Reports an optic as selected when its parent is an OlympusOpticSet whose position equals this
 * optic's index; without such a parent it is never selected, and it never reports busy.
 */
package dortatia.device.olympus;

import dortatia.Bean;
import dortatia.device.Optic;

import java.util.logging.Logger;

public class OlympusOptic extends Optic
{
    static final Logger logger = Logger.getLogger(OlympusOptic.class.getName());

    private static final String className = "dortatia.device.olympus.OlympusOptic";

    @Override
    public boolean isSelected()
    {
        int index = getIndex();
        Bean parent = getParent();
        
        if (parent != null && parent instanceof OlympusOpticSet)
        {
            // Position and index are compared directly as the same numbering.
            if (((OlympusOpticSet)parent).position == index)
                return true;
            else
                return false;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean isBusy()
    {
        // Selection is read from the parent's stored position, so no motion is ever in progress.
        return false;
    }

}
