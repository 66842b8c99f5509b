package de.welmetec.reality.augmented.landscapar;

import java.security.Permission;

/** Turns System.exit into a SecurityException and remembers the status, so a test can see the app end. */
@SuppressWarnings("removal")
public class ExitTrap extends SecurityManager {
	public Integer mStatus;

	public static ExitTrap install() {
		ExitTrap trap = new ExitTrap();
		System.setSecurityManager(trap);
		return trap;
	}

	public static void remove() {
		System.setSecurityManager(null);
	}

	@Override
	public void checkExit(int status) {
		mStatus = status;
		throw new SecurityException("exit " + status);
	}

	@Override
	public void checkPermission(Permission permission) {
	}
}
