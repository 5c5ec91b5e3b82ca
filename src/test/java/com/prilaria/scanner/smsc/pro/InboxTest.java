/*
 * Launches MainActivity through the package's launcher intent over a store that Pages seeds, then
 * checks the inbox rows, the preview fragment, search filtering, the "+" button's naming and
 * camera round trip, the menu's billing and market items, the rate prompt across launches, and the
 * Settings address used for sharing. Static state shared across tests (the billing flag,
 * removeAdHandler and Global.globalObj) is cleared before and after each test by reset(). launch()
 * idles the main looper so that posted list loading is done before any assertion.
 */
package com.prilaria.scanner.smsc.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import billing.BillingService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The app's start: inbox, its search and "+" button, its menu, the rate prompt and Settings. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
	DocumentStore store;

	@Before
	public void setUp() {
		store = Pages.freshStore();
		// Also run before the test, so state left by another test class cannot leak in.
		reset();
	}

	@After
	public void reset() {
		BillingService.setRemoveAdPurchasedForTest(false);
		MainActivity.removeAdHandler = null;
		Global.globalObj = null;
	}

	@Test
	public void launcherListsDocumentsNewestFirstAndPreviewsTheFirst() {
		Calendar c = Calendar.getInstance();
		c.clear();
		// Cleared first so seconds and milliseconds are zero and the row's minute-precision text
		// is exact.
		c.set(2024, Calendar.MARCH, 5, 14, 7);
		long newer = c.getTimeInMillis();
		// Alpha is made before Beta, so only the folder times set below put it first.
		store.currentDocName = "Alpha";
		Pages.addPage(store, Pages.page(300, 400, "first"));
		Pages.addPage(store, Pages.page(400, 300, "second"));
		File beta = Pages.document(store, "Beta", "one");
		new File(DocumentStore.rootPath, "Alpha").setLastModified(newer);
		// Beta is set exactly one day older (86,400,000 ms) than Alpha.
		beta.setLastModified(newer - 24 * 3600 * 1000L);

		MainActivity a = launch();
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame1) instanceof DocInboxFragment);
		ListView list = (ListView) a.findViewById(R.id.listView1);
		// Counts the rows laid out; both documents fit on screen.
		assertEquals(2, list.getChildCount());
		View first = list.getChildAt(0);
		View second = list.getChildAt(1);
		assertEquals("Alpha", text(first, R.id.docname));
		// Rows show the folder time as "dd MMM yyyy hh:mm a", in 12-hour form.
		assertEquals("05 Mar 2024 02:07 PM", text(first, R.id.date));
		assertEquals("2 Pages", text(first, R.id.no_of_pages));
		assertEquals("Beta", text(second, R.id.docname));
		assertEquals("04 Mar 2024 02:07 PM", text(second, R.id.date));
		assertEquals("1 Page", text(second, R.id.no_of_pages));
		// The thumbnail is the document's first page (portrait), not its second (landscape).
		Bitmap thumb = ((BitmapDrawable) ((ImageView) first.findViewById(R.id.docimg)).getDrawable()).getBitmap();
		assertTrue(thumb.getHeight() > thumb.getWidth());
		assertNotNull(((ImageView) second.findViewById(R.id.docimg)).getDrawable());

		// The second frame previews the top row's document, which becomes the current one.
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame2) instanceof DocumentPreviewFragment);
		assertEquals("Alpha", DocumentStore.instance.currentDocName);
	}

	@Test
	public void emptyInboxShowsNoItems() {
		MainActivity a = launch();
		assertEquals(View.GONE, a.findViewById(R.id.listView1).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_items).getVisibility());
	}

	@Test
	public void searchFiltersByNameAndClosingBringsAllBack() {
		// Times one minute apart, so Receipt is newest and Invoice March is oldest.
		Pages.document(store, "Invoice March", "a").setLastModified(1000000000000L);
		Pages.document(store, "old invoice", "c").setLastModified(1000000060000L);
		Pages.document(store, "Receipt", "b").setLastModified(1000000120000L);
		MainActivity a = launch();
		SearchView search = (SearchView) Pages.menu(a).findItem(R.id.action_search_sub).getActionView();
		ListView list = (ListView) a.findViewById(R.id.listView1);

		search.setIconified(false);
		// Padded upper-case text still matches both invoices, so the query is trimmed and compared
		// case-insensitively, and hits keep the newest-first order.
		search.setQuery(" INVOICE ", true);
		Pages.idle();
		assertEquals(Arrays.asList("old invoice", "Invoice March"), shown(list));
		assertEquals("old invoice", DocumentStore.instance.currentDocName); // the first hit is previewed
		// The "+" button is hidden while a search is open.
		assertEquals(View.GONE, a.findViewById(R.id.fabBtn).getVisibility());

		search.setQuery("", false);
		search.setIconified(true);
		Pages.idle();
		assertEquals(Arrays.asList("Receipt", "old invoice", "Invoice March"), shown(list));
		assertEquals(View.VISIBLE, a.findViewById(R.id.fabBtn).getVisibility());
	}

	@Test
	public void deletingTheOnlySearchHitEmptiesTheList() {
		Pages.document(store, "Invoice", "a").setLastModified(1000000000000L);
		Pages.document(store, "Receipt", "b").setLastModified(1000000060000L);
		MainActivity a = launch();
		SearchView search = (SearchView) Pages.menu(a).findItem(R.id.action_search_sub).getActionView();
		search.setIconified(false);
		search.setQuery("invoice", true);
		Pages.idle();
		Pages.select(a, "Delete");
		// Confirms the deletion dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Pages.idle();
		assertFalse(new File(DocumentStore.rootPath, "Invoice").exists());
		// With its only hit gone, the list stays empty instead of falling back to every document.
		assertEquals(new ArrayList<String>(), shown((ListView) a.findViewById(R.id.listView1)));
	}

	@Test
	public void plusNamesTheNextFreeNewDocumentAndOpensTheCamera() {
		Pages.document(store, "New Document 00", "a").setLastModified(1000000000000L);
		MainActivity a = launch();
		a.findViewById(R.id.fabBtn).performClick();
		// "00" is taken, so the next free two-digit suffix, "01", is chosen.
		assertEquals("New Document 01", DocumentStore.instance.currentDocName);
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AndroidCamera.class.getName(), camera.intent.getComponent().getClassName());
		// Only the low 16 bits are compared, because a request started from a support fragment
		// carries the fragment's index in the upper bits.
		assertEquals(1, camera.requestCode & 0xffff);

		// The camera stores a page under the new name; on return the inbox shows it on top.
		Pages.addPage(store, Pages.page(300, 400, "new"));
		// No result data is needed; returning from the camera alone makes the inbox reload.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Pages.idle();
		assertEquals(Arrays.asList("New Document 01", "New Document 00"), shown((ListView) a.findViewById(R.id.listView1)));
	}

	@Test
	public void removeAdFollowsBillingAndStoreItemsOpenTheMarket() {
		Pages.document(store, "Doc", "a");
		MainActivity a = launch();
		Pages.select(a, "Remove Ad");
		// Without a purchase the item shows a toast and the app stays with ads.
		assertEquals("Remove Ad is not purchased", ShadowToast.getTextOfLatestToast());
		assertFalse(Global.getInstance(a).getIsAdFree());

		BillingService.setRemoveAdPurchasedForTest(true);
		Pages.select(a, "Remove Ad");
		assertTrue(Global.getInstance(a).getIsAdFree());

		Pages.select(a, "Buy pro");
		Pages.select(a, "Rate us");
		// One market intent each for "Buy pro" and "Rate us", in the order they were selected.
		for (int i = 0; i < 2; i++) {
			Intent market = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market", market.getData().getScheme());
		}
	}

	@Test
	public void ratePromptFromTheSecondLaunchUntilNoThanks() {
		launch();
		// The first launch shows no prompt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		launch();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("No,thanks", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Pages.idle();
		launch();
		launch();
		// The same dialog object is still the latest, so neither later launch created a new
		// prompt.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rateUsWithoutAnAppStoreStillStopsThePrompt() {
		launch();
		launch();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing handles market://
		// Even when the market cannot be opened, tapping rate still stops later prompts.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Pages.idle();
		launch();
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void addressSavedInSettingsIsUsedByEmailToMyself() throws Exception {
		Pages.document(store, "Report", "a");
		MainActivity a = launch();
		Pages.select(a, "Settings");
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		((EditText) s.findViewById(R.id.settings_email)).setText("me@example.com");
		s.findViewById(R.id.settings_save).performClick();
		assertTrue(s.isFinishing());

		Pages.select(a, "Email to Myself");
		Intent[] sent = new Intent[1];
		// Sharing starts its activity later, so this polls until an intent appears.
		Pages.until(() -> (sent[0] = shadowOf(a).getNextStartedActivity()) != null);
		Intent send = sent[0];
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {"me@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void settingsRefusesAnEmptyAddress() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditText) s.findViewById(R.id.settings_email)).setText("   ");
		s.findViewById(R.id.settings_save).performClick();
		assertEquals("empty string not allowed", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
		// A refused address leaves nothing under the preference key.
		assertFalse(s.getSharedPreferences("Settings", 0).contains("shareemail"));
	}

	private MainActivity launch() {
		Context app = RuntimeEnvironment.getApplication();
		// Using the launcher intent starts MainActivity as it would be started from the home
		// screen.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		Pages.idle();
		return a;
	}

	/** The document names of the rows the list shows. */
	private static List<String> shown(ListView list) {
		// getChildAt returns only rows that are laid out, which is every row for the short lists
		// these tests build.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(text(list.getChildAt(i), R.id.docname));
		}
		return names;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
