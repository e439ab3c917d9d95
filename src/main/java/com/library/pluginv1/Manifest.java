/*
 * Declares a permission name string constant inside a nested permission class.
 */
package com.library.pluginv1;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "zalmerex.dominoqiuqiu.gaple.domino.capsasusun.casino.permission.C2D_MESSAGE";
	}
}
