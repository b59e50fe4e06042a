/*
 * Axis-aligned 3D box given by its min and max corners, with a containment test that includes the
 * faces.
 */
package dortatia;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class Box3d implements Serializable {
	
	private static final long serialVersionUID = -8423606253587772920L;
	public Point3d min, max;

	public String toString(){
		return "Box3d [p1=" + min + ", p2=" + max + "]";
	}
	/**
	 * Bounds are inclusive: with min (0,0,0) and max (1,1,1), point (1,0.5,0) counts as inside.
	 */
	boolean contains(Point3d p) {
		if(	min.x <= p.x & p.x <= max.x &
			min.y <= p.y & p.y <= max.y &
			min.z <= p.z & p.z <= max.z) {
			return true;
		} else {
			return false;
		}
	}
}
