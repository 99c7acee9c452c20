package com.jalrerix.foobar2000controller;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
