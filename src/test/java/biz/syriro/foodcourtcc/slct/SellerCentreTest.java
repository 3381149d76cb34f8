/*
 * Robolectric tests that drive the start, menu, sales report, trader detail and bill screens
 * against a BackOffice HTTP server on a free local port. Each test gets its own server and
 * in-memory database. setUp must run before any helper, because server() and pair() read that port
 * and write into that database; tearDown stops both. Screens are built with show(), which also
 * drains the main looper, and navigation is checked by popping started intents with next(). Work
 * that finishes after a call returns is awaited by polling: sleep 50 ms, idle the looper, up to
 * 100 times, about five seconds.
 */
package biz.syriro.foodcourtcc.slct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;

// The app's screens, run against the stand-in back office in stubs/
@RunWith(RobolectricTestRunner.class)
public class SellerCentreTest {

    /**
     * Registering an activity under this package lets the scan start; when no activity is
     * registered, the test expects a market link naming this package instead.
     */
    private static final String SCANNER = "com.google.zxing.client.android";
    /**
     * ISO yyyy-MM-dd text, the same shape as Utils.getCurrentDate, computed once when the class
     * loads.
     */
    private static final String TODAY = LocalDate.now().toString();
    private static final String YESTERDAY = LocalDate.now().minusDays(1).toString();

    private BackOffice backOffice;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back. Each BackOffice opens
        // a differently named in-memory database, so rows inserted by one test never reach
        // another.
        backOffice = new BackOffice(0);
        app = RuntimeEnvironment.getApplication();
        // Gives the app a known Android ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    @After
    public void tearDown() throws Exception {
        // Frees the listening port and closes the database connection.
        backOffice.stop();
    }

    private SharedPreferences serverPref() {
        // The preferences file that holds the server, database, group and device settings the
        // tests write and check.
        return app.getSharedPreferences("FoodCourtSLCT_Pref", Context.MODE_PRIVATE);
    }

    private String server() {
        // host:port with no scheme, the form the tests store in prfServerName and put into the
        // scanned code.
        return "127.0.0.1:" + backOffice.port();
    }

    // The preferences as pairing by QR code leaves them, and the pairing on the back office
    private void pair(String deviceID) throws Exception {
        // commit() writes synchronously, so the values are in place before the next activity reads
        // them. fc10110 is BackOffice.DATABASE, the only sDBF value for which its scripts answer
        // with data.
        serverPref().edit().putString("prfServerName", server()).putString("prfDatabaseName", "fc10110")
                .putString("prfGroupName", "T01").putString("prfDeviceID", "SRC1").commit();
        // The columns are SourceID, GroupName, TargetID and Description, the order
        // UpdateSellerPair merges them in. GetSellerPair finds the pairing by SRC1 plus the given
        // device ID.
        try (PreparedStatement insert = backOffice.db.prepareStatement("INSERT INTO SellerPair VALUES ('SRC1', 'T01', ?, '')")) {
            insert.setString(1, deviceID);
            insert.executeUpdate();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T show(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible;
        // idling the main looper then runs whatever those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one,
        // and null means nothing more was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent nextFromThread(Activity activity) throws InterruptedException {
        // For intents that may arrive after the click returns: polls 100 times at 50 ms. A null
        // after that makes the caller's assertNotNull fail.
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(50);
        }
        return null;
    }

    private static void clickRow(AdapterView<?> list, int position) {
        // The child index equals the position only while the first row is on screen, which holds
        // for the short lists here. The position is also passed as the id, the value
        // LazyMenu.getItemId gives.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    // Whether the menu's loading dialog is gone once the tapped item is handled
    private static boolean loadingClosed() throws InterruptedException {
        // The latest dialog is taken to be the menu's loading dialog; idling inside the loop lets
        // a dismiss posted from another thread run.
        Dialog loading = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && loading.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return !loading.isShowing();
    }

    // The device is shown; not paired stays with a toast, paired opens the menu
    @Test
    public void startConnectsAndOpensMenuOncePaired() throws Exception {
        // Only the server and device are set, with no database name and no pairing row, so this
        // first start cannot pair.
        serverPref().edit().putString("prfServerName", server()).putString("prfDeviceID", "SRC1").commit();
        MainActivity activity = show(MainActivity.class, null);

        assertEquals("Device " + Build.MODEL, text(activity, R.id.stuTxtDeviceInfo));
        // The text is "ID. " followed by the device ID; substring(4) strips that four-character
        // prefix so the pairing names this very device.
        String shown = text(activity, R.id.stuTxtDeviceID);
        assertTrue(shown.startsWith("ID. "));
        assertEquals(app.getString(R.string.unable_pair), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        pair(shown.substring(4));
        activity.findViewById(R.id.stuButConnect).performClick();
        next(activity, MainMenu.class);

        // A fresh start with the pairing in place is expected to open the menu by itself, without
        // the connect button, and to start nothing else.
        MainActivity paired = show(MainActivity.class, null);
        next(paired, MainMenu.class);
        assertNull(shadowOf(paired).getNextStartedActivity());
    }

    @Test
    public void startWithUnreachableServerSaysUnableToPair() {
        serverPref().edit().putString("prfServerName", "127.0.0.1:1").commit();
        MainActivity activity = show(MainActivity.class, null);

        assertEquals(app.getString(R.string.unable_pair), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // A scan of the pairing code saves the server, pairs and connects
    @Test
    public void settingPairsByQrCode() throws Exception {
        ComponentName scanner = new ComponentName(SCANNER, SCANNER + ".CaptureActivity");
        // The MAIN/LAUNCHER filter below makes the package manager resolve the scanner package, so
        // the scanner counts as installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, launcher);
        MainActivity activity = show(MainActivity.class, null);

        activity.findViewById(R.id.stuButSetting).performClick();
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_QR_SCAN, scan.requestCode);
        // Robolectric also records a for-result start in the plain started list; the next line
        // checks that nothing else was started.
        assertEquals(scan.intent, shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The fields, in order, are the PSCD prefix, the server, the database, the device ID and
        // the group; the assertions below check where the server, device and group land.
        Intent result = new Intent().putExtra("SCAN_RESULT", "PSCD," + server() + ",fc10110,SRC1,T01");
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result);

        assertEquals(server(), serverPref().getString("prfServerName", ""));
        assertEquals("T01", serverPref().getString("prfGroupName", ""));
        assertEquals("SRC1", serverPref().getString("prfDeviceID", ""));
        next(activity, MainMenu.class);
    }

    @Test
    public void settingRejectsOtherCodesAndAsksForTheScanner() {
        MainActivity activity = show(MainActivity.class, null);

        // Called directly, with no scan started: a WIFI prefix must be rejected without touching
        // the preferences.
        activity.onActivityResult(MainActivity.REQUEST_QR_SCAN, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "WIFI," + server() + ",fc10110,SRC1,T01"));
        assertEquals("Invalid qrcode", ShadowToast.getTextOfLatestToast());
        assertFalse(serverPref().contains("prfServerName"));

        activity.findViewById(R.id.stuButSetting).performClick();
        assertEquals("Please Install Barcode Scanner", ShadowToast.getTextOfLatestToast());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + SCANNER, market.getDataString());
        // Robolectric records a plain startActivity with request code -1, so the market page was
        // not opened for a result.
        assertEquals(-1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    private MainMenu showMenu() throws Exception {
        // The pairing row names DEVICE rather than this device's ID, and MainMenu is opened
        // directly, without going through the start screen.
        pair("DEVICE");
        return show(MainMenu.class, new Intent(app, MainMenu.class));
    }

    // Title, avatar and the grid from the back office; a tap opens the item's activity
    @Test
    public void menuShowsTraderAndOpensPosReport() throws Exception {
        // Adds a second menu row whose app code names no screen, so that a tap has nowhere to go.
        backOffice.db.createStatement().execute(
                "INSERT INTO SellerMenu VALUES ('Seller', 2, 'NoSuchScreen', 'pos_report', 'pos_report.png', 0)");
        MainMenu activity = showMenu();

        // The group comes from pair(); the trader's name comes from the database seeded when
        // BackOffice starts.
        assertEquals("Seller Centre T01 : Noodle House", text(activity, R.id.mnuTxtTitle));
        assertNotNull(((ImageView) activity.findViewById(R.id.sysAvatar)).getDrawable());
        GridView grid = activity.findViewById(R.id.mnmGrvItem);
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getChildAt(0);
        assertEquals("POS Report", text(cell, R.id.mnuTxtItem));
        ImageView image = cell.findViewById(R.id.mnuImgItem);
        // The image is fetched on ImageLoader's pool threads and posted to the main looper; idling
        // lets that post run.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());

        // Row 1 is the inserted item: the loading dialog must close even though nothing starts.
        clickRow(grid, 1);
        assertTrue(loadingClosed());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Row 0 must start PosReport, possibly after the click has returned, so nextFromThread
        // waits for it.
        clickRow(grid, 0);
        Intent started = nextFromThread(activity);
        assertNotNull(started);
        assertEquals(PosReport.class.getName(), started.getComponent().getClassName());
        assertTrue(loadingClosed());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    // Setting resets the server and pairs again
    @Test
    public void menuSettingResetsServerAndOpensPairing() throws Exception {
        MainMenu activity = showMenu();

        shadowOf(activity).clickMenuItem(R.id.action_setting);

        // Setting is expected to put the server back to this default host and to blank the group.
        assertEquals("seller-host.example", serverPref().getString("prfServerName", ""));
        assertEquals("", serverPref().getString("prfGroupName", null));
        next(activity, MainActivity.class);
    }

    // Back clears the image cache and goes home
    @Test
    public void menuBackClearsCacheAndGoesHome() throws Exception {
        MainMenu activity = showMenu();
        // A cached image; a load still running may cache its own image again after the clear
        activity.adapter.imageLoader.memoryCache.put("cached", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

        activity.onBackPressed();

        // memoryCache is package-private, and the test shares the package, so the cache can be
        // checked directly.
        assertFalse(activity.adapter.imageLoader.memoryCache.containsKey("cached"));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    private PosReport showReport() throws Exception {
        pair("DEVICE");
        return show(PosReport.class, new Intent(app, PosReport.class));
    }

    private static void search(PosReport activity, String date) {
        ((TextView) activity.findViewById(R.id.psrEdtStartDate)).setText(date);
        ((TextView) activity.findViewById(R.id.psrEdtEndDate)).setText(date);
        // Both date fields hold the same day, so the search covers exactly that day; idling lets
        // the results show.
        activity.findViewById(R.id.psrIbtSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Today's sales of the trader, totals, the printer check, search and back
    @Test
    public void posReportShowsTotalsSearchesAndGoesBack() throws Exception {
        PosReport activity = showReport();

        // The start date defaults to today.
        assertEquals(TODAY, text(activity, R.id.psrEdtStartDate));
        AdapterView<?> list = activity.findViewById(R.id.psrLstView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        // Row numbers start at 1.
        assertEquals("1", text(row, R.id.psrrTxtItem));
        assertEquals("Noodle House", text(row, R.id.psrrTxtTraderName));
        assertEquals("240.00", text(row, R.id.psrrTxtSale));
        // Each sale splits into the trader's amount and GP: 192.00 + 48.00 = 240.00, a 20 percent
        // GP.
        assertEquals("192.00", text(row, R.id.psrrTxtAmount));
        assertEquals("48.00", text(row, R.id.psrrTxtGpAmount));
        assertEquals("240.00", text(activity, R.id.psrTxtTotalSaleAmount));
        assertEquals("48.00", text(activity, R.id.psrTxtTotalGpAmount));
        assertEquals("192.00", text(activity, R.id.psrTxtTotalAmount));
        // An empty PrinterID is what SetNonePrint stores for a device and document type, here the
        // REPORT printer of SRC1.
        try (ResultSet none = backOffice.db.createStatement().executeQuery(
                "SELECT PrinterID FROM DevicePrinter WHERE DeviceID = 'SRC1' AND DocType = 'REPORT'")) {
            assertTrue(none.next());
            assertEquals("", none.getString(1));
        }

        // The searched day is kept in the FoodCourtPosReport preferences under spfStartDate.
        search(activity, YESTERDAY);
        assertEquals(YESTERDAY, app.getSharedPreferences("FoodCourtPosReport", Context.MODE_PRIVATE).getString("spfStartDate", ""));
        assertEquals("90.00", text(activity, R.id.psrTxtTotalSaleAmount));

        // One bill on a fixed past day with a single item priced above a million, to check the
        // thousands separators.
        backOffice.db.createStatement().execute("INSERT INTO Bill VALUES ('N0009', 'T01', DATE '2020-01-01', '19:00:00', 'U01');"
                + "INSERT INTO BillItem VALUES ('N0009', 1, 'Banquet', 1, 1234567.89)");
        search(activity, "2020-01-01");
        assertEquals("1,234,567.89", text(activity, R.id.psrTxtTotalSaleAmount));
        // 246,913.58 is 20 percent of 1,234,567.89 (246,913.578) rounded to cents, the same share
        // as 48.00 is of 240.00.
        assertEquals("246,913.58", text(activity, R.id.psrTxtTotalGpAmount));
        assertEquals("1,234,567.89", text(((AdapterView<?>) activity.findViewById(R.id.psrLstView)).getChildAt(0), R.id.psrrTxtSale));

        activity.findViewById(R.id.psrIbtRevert).performClick();
        // Revert must leave spfStartDate as an empty string rather than remove it, since a missing
        // key would give the null default.
        assertEquals("", app.getSharedPreferences("FoodCourtPosReport", Context.MODE_PRIVATE).getString("spfStartDate", null));
        next(activity, MainMenu.class);
    }

    @Test
    public void posReportWithUnreachableServerShowsNoRows() {
        // Only the unreachable server is set, with no pairing and no database name.
        serverPref().edit().putString("prfServerName", "127.0.0.1:1").commit();
        PosReport activity = show(PosReport.class, new Intent(app, PosReport.class));

        assertEquals(0, ((AdapterView<?>) activity.findViewById(R.id.psrLstView)).getAdapter().getCount());
        // With no rows, the total still shows as 0.00.
        assertEquals("0.00", text(activity, R.id.psrTxtTotalSaleAmount));
    }

    private PosDetailReport showDetail() throws Exception {
        PosReport report = showReport();
        // Row 0 is the only trader in today's report.
        clickRow((AdapterView<?>) report.findViewById(R.id.psrLstView), 0);
        return show(PosDetailReport.class, next(report, PosDetailReport.class));
    }

    // The trader's bills in the range with their grand total
    @Test
    public void traderDetailListsBillsWithGrandTotal() throws Exception {
        PosDetailReport activity = showDetail();

        assertEquals("T01 : Noodle House", text(activity, R.id.psdTxtTraderName));
        AdapterView<?> list = activity.findViewById(R.id.psdLstView);
        // Two bills ordered by time, N0002 at 09:15:00 and N0003 at 12:40:00; 110.00 + 130.00
        // gives the grand total of 240.00, the same as the trader's sale in the report.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(1);
        assertEquals("2", text(row, R.id.psdrTxtItem));
        assertEquals(TODAY, text(row, R.id.psdrTxtDate));
        assertEquals("12:40:00", text(row, R.id.psdrTxtTime));
        assertEquals("N0003", text(row, R.id.psdrTxtDocNo));
        assertEquals("U02", text(row, R.id.psdrTxtUserID));
        assertEquals("130.00", text(row, R.id.psdrTxtSaleAmount));
        assertEquals("240.00", text(activity, R.id.psdTxtGrandTotal));

        activity.findViewById(R.id.psdIbtRevert).performClick();
        next(activity, PosReport.class);
    }

    // The bill's items, qty x unit price, and the bill total; close finishes
    @Test
    public void billDetailShowsItemsAndTotal() throws Exception {
        PosDetailReport detail = showDetail();
        clickRow((AdapterView<?>) detail.findViewById(R.id.psdLstView), 0);
        SaleTrans activity = show(SaleTrans.class, next(detail, SaleTrans.class));

        assertEquals("T01 Noodle House", text(activity, R.id.sltTxtTraderName));
        assertEquals("N0002", text(activity, R.id.sltTxtDocNo));
        assertEquals(TODAY + " 09:15:00", text(activity, R.id.sltTxtDateTime));
        AdapterView<?> list = activity.findViewById(R.id.sltListView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Pork Noodle", text(row, R.id.psrTxtProductName));
        assertEquals("2", text(row, R.id.psrTxtQty));
        assertEquals("50.00", text(row, R.id.psrTxtUnitPrice));
        // GetBillDetail sends the unit price under the label Amount, so the row's 100.00 (2 x
        // 50.00) is worked out on the device. The second line must be 10.00 for the total to reach
        // 110.00.
        assertEquals("100.00", text(row, R.id.psrTxtAmount));
        assertEquals("110.00", text(activity, R.id.sltTxtTotalAmount));

        activity.findViewById(R.id.sltImgClose).performClick();
        // Close is expected to finish the screen rather than start another.
        assertTrue(activity.isFinishing());
    }
}
