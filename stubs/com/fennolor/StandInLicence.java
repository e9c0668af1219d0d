/*
 * Stand-in only: the licence switch of the stand-in engine in stubs/hhrecReader.c. It is on the
 * test class path alone, so that only a test's own call can grant the licence; the SDK as users
 * open it is always refused.
 */
package com.fennolor;

public final class StandInLicence
{
	static
	{
		System.loadLibrary( "hhrecReader" );
	}

	public static native void grant( boolean granted );
}
