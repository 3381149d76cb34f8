/*
 * Shows the sale documents of one trader between two dates, fetched as JSON from a server script,
 * and adds them up into a grand total under the list. onCreate must run doInitial first, because
 * it reads the server settings and intent extras, builds the base URL and finds the views that the
 * later steps use. doShowData then fills MyArrList and fltTotalSaleAmount, and RowAdapter renders
 * both. Tapping a row opens SaleTrans for that document, and back or the revert button returns to
 * PosReport.
 */
package biz.syriro.foodcourtcc.slct;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launching intent should carry sTraderID, sTraderName, sStartDate and sEndDate; a missing
 * extra reads as null.
 */
public class PosDetailReport extends AppCompatActivity {

    private ListView lstView;
    /**
     * Holds one map per sale document, keyed mDate, mTime, mDocNo, mUserID and mSaleAmount. A list
     * position is both the row index and the index the click handler reads.
     */
    private ArrayList<HashMap<String, String>> MyArrList;


    private SharedPreferences spfPosReport;
    private SharedPreferences spfServerInfo;

    private String spfStartDate;
    private String spfEndDate;

    /**
     * Two decimals with thousands grouping, so 1234567.5 formats as "1,234,567.50" and 0.5 as
     * "0.50".
     */
    DecimalFormat df_9_999_999 = new DecimalFormat("#,###,##0.00");
    /**
     * Whole numbers with grouping, so 1234 formats as "1,234".
     */
    DecimalFormat df_9_999 = new DecimalFormat("#,##0");

    private String DefaultServerType;
    private String DefaultServerName;
    public String DefaultGroupName;
    public String DefaultDatabaseName;
    private String DefaultUserName;
    private String DefaultCache;
    public String DefaultImageBuffering;
    private String DefaultDeviceID;

    private String rTraderName;
    private String rTraderID;
    private String rStartDate;
    private String rEndDate;

    private String DefaultBaseUrl;
    private String DefaultAppRoot;
    private String DefaultBaseVer;

    /**
     * Sum of the parsed amounts. doShowData resets it and the adapter shows it as the grand total.
     */
    private double fltTotalSaleAmount;

    private ImageButton ibtRevert;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pos_detail);

        // The order matters: doShowData, onClickItem and onRevert dereference lstView, ibtRevert,
        // DefaultBaseUrl and the trader fields that doInitial assigns.
        doInitial();
        doShowData();
        onClickItem();

        onRevert();

    }

    private void onClickItem() {
        // position indexes MyArrList directly, which holds because RowAdapter shows that same list
        // in order. Only the trader ID and the tapped row's document number, date and time go to
        // SaleTrans.
        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,long id) {

                // แสดงข้อมูลของรายการที่เลือก
                String strDocNo = MyArrList.get(position).get("mDocNo");
                String strDate = MyArrList.get(position).get("mDate");
                String strTime = MyArrList.get(position).get("mTime");

                Intent newActivity = new Intent(PosDetailReport.this,SaleTrans.class);
                newActivity.putExtra("sTraderID", rTraderID);
                newActivity.putExtra("sDocNo",strDocNo);
                newActivity.putExtra("sDate",strDate);
                newActivity.putExtra("sTime",strTime);
                startActivity(newActivity);
            }
        });
    }

    private void doShowData() {
        String strBaseUrl = DefaultBaseUrl + "/Scripts/GetTraderSale.php";

        // Reset so that a repeated call starts a fresh total instead of adding to the previous
        // one.
        fltTotalSaleAmount = 0;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sStartDate", rStartDate));
        params.add(new BasicNameValuePair("sEndDate", rEndDate));
        params.add(new BasicNameValuePair("sTraderID", rTraderID));

        MyArrList = new ArrayList<>();
        try {
            // The response must be a JSON array of objects that each have Date, Time, DocNo,
            // UserID and SaleAmount. getString throws JSONException when a key is absent, and that
            // ends the loop.
            JSONArray data = new JSONArray(Utils.getJSONUrl(strBaseUrl, params));
            JSONObject c;
            for (int i = 0; i < data.length(); i++) {
                c = data.getJSONObject(i);
                // Storing each json item values in variable
                String Date = c.getString("Date");
                String Time = c.getString("Time");
                String DocNo = c.getString("DocNo");
                String UserID = c.getString("UserID");
                String SaleAmount = c.getString("SaleAmount");
                // Create objects for HashMap class
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("mDate", Date);
                map.put("mTime", Time);
                map.put("mDocNo", DocNo);
                map.put("mUserID", UserID);
                map.put("mSaleAmount", SaleAmount);

                MyArrList.add(map);

                // Accumulate the grand total shown under the list
                double fltSaleAmount = Double.valueOf(MyArrList.get(i).get("mSaleAmount"));
                // Amounts "120.50" and "80" give a total of 200.5.
                fltTotalSaleAmount = fltTotalSaleAmount + fltSaleAmount;

            }

        } catch (JSONException e) {
            // Rows and the total gathered before the failing item are kept. If the response itself
            // is not an array, the list stays empty and the total stays zero.
            e.printStackTrace();
        }

        // Runs even after a parse error, so the list always gets an adapter, possibly an empty
        // one.
        lstView.setAdapter(new RowAdapter(this, MyArrList));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only below ECLAIR is the back key routed to onBackPressed here; newer platforms call
        // onBackPressed themselves. The repeat-count check makes a held key act once.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR) {
            if ( keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onRevert() {
        ibtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Starts a new PosReport and finishes this activity, with a slide-right transition,
        // instead of just popping back.
        Intent newActivity = new Intent(PosDetailReport.this,PosReport.class);
        startActivity(newActivity);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    private void doInitial() {
        Utils.setStrictMode();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // กำหนด Properties ของ Title Bar
        ActionBar ab = getSupportActionBar();
        ab.setTitle(getText(R.string.app_name).toString());
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowHomeEnabled(false);
        ab.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
        ab.setDisplayHomeAsUpEnabled(true);

        // Only the server name, database name and user name feed the request and URL. The database
        // name is sent as sDBF.
        spfServerInfo = getSharedPreferences("FoodCourtSLCT_Pref", MODE_PRIVATE);
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache","0");

        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

        SharedPreferences spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
        DefaultUserName = spfUserInfo.getString("prfUserName","");

        Intent intent = getIntent();
        rTraderID = intent.getStringExtra("sTraderID");
        rTraderName = intent.getStringExtra("sTraderName");
        rStartDate = intent.getStringExtra("sStartDate");
        rEndDate = intent.getStringExtra("sEndDate");

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();

        DefaultBaseUrl = "http://"+DefaultServerName+"/"+DefaultAppRoot+"/"+DefaultBaseVer;

        TextView txtTitle = (TextView) findViewById(R.id.psdTxtTitle);
        txtTitle.setText(getText(R.string.sale_detail).toString());

        // Show the trader ID and name in the header
        TextView txtTraderName = (TextView) findViewById(R.id.psdTxtTraderName);
        // A missing extra appears here as the text "null" through string concatenation.
        txtTraderName.setText(rTraderID+" : "+rTraderName);

        TextView txtStartDate = (TextView) findViewById(R.id.psdEdtStartDate);
        txtStartDate.setText(rStartDate);

        TextView txtEndDate = (TextView) findViewById(R.id.psdEdtEndDate);
        txtEndDate.setText(rEndDate);

        ibtRevert = (ImageButton) findViewById(R.id.psdIbtRevert);

        lstView = (ListView) findViewById(R.id.psdLstView);

    }


    /**
     * Renders one numbered row per map, plus the grand total label that sits outside the list.
     */
    public class RowAdapter extends BaseAdapter {
        private Context context;
        /**
         * The constructor replaces this with the caller's list object itself, not a copy.
         */
        private ArrayList<HashMap<String, String>> MyArrList = new ArrayList<HashMap<String, String>>();

        public RowAdapter(Context c, ArrayList<HashMap<String, String>> list) {
            context = c;
            MyArrList = list;
        }

        public int getCount() {
            return MyArrList.size();
        }

        public Object getItem(int position) {
            // Returns the position rather than the row map; the row data is read from MyArrList.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

    public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A recycled view keeps the previous row's texts, which is why every field below is
            // set on each call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pos_detail_row, null);
            }

        // Row numbers start at 1, so position 0 shows "1" and position 1233 shows "1,234".
        int intItem = position + 1;
        String strItem = df_9_999.format(intItem);
        TextView txtItem = (TextView) convertView.findViewById(R.id.psdrTxtItem);
            txtItem.setText(strItem);


            TextView TxtDate = (TextView) convertView.findViewById(R.id.psdrTxtDate);
            TxtDate.setText(MyArrList.get(position).get("mDate"));

            TextView TxtTime = (TextView) convertView.findViewById(R.id.psdrTxtTime);
            TxtTime.setText(MyArrList.get(position).get("mTime"));

            TextView TxtDocNo = (TextView) convertView.findViewById(R.id.psdrTxtDocNo);
            TxtDocNo.setText(MyArrList.get(position).get("mDocNo"));

            TextView TxtUserID = (TextView) convertView.findViewById(R.id.psdrTxtUserID);
            TxtUserID.setText(MyArrList.get(position).get("mUserID"));

            // The raw string is parsed again just for display, so "80" shows as "80.00".
            double fltSaleAmount = Double.valueOf(MyArrList.get(position).get("mSaleAmount"));
            String strSaleAmount = df_9_999_999.format(fltSaleAmount);
            TextView psdrTxtSaleAmount = (TextView) convertView.findViewById(R.id.psdrTxtSaleAmount);
            psdrTxtSaleAmount.setText(strSaleAmount);

            // This uses the activity's findViewById, not the row's, and rewrites the same total on
            // every row render. With no rows getView never runs, and the label keeps its layout
            // text.
            TextView TxtGrandTotal = (TextView) findViewById(R.id.psdTxtGrandTotal);
            String strTotalSaleAmount = df_9_999_999.format(fltTotalSaleAmount);
            TxtGrandTotal.setText(strTotalSaleAmount);

            return convertView;
        }
    }

}
