/*
 * Drives the main activity through its spinner and buttons on a prepared device tree with
 * partitions sda1, sdb1 and sdc1. Each test then checks the toasts, the button states and the real
 * files under /mnt and /sdcard. freshPhone runs first every time, so a test never depends on
 * mounts, links or copied helpers left by another test. It force-unmounts, deletes the links and
 * helpers, and then builds a new activity.
 */
package au.zenlalio.ntfsmount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Runs on the phone stand-in that stubs/device.sh lays out. */
@RunWith(RobolectricTestRunner.class)
public class NtfsmountTest {
	/**
	 * The app's private data directory, where startup copies the ntfs-3g and umount_force helpers.
	 */
	private static final String DATA = "/data/data/au.zenlalio.ntfsmount/";
	private Ntfsmount activity;

	@Before
	public void freshPhone() {
		// The helpers are missing on a fresh install, and no earlier run leaves a mount behind.
		RootConsole.runSUCommand("umount -f /mnt/sd*; rm -f /sdcard/sd* " + DATA + "ntfs-3g " + DATA + "umount_force");
		// setup runs create, start and resume, so the startup work (helper copy, device listing)
		// is done before any test body.
		activity = Robolectric.buildActivity(Ntfsmount.class).setup().get();
	}

	private void select(int position) {
		((Spinner) activity.findViewById(R.id.spinnerDevices)).setSelection(position);
		// Selection callbacks are posted to the main looper. Idling it runs them, so the button
		// states are current when the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
	}

	private boolean toasted(int id) {
		// Passes if any toast so far showed that text, not only the latest one.
		return ShadowToast.showedToast(activity.getString(id));
	}

	@Test
	public void startCopiesHelpersAndListsDevices() {
		assertTrue(new File(DATA + "ntfs-3g").canExecute());
		assertTrue(new File(DATA + "umount_force").canExecute());
		assertTrue(ShadowToast.showedToast("Installed ntfs-mount support"));
		Spinner spinner = activity.findViewById(R.id.spinnerDevices);
		// Four entries: the prompt entry plus sda1, sdb1 and sdc1.
		assertEquals(4, spinner.getCount());
		assertEquals(activity.getString(R.string.SelectDeviceSpinnerEntry), spinner.getItemAtPosition(0));
		assertEquals("sda1", spinner.getItemAtPosition(1));
		assertEquals("sdb1", spinner.getItemAtPosition(2));
		assertEquals("sdc1", spinner.getItemAtPosition(3));
		assertFalse(enabled(R.id.buttonMount) || enabled(R.id.buttonUnmount));

		// An unmounted device enables only Mount. Going back to the prompt entry disables both
		// buttons again.
		select(1);
		assertTrue(enabled(R.id.buttonMount));
		assertFalse(enabled(R.id.buttonUnmount));
		select(0);
		assertFalse(enabled(R.id.buttonMount) || enabled(R.id.buttonUnmount));
	}

	@Test
	public void mountThenUnmount() throws Exception {
		// The helpers were just copied: the first Mount must work.
		select(1);
		tap(R.id.buttonMount);
		assertTrue(toasted(R.string.MountSuccessful));
		// The file's content proves the volume is really mounted at /mnt/sda1, not only that the
		// directory exists.
		assertEquals("written on sda1\n", Files.readString(Path.of("/mnt/sda1/hello.txt")));
		assertTrue(enabled(R.id.buttonUnmount));
		assertFalse(enabled(R.id.buttonMount));

		tap(R.id.buttonUnmount);
		assertTrue(toasted(R.string.UnmountSuccessful));
		// Unmount leaves no /mnt/sda1 directory behind.
		assertFalse(new File("/mnt/sda1").exists());
		assertTrue(enabled(R.id.buttonMount));
		assertFalse(enabled(R.id.buttonUnmount));
	}

	@Test
	public void mountOfAVolumeWithoutFileSystemFails() {
		// sdc1 has no file system, so the mount fails and Mount stays enabled for another try.
		select(3);
		tap(R.id.buttonMount);
		assertTrue(toasted(R.string.MountFailed));
		assertTrue(enabled(R.id.buttonMount));
	}

	@Test
	public void mountOfAMountedDeviceUnmountsItFirst() {
		select(1);
		tap(R.id.buttonMount);
		// Calling the handler directly gets past the disabled button. The device must be unmounted
		// and then mounted again, so a mount success is the latest toast.
		activity.onMountClick(null);
		assertTrue(toasted(R.string.UnmountSuccessful));
		assertEquals(activity.getString(R.string.MountSuccessful), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isMounted());
		// Leaves sda1 unmounted, though freshPhone force-unmounts before the next test anyway.
		tap(R.id.buttonUnmount);
	}

	@Test
	public void rootLinkSettingLinksTheMountIntoSdcard() throws Exception {
		RoboMenu menu = new RoboMenu();
		activity.onCreateOptionsMenu(menu);
		assertEquals("Settings", menu.getItem(0).getTitle());
		// The intent is only recorded by Robolectric, not launched, so it is read back and started
		// by hand below.
		activity.onMenuItemSelected(0, menu.getItem(0));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());

		Preferences preferences = Robolectric.buildActivity(Preferences.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		CheckBoxPreference rootLink = (CheckBoxPreference) preferences.findPreference("NTFSMountSymbolicLinking");
		assertEquals(activity.getString(R.string.RootLinkTitle), rootLink.getTitle());
		assertFalse(rootLink.isChecked());
		// Clicking row 0 toggles the root link checkbox and saves it to the default shared
		// preferences, which the later mount honours.
		preferences.getListView().performItemClick(null, 0, 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("NTFSMountSymbolicLinking", false));

		select(1);
		tap(R.id.buttonMount);
		assertTrue(Files.isSymbolicLink(Path.of("/sdcard/sda1")));
		assertEquals("written on sda1\n", Files.readString(Path.of("/sdcard/sda1/hello.txt")));
		assertEquals("Symbolic Linking Enabled", ShadowLog.getLogsForTag("NTFSMount").get(0).msg);
		tap(R.id.buttonUnmount);
		// NOFOLLOW_LINKS checks the link itself, so even a dangling link would fail this.
		assertFalse(Files.exists(Path.of("/sdcard/sda1"), java.nio.file.LinkOption.NOFOLLOW_LINKS));
	}

	@Test
	public void usbAttachReachesAutomountReceiver() {
		// Delivery is proven only by the receiver's log line under tag NTFS.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GotIntent", ShadowLog.getLogsForTag("NTFS").get(0).msg);
	}
}
