/*
 * Each test starts the main activity and opens the Settings tab, then clicks entries through the
 * preference screen so the same click handling runs as for a tap. The screens that follow are
 * taken from what each click started. Registration, alerts and push are checked on the server
 * side, through the model's client and through the parameters recorded by Host.cms(). These checks
 * are keyed on the user id the model holds. The file cache test works on its own directory under
 * the cache dir and checks both the escaped file names and that no file is left open.
 */
package com.ey.apps.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.ey.apps.android.cache.FileCache;
import com.ey.apps.android.controller.SettingsController;
import com.ey.apps.android.model.CMSClient;
import com.ey.apps.android.view.LegalDialog;
import com.urbanairship.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/** The Settings tab and what it opens, the legal dialog, push and the file cache. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private MainActivity main;
	private SettingsActivity settings;

	/**
	 * Index 3 is Settings; each test starts from a freshly started main activity.
	 */
	@Before
	public void openSettings() {
		main = Host.startMain();
		settings = Host.tab(main, 3);
	}


	/**
	 * Both helpers go through Host.model() on every call rather than holding a reference.
	 */
	private static CMSClient client() {
		return Host.model().getClient();
	}

	/**
	 * The model keeps the user id as a string and the client's user calls take a UUID, so this
	 * parse throws if the id is not in UUID form.
	 */
	private static UUID uid() {
		return UUID.fromString(Host.model().getUserID());
	}

	private void click(String key) {
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
	}

	/**
	 * Sends a full press, down then up, so handlers on either event see a complete back press
	 * through the activity's normal key dispatch.
	 */
	private static void back(android.app.Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * The view with id content must be a WebView, or the cast throws.
	 */
	private static String loadedUrl(WebActivity web) {
		return shadowOf((WebView) web.findViewById(R.id.content)).getLastLoadedUrl();
	}

	@Test
	public void everyEntryOpensItsScreen() {
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			assertTrue(screen.getPreference(i).getKey() != null && screen.getPreference(i).getTitle().length() > 0);

		click("help_entry");
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		// Help opens an alert whose message is the help_title string, with Back as the positive
		// button and Quit as the negative one; Back only closes it.
		assertEquals(settings.getString(R.string.help_title), shadowOf(help).getMessage().toString());
		assertEquals(settings.getString(R.string.back), help.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(settings.getString(R.string.quit), help.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !help.isShowing());

		click("about_entry");
		InfoActivity info = Host.follow();
		info.findViewById(R.id.textView1).performClick();
		// The started intent wraps the mail intent in EXTRA_INTENT, and that inner intent carries
		// the recipient array.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "reader.help@brightline.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		click("privacy_entry");
		// Privacy and legal both open WebActivity and differ only in the asset page they load.
		assertEquals("file:///android_asset/PrivacyStatement.htm", loadedUrl(Host.follow()));
		click("legal_entry");
		assertEquals("file:///android_asset/LegalStatement.htm", loadedUrl(Host.follow()));
		click("by_country_entry");
		assertTrue(Host.follow() instanceof ByCountryActivity);
		click("alert_entry");
		assertTrue(Host.follow() instanceof AlertActivity);
		click("sign_up_entry");
		assertTrue(Host.follow() instanceof RegistActivity);

		// The older button-based way to the same entries, on a layout that has the buttons.
		Button alert = new Button(settings);
		// The button gets the id the controller looks up and is added to the content view before
		// initViewListeners runs, so it is found and given a listener.
		alert.setId(R.id.alert_entry);
		settings.addContentView(alert, new ViewGroup.LayoutParams(1, 1));
		new SettingsController(Host.model(), settings).initViewListeners();
		alert.performClick();
		assertTrue(Host.follow() instanceof AlertActivity);
	}

	@Test
	public void registrationNeedsTheStarredFieldsAndRegistersOnTheServer() {
		click("sign_up_entry");
		RegistActivity regist = Host.follow();
		assertEquals("Unregisted", regist.findPreference("reg_state").getSummary().toString());
		((EditTextPreference) regist.findPreference("reg_first_name")).setText("Ann");
		((EditTextPreference) regist.findPreference("reg_last_name")).setText("Lee");
		((EditTextPreference) regist.findPreference("reg_email")).setText("  ");
		// A text set on the preference shows at once as its summary.
		assertEquals("Ann", regist.findPreference("reg_first_name").getSummary().toString());

		// Email holding only spaces counts as empty: back keeps the screen open, shows the
		// required-fields toast and registers nothing.
		back(regist);
		assertFalse(regist.isFinishing());
		assertEquals("The fields with star(*) are essensial", ShadowToast.getTextOfLatestToast());
		assertFalse(client().getUserStatus(uid()));

		((EditTextPreference) regist.findPreference("reg_email")).setText("ann.lee@example.org");
		((EditTextPreference) regist.findPreference("reg_org")).setText("Example Org");
		// With the required fields filled, back both finishes the screen and sends the data; the
		// opt-in was left unset and goes out as 0.
		back(regist);
		assertTrue(regist.isFinishing());
		assertEquals("Example Org", Host.cms().lastParam("addUserData", "organisation"));
		assertEquals("0", Host.cms().lastParam("addUserData", "email_optin"));
		assertTrue(client().getUserStatus(uid()));
		click("sign_up_entry");
		// Opening the entry again shows the new server status.
		assertEquals("Registed", Host.<RegistActivity>follow().findPreference("reg_state").getSummary().toString());
	}

	@Test
	public void alertsShowTheGroupsAndChangeMembershipOnTheServer() {
		// Group 3 is joined first, so the loaded screen should show it ticked.
		client().addUserToBroadcastGroup(uid(), 3);
		// A new process starts with nothing loaded; the sandbox keeps statics between tests.
		ReflectionHelpers.setStaticField(AlertActivity.class, "hasLoaded", false);
		click("alert_entry");
		AlertActivity alerts = Host.follow();
		// A ProgressDialog shows while the groups load.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		PreferenceGroup groups = (PreferenceGroup) alerts.findPreference("alert_push_notifications");
		// Three groups arrive from the server.
		Host.waitFor(() -> groups.getPreferenceCount() == 3);
		CheckBoxPreference articles = (CheckBoxPreference) alerts.findPreference("alertgroup_1");
		CheckBoxPreference podcasts = (CheckBoxPreference) alerts.findPreference("alertgroup_3");
		assertEquals("New articles", articles.getTitle());
		assertFalse(articles.isChecked());
		assertTrue(podcasts.isChecked());

		articles.performClick(alerts.getPreferenceScreen());
		podcasts.performClick(alerts.getPreferenceScreen());
		// Ticking group 1 and unticking group 3 leaves exactly group 1 on the server once both
		// calls complete.
		Host.waitFor(() -> client().getUserBroadcastGroups(uid()).equals(Arrays.asList(1)));

		// An empty list counts as an error: the alert_error toast shows and the three existing
		// entries stay.
		alerts.fillGroup(new ArrayList<>());
		assertEquals(alerts.getString(R.string.alert_error), ShadowToast.getTextOfLatestToast());
		assertEquals(3, groups.getPreferenceCount());
	}

	@Test
	public void legalDialogOpensTheStatementAndOnlyAcceptStoresTheFlag() {
		// The legal dialog shown at startup is still the latest dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LegalDialog);
		((Button) dialog.findViewById(R.id.LegalDialog3)).performClick();
		assertEquals("file:///android_asset/LegalStatement.htm", loadedUrl(Host.follow()));

		// A new dialog closed with LegalDialog2 closes without storing AgreeLegalStatement.
		LegalDialog again = new LegalDialog(main);
		again.show();
		((Button) again.findViewById(R.id.LegalDialog2)).performClick();
		assertFalse(again.isShowing());
		assertFalse(main.getSharedPreferences(Global.GLOBAL_PREFS, Context.MODE_PRIVATE).contains("AgreeLegalStatement"));
	}

	@Test
	public void startupSendsThePushIdAndAnOpenedNotificationOpensTheApp() {
		String pushId = PushManager.shared().getPreferences().getPushId();
		assertTrue(pushId != null && !pushId.isEmpty());
		// Startup sends the push id for this user, so the test waits for the server to hold it.
		Host.waitFor(() -> pushId.equals(Host.cms().pushIdOf(Host.model().getUserID())));
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		// The finally restores the default zone, so the change cannot leak into later tests.
		try {
			client().addNotificationInformation(Host.model().getUserID(), pushId);
		} finally {
			TimeZone.setDefault(zone);
		}
		// Asia/Kolkata is UTC+05:30, so the offset is 5.5 × 3600 = 19800 seconds, sent as a
		// string.
		assertEquals("19800", Host.cms().lastParam("addNotificationInformation", "timezone"));

		// A notification-opened broadcast starts MainActivity.
		new IntentReceiver().onReceive(settings, new Intent(PushManager.ACTION_NOTIFICATION_OPENED));
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void fileCacheKeepsBitmapsAndStringsUnderEscapedUrlKeys() {
		File dir = new File(settings.getCacheDir(), "files");
		dir.mkdirs();
		FileCache cache = new FileCache(dir);
		// The key holds a colon, slashes, a question mark, a plus, a bar and a backslash, all of
		// which must be escaped to form a file name.
		String url = "http://host:80/a/b?x=1+2|c\\d";
		cache.saveString(url, "hello");
		// The image key differs by a suffix, so the string and the bitmap are kept as separate
		// files.
		cache.saveBitmap(url + "&img", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
		assertEquals("hello", cache.loadString(url));
		Bitmap bitmap = cache.loadBitmap(url + "&img");
		assertEquals(4, bitmap.getWidth());
		// Unknown keys give null for both strings and bitmaps.
		assertNull(cache.loadString("http://host:80/unknown"));
		assertNull(cache.loadBitmap("http://host:80/unknown"));
		List<String> names = Arrays.asList(dir.list());
		// The name is the percent-encoded URL: colon, slash, question mark, plus, bar and
		// backslash are escaped and = is kept; the listing is the failure message.
		assertTrue(names.toString(), names.contains("http%3A%2F%2Fhost%3A80%2Fa%2Fb%3Fx=1%2B2%7Cc%5Cd"));

		// Each save closes its file: no descriptor of the process still points into the folder.
		File[] open = new File("/proc/self/fd").listFiles(fd -> {
			try {
				// Entries under /proc/self/fd are links, so canonical paths resolve them to the
				// files they point at; an entry that cannot be resolved is not counted.
				return fd.getCanonicalPath().startsWith(dir.getCanonicalPath());
			} catch (IOException e) {
				return false;
			}
		});
		assertEquals(0, open.length);
	}
}
