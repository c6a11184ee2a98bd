package com.valvirio.dqmonsterparadejpn.resources;

public final class R {
	private R() {
	}


	public static final class xml {
		public static final int network_security_config = 2131492864;

		private xml() {
		}
	}


	public static final class drawable {
		public static final int notification_icon = 2130968605;

		private drawable() {
		}
	}
}
