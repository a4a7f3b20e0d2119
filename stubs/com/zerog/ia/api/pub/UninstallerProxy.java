/*
 * Stand-in for the installer host's API (com.zerog.ia.api.pub): the handle that the host passes
 * to uninstall. The action uses none of its members.
 */
package com.zerog.ia.api.pub;

public class UninstallerProxy {
}
