/*
 * Stores a start point and a direction-code string and turns them, on first request, into a cached
 * Polygon whose vertices follow the chain one grid step per code.
 */
package dortatia;

import java.awt.Polygon;
import java.io.Serializable;

public class PolygonChain implements Serializable {

	private static final long serialVersionUID = -5491186065283387544L;
	private int startX;
	private int startY;
	private String chain;
	private Polygon polygon;
	
	@Override
	public String toString() {
		return new StringBuilder()
			.append("PolygonChain[")
			.append("x=")
			.append(startX)
			.append(", y=")
			.append(startY)
			.append("chain=")
			.append(chain)
			.append("]")
			.toString();
	}
	
	public PolygonChain(int startX, int startY, String chain) {
		this.chain = chain;
		this.startX = startX;
		this.startY = startY;
		this.polygon = null;
	}
		
	/**
	 * A null or empty chain builds no polygon, so the cache stays null and the build is repeated
	 * on every call.
	 */
	public Polygon getPolygon() {
		if (polygon == null)
			polygon = buildPolygon(startX, startY, chain);
		return polygon;
	}
	
	public static Polygon buildPolygon(int x0, int y0, String chain) {

		if (chain == null || chain.length() == 0)
			return null;
	
		int dx = 0;
		int dy = 0;

		int x = x0;
		int y = y0;

		Polygon polygon = new Polygon();
		int i = 0;
		polygon.addPoint(x, y);

		int j;

		while (i < chain.length()) {
			char ic = chain.charAt(i);

			// Finds the end of the run of identical codes so the whole run becomes one vertex:
			// from (0,0), "1133" gives vertices (0,0), (2,0), (2,2).
			for (j = i + 1; j < chain.length() && chain.charAt(j) == ic; ++j)
				;

			// Codes 1, 3, 5 and 7 step along +x, +y, -x and -y; even codes step diagonally; any
			// other character adds a vertex at the current position.
			switch (ic) {
			case '1':
				dx = 1;
				dy = 0;
				break;
			case '2':
				dx = 1;
				dy = 1;
				break;
			case '3':
				dx = 0;
				dy = 1;
				break;
			case '4':
				dx = -1;
				dy = 1;
				break;
			case '5':
				dx = -1;
				dy = 0;
				break;
			case '6':
				dx = -1;
				dy = -1;
				break;
			case '7':
				dx = 0;
				dy = -1;
				break;
			case '8':
				dx = 1;
				dy = -1;
				break;
			default:
				dx = 0;
				dy = 0;
				break;
			}

			int units = j - i;
			
			x += dx * units;
			y += dy * units;
			polygon.addPoint(x, y);

			i = j;
		}
		
		return polygon;
	}
	
}
