/*
 * Activity that lets the user pick a block device and mount it with ntfs-3g at /mnt/<device>, or
 * force-unmount it, through commands passed to RootConsole. On creation it copies the ntfs-3g and
 * umount_force helpers from assets into the app data directory and makes them executable. It then
 * fills the spinner from a listing of /dev/block. Mount state is never stored: each check runs df
 * again and searches for /mnt/<device>, and the two buttons are enabled from that result. The
 * options menu opens Preferences, and its symbolic-link setting is read at mount time.
 */
package au.zenlalio.ntfsmount;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class Ntfsmount extends Activity implements AdapterView.OnItemSelectedListener {
    /** Called when the activity is first created. */
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // preTest runs first because the mount and unmount commands call the helper binaries it
        // installs.
        preTest();
        loadDevices();
        
        // Both buttons start disabled because the spinner starts on the placeholder entry.
        mountButton().setEnabled(false);
        unmountButton().setEnabled(false);
        
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Settings");
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The selected item is not checked; Settings is the only item that onCreateOptionsMenu
		// adds.
		Intent settingsActivity = new Intent(this, Preferences.class);
		startActivity(settingsActivity);
		return super.onMenuItemSelected(featureId, item);
	}
	private Button mountButton() {
    	return (Button)findViewById(R.id.buttonMount);
    }
    private Button unmountButton() {
    	return (Button)findViewById(R.id.buttonUnmount);
    }
    private Spinner devicesSpinner() {
    	return (Spinner)findViewById(R.id.spinnerDevices);
    }
    
    
    public boolean isMounted() {
    	String device = devicesSpinner().getSelectedItem().toString();
    	// An empty result from runCommand, for example when df could not be started, makes this
    	// method return false.
    	String mountsString = runCommand("df").toString();
    	// The name must end there, so "/mnt/sda1" is not found inside "/mnt/sda11".
    	return Pattern.compile("/mnt/" + Pattern.quote(device) + "([\\s:]|$)").matcher(mountsString).find();
    }
    
    public void onUnmountClick(View v) {
    	
    	String device = devicesSpinner().getSelectedItem().toString();
		Toast.makeText(this, R.string.AttemptingUnmount, Toast.LENGTH_SHORT).show();
		
    	// The exit status is not used; success is decided by running df again afterwards.
    	RootConsole.runSUCommand("/data/data/au.zenlalio.ntfsmount/umount_force /mnt/" + device);
    	
    	if (isMounted()) {
    		Toast.makeText(this, R.string.UnmountFailed, Toast.LENGTH_LONG).show();
    	} else {
    		Toast.makeText(this, R.string.UnmountSuccessful, Toast.LENGTH_LONG).show();
    		// The mount point is removed only after df no longer lists the device.
    		RootConsole.removeMountPoint(device);
    	}
    	
    	refreshButtons();
    }
    
    public void onMountClick(View v) {
		// An already mounted device is unmounted first, and the mount is abandoned if it is still
		// listed after that.
		if (isMounted()) {
			onUnmountClick(v);
			if (isMounted())
				return;
		}
		
		Toast.makeText(this, R.string.AttemptingMount, Toast.LENGTH_SHORT).show();
    	String device = devicesSpinner().getSelectedItem().toString();
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// The value defaults to false when the setting has never been saved.
    	Boolean symbolicLink = prefs.getBoolean("NTFSMountSymbolicLinking", false);
    	
    	if (symbolicLink)
    		Log.e("NTFSMount", "Symbolic Linking Enabled");
    	
    	// The mount point is prepared before ntfs-3g runs on /mnt/<device>, which is the same path
    	// that isMounted searches for.
    	RootConsole.addMountPoint(device, symbolicLink);
    	RootConsole.runSUCommand("/data/data/au.zenlalio.ntfsmount/ntfs-3g /dev/block/" + device + " /mnt/" + device);
    	
    	if (!isMounted()) {
    		Toast.makeText(this, this.getText(R.string.MountFailed), Toast.LENGTH_LONG).show();
    	} else {
    		Toast.makeText(this, this.getText(R.string.MountSuccessful), Toast.LENGTH_LONG).show();
    	}
    	
    	refreshButtons();
    }
    private void refreshButtons() {
    	// isMounted runs df on each call, so this method starts two df processes.
    	unmountButton().setEnabled(isMounted());
    	mountButton().setEnabled(!isMounted());
    }
    
    private void loadDevices() {
    	String command = "system/bin/ls /dev/block";
    	StringBuffer stringOutput = runCommand(command);	
    	String allDevices = stringOutput.toString();
    	
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	devicesSpinner().setAdapter(adapter);
    	devicesSpinner().setOnItemSelectedListener(this);
    	
    	// The placeholder takes position 0, which onItemSelected treats as no selection.
    	adapter.add(getText(R.string.SelectDeviceSpinnerEntry).toString());
    	
    	String[] devices = allDevices.split("\n");
    	for (int i = 0; i < devices.length; i++) {
    		// For example, "sda1" is kept, "sda" is dropped because its length is 3, and "loop0"
    		// is dropped because it does not start with 's'.
    		if (devices[i].length() > 3 && devices[i].charAt(0) == 's') {
    			adapter.add(devices[i]);
    		}
    	}
    }
    /**
     * Only standard output is collected. If an IOException or an interrupt occurs, the text read
     * so far is returned, and that text may be empty.
     */
    private StringBuffer runCommand(String command) {
    	Process process;
		StringBuffer stringOutput = new StringBuffer();
		try {
			process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader (
					new InputStreamReader(process.getInputStream()));
			
			char buffer[] = new char[4096];
			while (true) {
				
				int count = reader.read(buffer);
				
				// read returns -1 at end of stream, and that value ends the loop.
				if (count <= 0)
					break;
				
				stringOutput.append(buffer, 0, count);
				
			}
			reader.close();
			// The output is fully read before waitFor, so a child that writes more than the pipe
			// can hold does not block forever.
			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return stringOutput;
    }
    
	@Override
	public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the placeholder added in loadDevices.
		if (position == 0) {
			// no selection
			mountButton().setEnabled(false);
			unmountButton().setEnabled(false);
		} else {
			refreshButtons();
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Only the mount button is disabled here; the unmount button keeps its current state.
		mountButton().setEnabled(false);
	}
	
	private void preTest() {
		// The binary is copied only when it is absent, so an existing file is never overwritten.
		File driver = new File("/data/data/au.zenlalio.ntfsmount/ntfs-3g");
		if (!driver.exists())
		{
			try (InputStream in = getAssets().open("ntfs-3g");
					FileOutputStream out = new FileOutputStream("/data/data/au.zenlalio.ntfsmount/ntfs-3g")) {
				
				byte buffer[] = new byte[8192];
				int bytesRead;
				while ((bytesRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
				}
				Toast.makeText(this, "Installed ntfs-mount support", Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				// A partial copy is removed, so that the next launch copies it again.
				driver.delete();
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		
		// This repeats the copy for the force-unmount helper, and a partial file is deleted on
		// failure as above.
		File umount = new File("/data/data/au.zenlalio.ntfsmount/umount_force");
		if (!umount.exists()) {
			try (InputStream in = getAssets().open("umount_force");
					FileOutputStream out = new FileOutputStream("/data/data/au.zenlalio.ntfsmount/umount_force")) {
				
				byte buffer[] = new byte[8192];
				int bytesRead;

				while ((bytesRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
					
				}
				Toast.makeText(this, "Installed ntfs-umount support", Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				umount.delete();
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}

		// The chmod runs on every launch, without root, because files written by FileOutputStream
		// are not executable.
		runCommand("chmod 755 /data/data/au.zenlalio.ntfsmount/ntfs-3g");
		runCommand("chmod 755 /data/data/au.zenlalio.ntfsmount/umount_force");
	}
	
}
