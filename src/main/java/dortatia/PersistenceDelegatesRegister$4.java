package dortatia;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Statement;

/**
 * Rebuilds a Path2D.Double by replaying its winding rule and then each segment as a method call on
 * the new instance.
 */
class PersistenceDelegatesRegister$4 extends DefaultPersistenceDelegate {
				
					@Override
					protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) {
						Path2D.Double oldpath = (Path2D.Double) oldInstance;
						
						out.writeStatement(new Statement(oldInstance, "setWindingRule", new Object[] {oldpath.getWindingRule()}));
						
						// Cubic segments fill all six slots; line and move segments use two, quad
						// segments four.
						final double seg[] = new double[6];
						// Start of the current subpath, so that a close segment can be replayed.
						final double lastMove[] = new double[] {0,0};
						
						// A null transform means the coordinates are iterated as stored.
						final PathIterator pathIterator = oldpath.getPathIterator(null);

						while (!pathIterator.isDone()) {
							int segtype = pathIterator.currentSegment(seg);
							String methodname = null;
							Object args[] = null;
							
							switch(segtype) {
							// A close segment is replayed as a lineTo back to the last moveTo
							// point, not as closePath.
							case PathIterator.SEG_CLOSE:
								methodname = "lineTo";
					            args = new Object[] { lastMove[0], lastMove[1] };
								break;
							case PathIterator.SEG_CUBICTO:
					            methodname = "curveTo"; 
					            args = new Object[] { seg[0], seg[1], seg[2], seg[3], seg[4], seg[5] };
								break;
							case PathIterator.SEG_LINETO:
					            methodname = "lineTo";
					            args = new Object[] { seg[0], seg[1] };
								break;
							case PathIterator.SEG_MOVETO:
					            methodname = "moveTo";
					            lastMove[0] = seg[0];
					            lastMove[1] = seg[1];
					            args = new Object[] { seg[0], seg[1] };
								break;
							case PathIterator.SEG_QUADTO:
					            methodname = "quadTo";
					            args = new Object[] { seg[0], seg[1], seg[2], seg[3] };
								break;
							default:
								System.out.printf("Unknown path segment type %s\n", segtype);
								break;
							}
							
							out.writeStatement(new Statement(oldInstance, methodname, args));
		
							pathIterator.next();
						}
					} 
			}
