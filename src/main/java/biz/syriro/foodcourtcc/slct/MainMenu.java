/*
 * Shows the seller menu once the device is paired. doInitial reads the saved server and user
 * preferences, builds the base URL and puts the trader name in the title. doShowData then fetches
 * the seller menu rows and passes three parallel arrays to LazyMenu for the grid. doInitial must
 * run before doShowData, because doShowData needs DefaultBaseUrl and DefaultDatabaseName, and the
 * grid view must be looked up before doShowData sets its adapter. Tapping a grid item opens the
 * activity in this package named by that item's AppCode. The back button goes to the home screen,
 * and the setting menu resets the server preferences and reopens MainActivity for re-pairing.
 */
package biz.syriro.foodcourtcc.slct;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends AppCompatActivity {

	private SharedPreferences spfServerInfo, spfUserInfo;
	private String DefaultUserName, DefaultPassword, DefaultUserType
			, DefaultRemember, DefaultAvatar, DefaultUserLevel, DefaultUserGroup
			, DefaultServerType, DefaultServerName, DefaultDatabaseName
			,DefaultBaseVer,DefaultBaseUrl, DefaultAppRoot, DefaultGroupName, strTraderName;
	private ProgressDialog progressDialog;
	private Intent goMain;
	private ImageView imgAvatar;
	private TextView txtTitle;
	private String rCallFrom, rPackages;
	/**
	 * Created in doShowData; onBackPressed uses its imageLoader, so it must be set before back is
	 * pressed.
	 */
	LazyMenu adapter;
	private GridView grdItem;
	private ArrayList<HashMap<String, String>> arrList;
	private ArrayList<HashMap<String, String>> arrMenuList;
	/**
	 * Parallel arrays indexed by grid position: code i, caption i and image URL i all describe the
	 * item at position i.
	 */
	private String[] mAppCode, mAppImage, mAppTranSlate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar ab = getSupportActionBar();
		ab.setTitle(getText(R.string.app_name).toString());
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		// The later call decides, so the home icon stays off and the logo appears through the up
		// indicator set next.
		ab.setDisplayShowHomeEnabled(false);
		ab.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
		ab.setDisplayHomeAsUpEnabled(true);

		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();

		setContentView(R.layout.main_menu);

		// Must come before doShowData, which builds its request from the URL and database name set
		// here.
		doInitial();

		// Looked up before doShowData, because doShowData attaches the adapter to this view.
		grdItem = (GridView) findViewById(R.id.mnmGrvItem);

		doShowData();

		grdItem.setOnItemClickListener(new GridView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
									View v, int position, long id) {

				// Items whose AppCode is empty do nothing when tapped.
				if (!mAppCode[position].matches("")) {
					rCallFrom = mAppCode[position];
					rPackages = "biz.syriro.foodcourtcc.slct.";
					goMain = null;
					// Holds the screen orientation while the progress dialog is up; the thread
					// sets it back to UNSPECIFIED when it finishes.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
					progressDialog = ProgressDialog.show(MainMenu.this, "", getText(R.string.loading_wait));

						// Resolve the menu's activity class by name and open it
						Thread thread = new Thread() {
							public void run() {
								try {
									// For an AppCode such as "SellerOrder" this gives
									// "biz.syriro.foodcourtcc.slct.SellerOrder"; if no such class
									// exists, the stack trace is printed and no activity starts.
									String strClassName = rPackages + rCallFrom;

									System.out.println("strClassName=" + strClassName);
									goMain = new Intent(MainMenu.this,
											Class.forName(strClassName));
									startActivity(goMain);
									overridePendingTransition(R.anim.slide_in_right,
											R.anim.slide_out_left);
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								}
								// Runs whether or not the class was found, so the dialog is always
								// dismissed and orientation released.
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
								progressDialog.dismiss();
							}
						};
						thread.start();

				}
			}
		});
	}

	private void doInitial() {
        // Reads the pairing values MainActivity saved, then writes them back with the server type
        // fixed to "C".
        spfServerInfo = getSharedPreferences("FoodCourtSLCT_Pref", MODE_PRIVATE);
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", null);
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", null);
        DefaultGroupName = spfServerInfo.getString("prfGroupName", null);

        SharedPreferences.Editor preferencesEditor = spfServerInfo.edit();
        preferencesEditor.putString("prfServerType", "C");
        preferencesEditor.putString("prfServerName", DefaultServerName);
        preferencesEditor.putString("prfDatabaseName", DefaultDatabaseName);
        preferencesEditor.putString("prfGroupName", DefaultGroupName);
        preferencesEditor.commit();

		spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);

		DefaultUserName = spfUserInfo.getString("prfUserName", null);
		DefaultPassword = spfUserInfo.getString("prfPassword", null);
		DefaultAvatar = spfUserInfo.getString("prfAvatar", null);
		DefaultRemember = spfUserInfo.getString("prfRemember", "0");
		DefaultUserType = spfUserInfo.getString("prfUserType", "U");
		DefaultUserLevel = spfUserInfo.getString("prfUserLevel", "0");
		DefaultUserGroup = spfUserInfo.getString("prfUserGroup", "0");

		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();

		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot
				+ "/" + DefaultBaseVer;

		imgAvatar = (ImageView) findViewById(R.id.sysAvatar);

		txtTitle = (TextView) findViewById(R.id.mnuTxtTitle);

		doDefaultAvatar();

		// Needs txtTitle, so it runs after the findViewById call above.
		doGetTraderInfo();
	}

	@SuppressWarnings("unchecked")
	private void doGetTraderInfo() {
		strTraderName = "";

		String URL_API = DefaultBaseUrl
				+ "/Scripts/GetTrader.php";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sTraderID", DefaultGroupName));

		try {
			JSONArray data = new JSONArray(Utils.getJSONUrl(URL_API, params));

			arrList = new ArrayList<HashMap<String, String>>();

			for (int i = 0; i < data.length(); i++) {
				final JSONObject c = data.getJSONObject(i);

				final HashMap<String, String> map = new HashMap<String, String>();
				map.put("tdTraderName", c.getString("TraderName"));

				arrList.add(map);

				strTraderName = arrList.get(i).get("tdTraderName");

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		txtTitle.setText(getText(R.string.seller_center) + " " + DefaultGroupName
		+ " : " + strTraderName);

	}

	private void doDefaultAvatar() {

		Bitmap bm = BitmapFactory.decodeResource(getResources(),
				R.drawable.fc_avatar);

		int intSize = 500;

		// Scales the avatar to 500 by 500 before rounding, so the rounding helper always gets a
		// square of the size passed with it.
		Bitmap resized = Bitmap.createScaledBitmap(bm, intSize, intSize, true);
		Bitmap conv_bm = Utils.getRoundedRectBitmap(resized, intSize);

		imgAvatar.setImageBitmap(conv_bm);

	}

	@SuppressWarnings("unchecked")
	private void doShowData() {

		String urlImage = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/System/";
		String URL_API = DefaultBaseUrl + "/Scripts/GetSellerMenu.php";


        System.out.println("url=" + URL_API);

		// This request always sends level "7", replacing the value loaded from prfUserLevel.
		DefaultUserLevel = "7";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sMenuGroup", "Seller"));
        params.add(new BasicNameValuePair("sUserType", DefaultUserType));
        params.add(new BasicNameValuePair("sUserLevel", DefaultUserLevel));
        params.add(new BasicNameValuePair("sUserGroup", DefaultUserGroup));

		try {
			JSONArray data = new JSONArray(Utils.getJSONUrl(URL_API, params));

			arrMenuList = new ArrayList<HashMap<String, String>>();

			// Sized from the response, so the grid has exactly one cell per returned row.
			mAppCode = new String[data.length()];
			mAppTranSlate = new String[data.length()];
			mAppImage = new String[data.length()];
			String strCaptionName = "";
			for (int i = 0; i < data.length(); i++) {
				final JSONObject c = data.getJSONObject(i);

				final HashMap<String, String> map = new HashMap<String, String>();
				map.put("mAppCode", c.getString("AppCode"));
				map.put("mAppTranSlate", c.getString("AppTranSlate"));
				map.put("mAppImage", urlImage + c.getString("AppImage"));

				arrMenuList.add(map);

				mAppCode[i] = arrMenuList.get(i).get("mAppCode");
				mAppImage[i] = arrMenuList.get(i).get("mAppImage");
				strCaptionName = arrMenuList.get(i).get("mAppTranSlate");

                // Look up the menu caption as a string resource by name
                String  pkg = this.getPackageName();
                // AppTranSlate is treated as the name of a string resource, so captions follow the
                // device language.
                int strId = getResources().getIdentifier(strCaptionName,
                        "string", pkg);
                // getIdentifier returns 0 when no string resource has that name; the caption is
                // then left blank.
                String strValue = (strId == 0) ? "" : (String) getResources().getText(
                        strId);

                mAppTranSlate[i] = strValue;

			}

			} catch (JSONException e) {

			e.printStackTrace();

		}

		adapter = new LazyMenu(this, mAppCode, mAppTranSlate, mAppImage);

		grdItem.setAdapter(adapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// From API 5 on, super.onKeyDown below already sends the back key to onBackPressed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Take care of calling this method on earlier versions of
			// the platform where it doesn't exist.
			onBackPressed();
		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onBackPressed() {
		// Drops the cached menu images and refreshes the grid before leaving.
		adapter.imageLoader.clearCache();
		adapter.notifyDataSetChanged();

		// Go to the home screen
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Launches the home screen instead of finishing, so the back button does not return to the
		// pairing screen.
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Resets the server preferences to the same defaults MainActivity falls back to;
        // MainActivity then runs its startup pairing check against those defaults.
        if (id == R.id.action_setting) {

            SharedPreferences.Editor preferencesEditor = spfServerInfo.edit();
            preferencesEditor.putString("prfServerType", "C");
            preferencesEditor.putString("prfServerName", "seller-host.example");
            preferencesEditor.putString("prfDatabaseName", "fc10110");
            preferencesEditor.putString("prfGroupName", "");
            preferencesEditor.commit();

            Intent newActivity = new Intent(this, MainActivity.class);
            startActivity(newActivity);
            overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the action_setting item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.setting, menu);
        return true;
    }

}
