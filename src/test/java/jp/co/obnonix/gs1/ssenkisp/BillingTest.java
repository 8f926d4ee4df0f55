/*
 * Drives the Activity's billing calls against IabHelper's static store. Each test empties the
 * store, clears Activity.isRequest, adds a Google account and launches, then has the store sell,
 * hold or take payment. It checks prices, the view's add-on bits, getErrorNo and isBilling. Every
 * SKU is a fixed prefix followed by the add-on id as three digits. Losing the network or the
 * account makes a call report error 4.
 */
package jp.co.obnonix.gs1.ssenkisp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.example.android.trivialdrivesample.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	private Activity activity;

	@Before
	public void launchWithAccount() throws Exception
	{
		// The store's maps are static, so they must be emptied before each test; otherwise sales
		// and purchases from an earlier test would leak in.
		IabHelper.resetStore();
		Activity.isRequest = false;
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(context)).addAccount(new Account("user@example.com", "com.google"));
		activity = Launcher.launch();
	}

	private void disconnect()
	{
		// With no active network, the next billing call fails and reports error 4.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void pricesComeFromTheStore()
	{
		// Prices are parsed from the store's text into whole numbers, with the currency sign and
		// the comma dropped: "¥1,200" becomes 1200. Any id the store does not sell reads -1.
		IabHelper.sell("jp.co.obnonix.ssenki.000", "¥1,200");
		IabHelper.sell("jp.co.obnonix.ssenki.003", "¥240");
		activity.requestProductData();
		assertEquals(0, activity.getErrorNo());
		assertEquals(1200, activity.getPrice(0));
		assertEquals(240, activity.getPrice(3));
		for (int id : new int[] { 1, 2, 4, 5, 6, 7, 8, 9 })
			assertEquals(-1, activity.getPrice(id));
		assertFalse(activity.isBilling());

		// After the disconnect the query fails with error 4, and id 1 stays at -1 even though it
		// is now on sale.
		IabHelper.sell("jp.co.obnonix.ssenki.001", "¥100");
		disconnect();
		activity.requestProductData();
		assertEquals(4, activity.getErrorNo());
		assertEquals(-1, activity.getPrice(1));
	}

	@Test
	public void purchaseSetsTheAddOnBitOnlyWhenPaid()
	{
		// requestAddPayment(1) marks billing as running and opens the purchase screen for SKU
		// .001. Its result comes back through the shadow's receiveResult.
		activity.requestAddPayment(1);
		assertTrue(activity.isBilling());
		ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("jp.co.obnonix.ssenki.001", store.intent.getStringExtra("sku"));
		// With payment taken and RESULT_OK returned, bit 1 is set (value 2), billing ends and the
		// error is 0.
		IabHelper.takePayment(true);
		shadowOf(activity).receiveResult(store.intent, android.app.Activity.RESULT_OK, null);
		assertEquals(1 << 1, activity.view().addOnBitSystemData);
		assertFalse(activity.isBilling());
		assertEquals(0, activity.getErrorNo());

		// When the store takes no payment, the purchase fails even on RESULT_OK: bit 2 stays
		// clear, the earlier bit 1 remains, and error 4 is reported.
		IabHelper.takePayment(false);
		activity.requestAddPayment(2);
		store = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(store.intent, android.app.Activity.RESULT_OK, null);
		assertEquals(1 << 1, activity.view().addOnBitSystemData);
		assertEquals(4, activity.getErrorNo());
		assertFalse(activity.isBilling());
	}

	@Test
	public void restoreSetsBitsFromTheStoresPurchases()
	{
		// All ten bits are set first, yet after the restore only bit 2 remains (1 << 2 = 4). Bits
		// of unowned ids are cleared, and .005 does not count because it is held in state 1 rather
		// than 0.
		for (int id = 0; id < 10; ++id)
			activity.view().setAddOnBitSystemData(id, true);
		IabHelper.hold("jp.co.obnonix.ssenki.002", 0);
		IabHelper.hold("jp.co.obnonix.ssenki.005", 1);
		activity.restoreCompletedTransactions();
		assertEquals(0, activity.getErrorNo());
		assertEquals(1 << 2, activity.view().addOnBitSystemData);

		disconnect();
		activity.restoreCompletedTransactions();
		assertEquals(4, activity.getErrorNo());
	}

	@Test
	public void billingWithoutAnAccountReportsAnError() throws Exception
	{
		// After every account is removed and the app is relaunched, all three billing calls report
		// error 4, no purchase screen starts, and billing is never left running.
		shadowOf(AccountManager.get(activity)).removeAllAccounts();
		activity = Launcher.launch();
		activity.requestAddPayment(0);
		assertEquals(4, activity.getErrorNo());
		assertFalse(activity.isBilling());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		activity.requestProductData();
		assertEquals(4, activity.getErrorNo());
		assertFalse(activity.isBilling());
		activity.restoreCompletedTransactions();
		assertEquals(4, activity.getErrorNo());
	}

	@Test
	public void setKeySetsBillingUpAgain()
	{
		// onDestroy drops the helper, and setKey builds it again so that a purchase can start. The
		// key's value is never checked.
		activity.onDestroy();
		activity.setKey("ignored");
		activity.requestAddPayment(0);
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
