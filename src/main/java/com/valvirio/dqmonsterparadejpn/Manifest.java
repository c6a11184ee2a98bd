/*
 * Holds one custom permission name as a string constant in a nested class.
 */
package com.valvirio.dqmonsterparadejpn;

public final class Manifest {
	public Manifest() {
	}


	public static final class permission {
		public static final String C2D_MESSAGE = "jp.dqmp.sp.dev.marron.permission.C2D_MESSAGE";

		public permission() {
		}
	}
}
