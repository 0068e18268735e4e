/*
 * Runs shell commands as root. Each call starts a fresh su process, writes the command and exit to
 * it, and blocks until it ends. The mount point helpers build on this: they create or remove
 * /mnt/<device> and, optionally, a link to it at /sdcard/<device>.
 */
package au.zenlalio.ntfsmount;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Runs commands as root through su. Output and exit status are not read: callers judge by df.
 */
public class RootConsole {

	public static void runSUCommand(String command) {
		try {
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			// Without exit the su shell would keep waiting for input, and waitFor would never
			// return.
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void addMountPoint(String device, Boolean symbolicLink) {
		runSUCommand("mkdir -p /mnt/" + device);
		if (symbolicLink)
			runSUCommand("ln -s /mnt/" + device + " /sdcard/" + device);
	}

	public static void removeMountPoint(String device) {
		// The link goes first. rmdir only removes an empty, unmounted directory, and any failure
		// goes unreported.
		runSUCommand("rm -f /sdcard/" + device);
		runSUCommand("rmdir /mnt/" + device);
	}

}
