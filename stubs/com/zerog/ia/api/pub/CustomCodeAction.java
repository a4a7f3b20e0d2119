/*
 * Stand-in for the installer host's API (com.zerog.ia.api.pub): the base class of a custom code
 * action, with the methods that the action overrides. The host supplies the real one.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {
	public abstract void install(InstallerProxy ip) throws InstallException;

	public abstract void uninstall(UninstallerProxy up) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
