/*
 * Shows the line items and total of one bill for one trader. doInitial reads server settings and
 * the user name from shared preferences, takes the trader ID, document number, date and time from
 * the launching intent, and builds a base URL. It then calls two server scripts through
 * Utils.getJSONUrl: first the trader lookup, for the header name, then the bill detail. The detail
 * rows become string maps that RowAdapter renders. While parsing, doShowData sums fltTotalBalance,
 * and the adapter writes that sum to the total view, so the sum must be finished before the
 * adapter is set.
 */
package biz.syriro.foodcourtcc.slct;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleTrans extends Activity {

	/*** SYSTEM PARAMETER ***/
	private String DefaultServerType;
	public String DefaultServerName;
	public String DefaultDatabaseName;
	public String DefaultGroupName;
	private String DefaultCache;
	public String DefaultImageBuffering;
	private String DefaultDeviceID;
	private String DefaultUserName;
	private String DefaultAppRoot;
	private String DefaultBaseVer;
	private String DefaultBaseUrl;
	private String spfStartDate;
	private String spfEndDate;

	//-- for get parameiter from prev. activity
	private String rTraderID;
	private String rDocNo;
	private String rDate;	
	private String rTime;
	
	// Number Format
	DecimalFormat df_9_999_999
		= new DecimalFormat("#,###,##0.00");
	/**
	 * Formats the 1-based row number with grouping in the default locale, e.g. 1234 becomes
	 * "1,234".
	 */
	DecimalFormat df_9_999
		= new DecimalFormat("#,##0");
	DecimalFormat dfAmount 
	= new DecimalFormat("###,###.00");
		
	/*** UI NAME ***/
	private EditText EdtDeviceID;
	private SharedPreferences spfServerInfo;	
	private SharedPreferences spfUserInfo;
	private SharedPreferences spfLDA;

	private TextView txtTitle;
	private TextView txtDocNo;
	private TextView txtDateTime;
	private TextView txtTotalAmount;
	private ListView lstView;

	private ImageView ibtClose;	
	private ImageButton ibtRevert;
	
	private int intMaxItem;

	/*** OTHER PARAMETERS ***/
	private ArrayList<HashMap<String, String>> arrCardList;
	private ArrayList<HashMap<String, String>> MyArrList;
	private String _strTraderName;
	private String _strCurrentDate;
	
	
	/*** INITIAL ***/
	private Float fltTotalBalance = 0.00F;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sale_trans);
		
		// Must run before onRevert, because onRevert attaches its listener to ibtClose, and
		// ibtClose is assigned at the end of doInitial; swapping these calls would dereference a
		// null field.
		doInitial();
		onRevert();
		
		
	}


	private void doInitial(){
		Utils.setStrictMode();

		// Keeps the soft keyboard hidden when the window opens, since this screen takes no typed
		// input.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// setFinishOnTouchOutside exists only from Honeycomb on. There, a touch outside the window
		// does not close it, and whatever is behind it is dimmed by half.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {  
			setFinishOnTouchOutside(false);  
			getWindow().setDimAmount(0.5F);
		}else{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);	
		}
		
		// Server info
		spfServerInfo = getSharedPreferences("FoodCourtSLCT_Pref", MODE_PRIVATE);
		this.DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		this.DefaultServerName = spfServerInfo.getString("prfServerName", "");
		this.DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName","");
		this.DefaultGroupName = spfServerInfo.getString("prfGroupName","");
		this.DefaultCache = spfServerInfo.getString("prfCache", "0");
		this.DefaultDeviceID = spfServerInfo.getString("prfDeviceID",""); 
		
		// init user pref.
		spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", "");	
	
		// Get parameter
		Intent intentReceived = getIntent();
		
		rTraderID = intentReceived.getStringExtra("sTraderID");
		rDocNo = intentReceived.getStringExtra("sDocNo");
		rDate = intentReceived.getStringExtra("sDate");
		rTime = intentReceived.getStringExtra("sTime");
		
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName  + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
			
		// Must run before the header text is set below, since it fills _strTraderName.
		doGetTrader();
		
		txtTitle = (TextView) findViewById(R.id.sltTxtTraderName);	
		txtDocNo = (TextView) findViewById(R.id.sltTxtDocNo);
		txtDateTime = (TextView) findViewById(R.id.sltTxtDateTime);
		txtTotalAmount = (TextView) findViewById(R.id.sltTxtTotalAmount);
		lstView = (ListView) findViewById(R.id.sltListView);

		// A missing intent extra is null and is printed as the text "null" by string
		// concatenation.
		txtTitle.setText(rTraderID + " " + _strTraderName);
		txtDocNo.setText(rDocNo);
		txtDateTime.setText(rDate + " " + rTime);
		


		/*** DATA FOR LISTVIEW ***/
		doShowData();

		// Assigned only after both server calls have returned, so onRevert can only attach its
		// listener once loading is done.
		ibtClose = (ImageView) findViewById(R.id.sltImgClose);

	}
	
	
	private void doShowData(){

		//*** Get bill detail
		String strUrl = DefaultBaseUrl + "/" + "Scripts/GetBillDetail.php";
		// Script parameters: database name, trader ID and bill number.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sTrader", rTraderID));
		nameValuePairs.add(new BasicNameValuePair("sBillNo", rDocNo));
		// Reset so the total reflects only this response and never accumulates across calls.
		fltTotalBalance = 0.00F;
		
		try {
			// A parse error or a missing key jumps to the catch below. Rows already added stay in
			// MyArrList, but no adapter is set, so the list shows nothing.
			JSONArray data = new JSONArray(Utils.getJSONUrl(strUrl, nameValuePairs));
			MyArrList = new ArrayList<HashMap<String,String>>();  
			for (int i = 0; i < data.length(); i++) {
				JSONObject cc = data.getJSONObject(i);  
				HashMap<String,String> map = new HashMap<String, String>();  
				map.put("bdItemNo", cc.getString("ItemNo"));
				map.put("bdProductName", cc.getString("ProductName"));
				map.put("bdQty", cc.getString("Qty"));
				map.put("bdAmount", cc.getString("Amount"));
				MyArrList.add(map);

				String strQty = MyArrList.get(i).get("bdQty");
				String strAmount = MyArrList.get(i).get("bdAmount");

				
				// The Amount field is used as a unit price. Qty 2 with Amount 45.50 adds 91.00 to
				// fltTotalBalance, in float arithmetic.
				float fltQty = Float.valueOf(strQty);
				float fltUnitPrice = Float.valueOf(strAmount);
				float fltTotalAmount = fltQty * fltUnitPrice;
				
				

				
				
				fltTotalBalance = fltTotalBalance + fltTotalAmount;
			}

			// bind data to list
			lstView.setAdapter(new RowAdapter(this, MyArrList));
			
			
		} catch (JSONException e) {
			// The failure is only logged; the screen stays open with whatever was set so far.
			e.printStackTrace();
		}
		
		

	}

	
	
	private void doGetTrader(){
		/*** Get trader detail ***/
		_strTraderName = "";
		// Parameters: database name and trader ID.
		String sUrl = DefaultBaseUrl + "/" + "Scripts/GetTrader.php";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sTraderID", rTraderID));

		try {
			JSONArray data = new JSONArray(Utils.getJSONUrl(sUrl, params));
			ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();  
			for (int i = 0; i < data.length(); i++) {
				JSONObject c = data.getJSONObject(i);  
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("tdTraderID", c.getString("TraderID"));
				map.put("tdTraderName", c.getString("TraderName"));
				map.put("tdAddress1", c.getString("Address1"));
				map.put("tdAddress2", c.getString("Address2"));
				map.put("tdPhone", c.getString("Phone"));   
				map.put("tdContactPerson", c.getString("ContactPerson"));
				map.put("tdRemark", c.getString("Remark"));
				map.put("tdGP", c.getString("GP"));
				map.put("tdDocNo", c.getString("DocNo"));
				arrList.add(map);	   

				// Overwritten on each row, so if several rows come back, the last row's name is
				// kept. An empty array leaves the name as "".
				_strTraderName = arrList.get(i).get("tdTraderName").toString();
				
			}  
		} catch (JSONException e) {
			// On a parse error, the name keeps the last value set, "" if no row parsed.
			e.printStackTrace();
		}
	}
	
	
	

	private void onRevert(){
		// Tapping the close image finishes this activity and returns to the caller.
		ibtClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				
			}

		});
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Below Eclair, a first back press only registers the close listener again; the key itself
		// is still passed to the default handling below.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR) {                
					
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				// Take care of calling this method on earlier versions of
				// the platform where it doesn't exist.
				onRevert();				
			}
		}
		// Every key, back included, always goes on to the default Activity handling.
		return super.onKeyDown(keyCode, event);
	}
	

	/**
	 * One row per bill item map. getItem and getItemId both return the position, not the map.
	 */
	public class RowAdapter extends BaseAdapter 
	{
		private Context context;
		private ArrayList<HashMap<String,String>> MyArrList = new ArrayList<HashMap<String,String>>();

	
		public RowAdapter(Context c, ArrayList<HashMap<String,String>> myArrList) {
			context = c;
			MyArrList = myArrList;	
			
		}

		public int getCount() {
			return MyArrList.size();
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}


		// build the row view for each bill item
		public View getView(final int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Reuses a recycled row when given one; a new row is inflated with no parent.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pos_sale_row, null);
			}
			
			/*** ROW INITIAL ***/
			
			// item no
			int intItem = position+1;
			// Position 0 is shown as "1".
			String strItem = df_9_999.format(intItem);
			TextView psrTxtItem = (TextView) convertView.findViewById(R.id.psrTxtItem);
			psrTxtItem.setText(strItem);

			// product name
			TextView psrTxtProductName = (TextView) convertView.findViewById(R.id.psrTxtProductName);
			psrTxtProductName.setText(MyArrList.get(position).get("bdProductName"));
			
			// qty.
			TextView psrTxtQty = (TextView) convertView.findViewById(R.id.psrTxtQty);
			psrTxtQty.setText(MyArrList.get(position).get("bdQty"));
			
			TextView psrTxtUnitPrice = (TextView) convertView.findViewById(R.id.psrTxtUnitPrice);
			TextView psrTxtAmount = (TextView) convertView.findViewById(R.id.psrTxtAmount);

			// Repeats the qty times amount product from doShowData, so each row's amount matches
			// what was added to the total.
			Float fltQty = Float.valueOf(MyArrList.get(position).get("bdQty"));
			Float fltUnitPrice = Float.valueOf(MyArrList.get(position).get("bdAmount"));
			Float fltTotalAmount = fltQty * fltUnitPrice;
			
			// Two decimals with grouping, e.g. 1234.5 becomes "1,234.50".
			String dfQty = df_9_999_999.format(fltQty);
			String dfUnitPrice = df_9_999_999.format(fltUnitPrice);
			String dfTotalAmount = df_9_999_999.format(fltTotalAmount);
			String dfGrandTotalAmount = df_9_999_999.format(fltTotalBalance);

			// unit price
			psrTxtUnitPrice.setText(dfUnitPrice);

			// total amount
			psrTxtAmount.setText(dfTotalAmount);
			// Every rendered row rewrites the grand total with the same precomputed value. A bill
			// with no rows never calls getView, so the total view keeps its layout text.
			txtTotalAmount.setText(dfGrandTotalAmount);
		
			return convertView;
		}
	}
	
	
}
