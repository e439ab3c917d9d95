/*
 * Holds the same permission name string as the library Manifest, inside a nested class.
 */
package zalmerex.dominoqiuqiu.gaple.domino.capsasusun.casino;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "zalmerex.dominoqiuqiu.gaple.domino.capsasusun.casino.permission.C2D_MESSAGE";
	}
}
