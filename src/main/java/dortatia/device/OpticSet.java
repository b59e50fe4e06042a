/*
 * OpticSet is an abstract Device that holds Optic children and lets subclasses decide how
 * selecting or deselecting one is carried out. It offers lookups of its optics by type, and it
 * names the "opticSelected" event that Instrument reacts to.
 */
package dortatia.device;

import dortatia.Bean;

import java.util.Vector;

public abstract class OpticSet extends Device {

	/**
	 * Instrument expects this event's source to be the set and its old and new values to be Optic
	 * or null.
	 */
	public static final String OPTIC_SELECTED = "opticSelected";
	
	public abstract DeviceCompletion select(Optic optic, boolean select, CompletionMode mode);

	public Optic[] getOpticsByType(OpticType opticType) {
		Vector<Optic> v = new Vector<Optic>(0);
		for (Bean b : getChildren()) {
			// Children that are null or not Optic are skipped, and so is any optic whose type
			// lookup throws; with no match the result is an empty array, not null.
			try {
				if (b != null && b instanceof Optic
						&& ((Optic) b).getOpticType() == opticType )
					v.add((Optic) b);
			} catch (DeviceException e) {
			}
		}
		return v.toArray(new Optic[0]);
	}
	// returns the first optic of the specified type (any optic for a null type),
	// or null if none found
    public Optic getFirstOpticByType(OpticType opticType) {
        for (Bean b : getChildren()) {
            try {
                if (b != null && b instanceof Optic) {
                	Optic optic = ((Optic) b);
                    if (optic.getOpticType() == opticType || opticType == null)
                        return optic;
                }
            } catch (DeviceException e) {
            }
        }
        return null;
    }
}
