package com.mivorio.dev546104.app962101;

/** Stand-in for the ad service's options: where on a screen an ad goes. */
public class AdOptions {

	public enum Placement {
		CONTENT
	}
}
