/*
 * Stand-in for the installer host's part: runs CopyAndRenameAction once with the installer
 * variables given as NAME=value arguments, then prints the install log.
 */
package installerhost;

import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import java.util.HashMap;
import java.util.Map;
import mpi.ia.install.CopyAndRenameAction;

public class RunAction {
	public static void main(String[] args) {
		Map<String, String> variables = new HashMap<String, String>();
		for (String arg : args) {
			int equals = arg.indexOf('=');
			variables.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		InstallerProxy ip = new InstallerProxy(variables);
		CopyAndRenameAction action = new CopyAndRenameAction();
		System.out.println(action.getInstallStatusMessage());
		InstallException failure = null;
		try {
			action.install(ip);
		} catch (InstallException ie) {
			failure = ie;
		}
		for (String entry : ip.getLogEntries()) {
			System.out.println(entry.trim());
		}
		if (failure != null) {
			System.out.println(failure.getMessage());
			System.exit(1);
		}
	}
}
