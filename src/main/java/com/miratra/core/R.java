package com.miratra.core;

public final class R{
	private R(){}

	public static final class drawable{
		public static int empty = 2131230891;
		public static int gateclosed = 2131230899;
		public static int gateopened = 2131230900;
		public static int garageclosed = 2131230895;
		public static int garageopened = 2131230896;
		public static int frontdoorclosed = 2131230894;
		public static int frondooropened = 2131230892;
		
		public static int access_denied = 2131230839;
		public static int download = 2131230887;

		private drawable(){}
	}
	
	public static final class string{
		public static int app_name = 2131886163;
		public static int connection_failed = 2131886214;

		private string(){}
	}
}
