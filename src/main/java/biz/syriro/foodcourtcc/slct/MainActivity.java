/*
 * Runs the device-pairing setup screen: it loads the saved server settings, works out this
 * device's ID and checks with the server whether the device is paired; if it is, it opens
 * MainMenu. doInitial has to run before the button listeners are wired and before the startup
 * click, because the pairing check reads DefaultBaseUrl, DefaultDatabaseName, DefaultSourceID and
 * DEVICE_ID, which doInitial fills. The setting button launches a QR scan. A valid scan result
 * goes to doUpdatePair, which saves the new server details, tells the server about the pairing and
 * then clicks connect again to re-run the check.
 */
package biz.syriro.foodcourtcc.slct;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	/**
	 * Request code passed to startActivityForResult for the scan; onActivityResult acts only on
	 * results that carry this same value.
	 */
	public final static int REQUEST_QR_SCAN = 4;
	public String strString = "";
	private Button butSetting , butConnect;
	private String strSwitch = "1";
	private SharedPreferences spfServerInfo;
	private VideoView videoView;
	private String strTransCode, strMemberName, strCardType, strBrand, strModel, strScanReady, strNote, strCashID, strDesc1, strDesc2, strExpiredDate;
	private int intWidth, intHeight;
	private Float fltBeforeAmount, fltTransAmount;
	private RelativeLayout layout, layout2;
	private TextView txtMemberName, txtCardType, txtExpiredDate, txtCashID, txtBeforeAmount, txtNote, txtMessage11, txtMessage12
			, txtMessage21, txtMessage22;
	/**
	 * Server and pairing settings loaded by doInitial and replaced by doUpdatePair after a scan;
	 * DEVICE_ID and DefaultDeviceID are filled by doGetDeviceID.
	 */
	private String DefaultDeviceID, DefaultTargetID, DefaultSourceID, DefaultServerName, DefaultDatabaseName, DefaultGroupName
			,DefaultBaseVer,DefaultBaseUrl, DefaultAppRoot, DefaultServerType, DefaultPlayVDO, DefaultSourceVDO
			, DefaultAudio, DEVICE_ID;
	private ArrayList<HashMap<String, String>> arrList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.setStrictMode();

		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.setup);
		hideStatusBar();

		// Fills the settings fields and finds both buttons; the two listener setups and
		// performClick below would fail on null buttons without it.
		doInitial();

		onSetting();
        onConnect();

        // Runs the pairing check as soon as the screen opens, so a device that is already paired
        // goes straight to MainMenu; otherwise a toast appears and the setup screen stays.
        butConnect.performClick();
	}

    private void onConnect() {
        butConnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A blocking network round trip made on the UI thread; its boolean alone decides
                // between opening MainMenu and showing the failure toast.
                if (doPairConnect()) {
                    Intent newActivity = new Intent(MainActivity.this, MainMenu.class);
                    startActivity(newActivity);
                } else {
                    Toast.makeText(MainActivity.this, getText(R.string.unable_pair), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the full-screen flags each time the activity comes back, for example after the
		// scanner or MainMenu.
		hideStatusBar();
	}

    @SuppressWarnings("unchecked")
    private boolean doPairConnect() {
        boolean rs = false;
        String strTargetID = "";
        String URL_API = DefaultBaseUrl +"/Scripts/GetSellerPair.php";
        System.out.println("url=" + URL_API);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sSourceID", DefaultSourceID));
        params.add(new BasicNameValuePair("sTargetID", DEVICE_ID));

        try {
            // A response that is not a JSON array, or a row without TargetID, lands in the catch,
            // which clears strTargetID so the check fails.
            JSONArray data = new JSONArray(Utils.getJSONUrl(URL_API, params));
            arrList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < data.length(); i++) {
                final JSONObject c = data.getJSONObject(i);
                final HashMap<String, String> map = new HashMap<String, String>();
                map.put("ccTargetID", c.getString("TargetID"));
                arrList.add(map);

                // Overwritten on each pass, so the last row decides: for rows with TargetIDs A
                // then B, only B is compared with DEVICE_ID.
                strTargetID = arrList.get(i).get("ccTargetID");

            }
        } catch (JSONException e) {
            strTargetID = "";
            e.printStackTrace();
        }

        System.out.println(DEVICE_ID + " " + strTargetID);

        if (DEVICE_ID.equals(strTargetID)) {
            rs = true;
        }

        return rs;
    }

	private void onSetting() {
		butSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Refreshes strScanReady first; when no scanner is installed this sends the user
				// to its store listing and the scan is skipped.
				doCheckScanner();

				// matches is a whole-string regex test, so only exactly "Y" launches the scan.
				if (strScanReady.matches("Y")) {
					try {
						Intent intent = new Intent("com.google.zxing.client.android.SCAN");
						// The chooser lets the user pick which app handles the SCAN action; the
						// decoded text comes back through onActivityResult under REQUEST_QR_SCAN.
						startActivityForResult(Intent.createChooser(intent, "Scan with"), REQUEST_QR_SCAN);
					} catch (Exception e) {

                        // If launching fails, the check runs again so the user is prompted to
                        // install the scanner.
                        doCheckScanner();

						Toast.makeText(getBaseContext(), getText(R.string.system_require_scanner), Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
	}
    private void doCheckScanner() {

        // Reset before every check so a "Y" from an earlier call cannot carry over once the
        // scanner package is gone.
        strScanReady = "N";
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.google.zxing.client.android");
            if (intent != null) {
                strScanReady = "Y";
            } else {
                Toast.makeText(getBaseContext(), "Please Install Barcode Scanner", Toast.LENGTH_SHORT).show();
                intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the store view open as its own task, separate from this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=com.google.zxing.client.android"));
                startActivity(intent);
            }

        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_QR_SCAN) {
			// A cancelled scan returns a code other than RESULT_OK and is ignored.
			if (resultCode == RESULT_OK) {
                String strBarCode = intent.getStringExtra("SCAN_RESULT");
                doUpdatePair(strBarCode);
			}
		}
	}

	/**
	 * Expects comma-separated text of the form PSCD,server,database,sourceID,group; for
	 * "PSCD,h1,db1,S01,G1" the server becomes h1, the database db1, the source S01 and the group
	 * G1.
	 */
	private void doUpdatePair(String strBarCode) {
		String[] strQrFields = strBarCode.split(",");

        // The first field must be exactly "PSCD"; any other prefix only shows a toast and changes
        // nothing.
        if (!strQrFields[0].matches("PSCD")) {
            Toast.makeText(getBaseContext(), "Invalid qrcode", Toast.LENGTH_SHORT).show();
        } else {
            DefaultServerName = strQrFields[1];
            DefaultDatabaseName = strQrFields[2];
            String strSourceID = strQrFields[3];
            String strGroupName = strQrFields[4];
            DefaultSourceID = strSourceID;

            SharedPreferences.Editor svrEditor = spfServerInfo.edit();
            svrEditor.putString("prfServerName", DefaultServerName);
            svrEditor.putString("prfDatabaseName", DefaultDatabaseName);
            svrEditor.putString("prfGroupName", strGroupName);
            // The source ID is saved under prfDeviceID, the key doInitial reads back into
            // DefaultSourceID on the next launch.
            svrEditor.putString("prfDeviceID", strSourceID);
            // commit writes synchronously, so MainMenu's doInitial sees the new server and group
            // once pairing succeeds.
            svrEditor.commit();

            // Rebuilt from the scanned server name so that both the update call and the pairing
            // check that follows go to the new server.
            DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot
                    + "/" + DefaultBaseVer;

            String URL_API = DefaultBaseUrl + "/Scripts/UpdateSellerPair.php";

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
            params.add(new BasicNameValuePair("sSourceID", strSourceID));
            params.add(new BasicNameValuePair("sGroupName", strGroupName));
            params.add(new BasicNameValuePair("sTargetID", DEVICE_ID));
            params.add(new BasicNameValuePair("sDescription", strModel));

            // The response is only printed; whether pairing worked is decided by the check that
            // performClick runs below.
            String resultServer = Utils.getHttpPost(URL_API, params);

            System.out.println("resultServer=" + resultServer);

            Toast.makeText(getBaseContext(), "Pairing", Toast.LENGTH_SHORT).show();

            // Re-runs doPairConnect against the new settings and opens MainMenu if the server now
            // lists this device.
            butConnect.performClick();
        }

	}

	/**
	 * Opens the shared preference file that MainMenu also uses and falls back to built-in defaults
	 * when nothing has been paired yet.
	 */
	private void doInitial() {
		spfServerInfo = getSharedPreferences("FoodCourtSLCT_Pref", MODE_PRIVATE);

		DefaultServerName = spfServerInfo.getString("prfServerName", "seller-host.example");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "fc10110");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultSourceID = spfServerInfo.getString("prfDeviceID", "");

		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot
				+ "/" + DefaultBaseVer;

		butSetting = (Button) findViewById(R.id.stuButSetting);
        butConnect = (Button) findViewById(R.id.stuButConnect);

        doGetDeviceID();

	}

    /**
     * Combines the upper-cased ANDROID_ID with the eth0 MAC address through Utils.GetDeviceID; the
     * result is shown on screen and sent to the server as the pairing target.
     */
    private void doGetDeviceID() {
        String identifier;
        String strAndroidID, strMAC;
        identifier = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        strAndroidID = identifier.toUpperCase();
        strMAC = Utils.getMACAddress("eth0");

        DEVICE_ID = Utils.GetDeviceID(strAndroidID, strMAC);

        DefaultDeviceID = DEVICE_ID;

        strBrand = Build.BRAND;
        strModel = Build.MODEL;

        TextView TxtDeviceName = (TextView) findViewById(R.id.stuTxtDeviceInfo);
        TxtDeviceName.setText(getText(R.string.device_name).toString() + " " + strModel);

        TextView TxtDeviceID = (TextView) findViewById(R.id.stuTxtDeviceID);
        TxtDeviceID.setText("ID. " + DEVICE_ID);

        System.out.println("identifier="+identifier);
        System.out.println("strAndroidID="+strAndroidID);
        System.out.println("strMAC="+strMAC);

        System.out.println("DEVICE_ID="+DEVICE_ID);

    }

	public void hideStatusBar() {
		// Works on API 19 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			// LAYOUT flags keep content laid out full screen; IMMERSIVE_STICKY lets a swipe reveal
			// the bars for a moment, after which they hide again.
			View decorView = getWindow().getDecorView();
			// Hide Status Bar.
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);

		}
	}

}
