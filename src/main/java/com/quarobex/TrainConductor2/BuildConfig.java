package com.quarobex.TrainConductor2;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
