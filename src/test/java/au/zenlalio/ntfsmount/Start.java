/*
 * Starts the app the way a home screen would, then prints what its first screen shows: the device
 * label, every spinner entry, each button with its enabled state, and every toast shown during
 * startup. The activity class comes from the package's launch intent rather than being named, so
 * the output follows whatever the manifest marks as the launcher.
 */
package au.zenlalio.ntfsmount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the launcher's part under Robolectric, starting the MAIN/LAUNCHER activity, and
 * prints its screen. Not run by `mvn test`; run by name: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// A null result, with no launchable activity declared, makes the next line throw.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("au.zenlalio.ntfsmount");
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Label: " + ((TextView) activity.findViewById(R.id.textViewDevice)).getText());
		Spinner spinner = activity.findViewById(R.id.spinnerDevices);
		for (int i = 0; i < spinner.getCount(); i++)
			System.out.println("Spinner entry: " + spinner.getItemAtPosition(i));
		// Mount and Unmount are the two buttons whose enabled state depends on the spinner
		// selection.
		for (int id : new int[] {R.id.buttonMount, R.id.buttonUnmount}) {
			Button button = activity.findViewById(id);
			System.out.println("Button: " + button.getText() + (button.isEnabled() ? " (enabled)" : " (disabled)"));
		}
		// Toasts are read from the application's shadow, and each text comes from a field of the
		// toast's shadow by reflection.
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
	}
}
