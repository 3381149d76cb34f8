/*
 * Shows a per-trader sales report for a date range fetched from a server script, with totals and a
 * drill-down into one trader's detail report. onCreate runs doInitial first, because it loads
 * server and user settings from shared preferences, builds the base URL and finds the views;
 * doShowData, the listeners and the printer lookup all depend on that state. The report's start
 * and end dates are kept in the fields spfStartDate and spfEndDate and in the FoodCourtPosReport
 * preferences. Search, a row click and back each write those preferences, so a return from the
 * detail screen shows the same range while going back resets it. RowAdapter formats each row from
 * the same list that the click listener reads.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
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
 * The fields below are filled by doInitial and then shared by the network calls, the listeners and
 * the row adapter.
 */
public class PosReport extends AppCompatActivity {
    private EditText edtStartDate;
    private EditText edtEndDate;
    private ImageButton ibtSearch;
    private ImageButton ibtRevert;
    private TextView txtTitle;

    private String strCurrentDate;
    /**
     * The date range sent to the server; it starts from the saved preferences or today's date and
     * is replaced with the edit text on search or row click.
     */
    private String spfStartDate;
    private String spfEndDate;

    /**
     * For example, 1234567.5 formats as "1,234,567.50" with the first pattern, and 1234 formats as
     * "1,234" with the second, which has no decimals.
     */
    DecimalFormat df_9_999_999 = new DecimalFormat( "#,###,##0.00" );
    DecimalFormat df_9_999 = new DecimalFormat( "#,##0" );

    private ListView lstView;
    /**
     * Each row map holds mTraderID, mTraderName, mSale, mGP, mCountItem and mGP_Amount as strings;
     * the list is replaced on every doShowData call.
     */
    private ArrayList<HashMap<String, String>> MyArrList;

    public String DefaultServerName;
    public String DefaultDatabaseName;
    public String DefaultGroupName;
    public String DefaultImageBuffering;

    private String[] mCashID;
    private String[] mExpireDate;
    private String[] mBalance;

    private ArrayList<HashMap<String, String>> arrCardList;
    private String[] mRefundable;

    private SharedPreferences spfServerInfo;
    private SharedPreferences spfPosReport;

    private ImageButton ibtAdd;
    private ImageButton ibtPrint;

    private GridView grid;

    private String DefaultAppRoot;
    private String DefaultBaseVer;
    private String DefaultBaseUrl;

    private String DefaultCache;
    private String DefaultServerType;

    private String DefaultUserLevel;
    private String DefaultUserType;
    private String DefaultUserGroup;
    private String DefaultUserName;
    private String DefaultDeviceID;

    private String rPrinterID;
    private String strPrinterStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: doShowData and the listener setups use views, URLs and dates that
        // only exist after doInitial.
        super.onCreate(savedInstanceState);
        setContentView( R.layout.pos_report );

        doInitial();
        doShowData();
        onSearch();
        onClickItem();
        onRevert();
    }

    private void onClickItem() {
        lstView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
            @SuppressWarnings( "unchecked" )
            public void onItemClick ( AdapterView<?> parent, View v, int position, long id ) {
                // The position indexes the current MyArrList, which is the same list the adapter
                // was given, so the row tapped and the data read match.
                String strTraderID = MyArrList.get( position ).get( "mTraderID" );
                String strTraderName = MyArrList.get( position ).get( "mTraderName" );

                String strStartDate = edtStartDate.getText().toString();
                String strEndDate = edtEndDate.getText().toString();

                // Saving the range here lets doInitial restore it when this screen is opened again
                // after the detail report.
                spfStartDate = strStartDate;
                spfEndDate = strEndDate;

                SharedPreferences.Editor spfPosReportEditor = spfPosReport.edit();
                spfPosReportEditor.putString( "spfStartDate", spfStartDate );
                spfPosReportEditor.putString( "spfEndDate", spfEndDate );
                spfPosReportEditor.commit();

                // The detail screen receives the trader and the dates as extras rather than
                // reading the preferences.
                Intent newActivity = new Intent( PosReport.this, PosDetailReport.class );
                newActivity.putExtra( "sTraderID", strTraderID );
                newActivity.putExtra( "sTraderName", strTraderName );
                newActivity.putExtra( "sStartDate", strStartDate );
                newActivity.putExtra( "sEndDate", strEndDate );
                startActivity( newActivity );
            }
        } );
    }

    /**
     * Posts the database, date range, user level and group to the report script, turns the JSON
     * array into row maps, sums the totals and binds a new adapter.
     */
    private void doShowData() {
        String newURL = DefaultBaseUrl + "/Scripts/GetPosReport.php";

        double fltSumBalance = 0;
        double fltSumAmount = 0;
        double fltSumGpAmount = 0;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add( new BasicNameValuePair( "sDBF", DefaultDatabaseName ) );
        // These are the field values, not the edit text; onSearch copies the text into the fields
        // before calling this.
        params.add( new BasicNameValuePair( "sStartDate", spfStartDate ) );
        params.add( new BasicNameValuePair( "sEndDate", spfEndDate ) );
        params.add( new BasicNameValuePair( "sUserLevel", DefaultUserLevel ) );
        params.add( new BasicNameValuePair( "sGroupName", DefaultGroupName ) );

        MyArrList = new ArrayList<HashMap<String, String>>();
        try {
            JSONArray data = new JSONArray( Utils.getJSONUrl( newURL, params ) );

            // The response is expected to be a JSON array with one object per trader.
            mRefundable = new String[data.length()];

            for ( int i = 0; i < data.length(); i++ ) {
                JSONObject c = data.getJSONObject( i );
                HashMap<String, String> map = new HashMap<String, String>();

                map.put( "mTraderID", c.getString( "TraderID" ) );
                map.put( "mTraderName", c.getString( "TraderName" ) );
                map.put( "mSale", c.getString( "Sale" ) );
                map.put( "mGP", c.getString( "GP" ) );
                map.put( "mCountItem", c.getString( "CountItem" ) );
                map.put( "mGP_Amount", c.getString( "GP_Amount" ) );

                MyArrList.add( map );

                // Gross is sale minus GP amount; a row with Sale "1500.50" and GP_Amount "300.25"
                // adds 1500.50, 300.25 and 1200.25 to the three sums.
                double fltBalance = Double.valueOf( MyArrList.get( i ).get( "mSale" ) );
                double fltAmount = Double.valueOf( MyArrList.get( i ).get( "mGP_Amount" ) );
                double fltGpAmount = (fltBalance - fltAmount);

                fltSumBalance += fltBalance;
                fltSumAmount += fltAmount;
                fltSumGpAmount += fltGpAmount;
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        // The sale, gross and GP-amount totals are written even when no rows were read, showing
        // "0.00".
        TextView psrTxtTotalSaleAmount = (TextView) findViewById( R.id.psrTxtTotalSaleAmount );
        String strTxtTotalSaleAmount = df_9_999_999.format( fltSumBalance );
        psrTxtTotalSaleAmount.setText( strTxtTotalSaleAmount );

        TextView psrTxtTotalGpAmount = (TextView) findViewById( R.id.psrTxtTotalGpAmount );
        String strpsrTxtTotalGpAmount = df_9_999_999.format( fltSumGpAmount );
        psrTxtTotalGpAmount.setText( strpsrTxtTotalGpAmount );

        TextView psrTxtTotalAmount = (TextView) findViewById( R.id.psrTxtTotalAmount );
        String strTxtTotalAmount = df_9_999_999.format( fltSumAmount );
        psrTxtTotalAmount.setText( strTxtTotalAmount );

        // A fresh adapter is set each time because MyArrList now refers to a new list.
        lstView.setAdapter( new RowAdapter( PosReport.this, MyArrList ) );
    }

    /**
     * Search saves the typed dates to the fields and preferences, hides the keyboard and reloads
     * the report.
     */
    private void onSearch() {
        ibtSearch.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                String strStartDate = edtStartDate.getText().toString();
                String strEndDate = edtEndDate.getText().toString();

                spfStartDate = strStartDate;
                spfEndDate = strEndDate;

                SharedPreferences.Editor spfPosReportEditor = spfPosReport.edit();
                spfPosReportEditor.putString( "spfStartDate", spfStartDate );
                spfPosReportEditor.putString( "spfEndDate", spfEndDate );
                spfPosReportEditor.commit();

                // Both fields belong to the same window, so either token would hide the keyboard;
                // both are passed anyway.
                final InputMethodManager inputManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
                inputManager.hideSoftInputFromWindow( edtStartDate.getWindowToken(), 0 );
                inputManager.hideSoftInputFromWindow( edtEndDate.getWindowToken(), 0 );

                doShowData();
            }
        } );
    }

    /**
     * Only below ECLAIR is back routed here by hand; on later versions the framework calls
     * onBackPressed itself, and the event is still passed on to the superclass.
     */
    public boolean onKeyDown ( int keyCode, KeyEvent event ) {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR ) {
            if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
                onBackPressed();
            }
        }

        return super.onKeyDown( keyCode, event );
    }

    /**
     * The revert button behaves exactly like the back key.
     */
    private void onRevert() {
        ibtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                onBackPressed();
            }
        });
    }

    /**
     * Clearing the saved dates makes the next visit fall back to today's date in doInitial.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences.Editor spfPosReportEditor = spfPosReport.edit();
        spfPosReportEditor.putString( "spfStartDate", "" );
        spfPosReportEditor.putString( "spfEndDate", "" );
        spfPosReportEditor.commit();

        // Opens the main menu with a slide animation and finishes this activity, so back does not
        // return here.
        Intent newActivity = new Intent( PosReport.this, MainMenu.class );
        startActivity( newActivity );
        overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
        finish();
    }

    /**
     * Loads settings, builds the base URL, restores the date range and finds the views; it must
     * run before any other setup.
     */
    private void doInitial() {
        Utils.setStrictMode();

        // Keeps the keyboard hidden when the screen opens, even though the date fields are
        // editable.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ActionBar ab = getSupportActionBar();
        ab.setTitle( getText( R.string.app_name ).toString() );

        ab.setDisplayUseLogoEnabled( true );
        ab.setDisplayShowHomeEnabled( true );
        ab.setDisplayShowHomeEnabled( false );

        ab.setHomeAsUpIndicator( R.mipmap.fc_tt_logo );
        ab.setDisplayHomeAsUpEnabled( true );

        // Missing settings fall back to defaults: server type "C", cache "0", user type "U", user
        // level and group "0", and empty strings for the rest.
        spfServerInfo = getSharedPreferences( "FoodCourtSLCT_Pref", MODE_PRIVATE );
        DefaultServerType = spfServerInfo.getString( "prfServerType", "C" );
        DefaultServerName = spfServerInfo.getString( "prfServerName", "" );
        DefaultDatabaseName = spfServerInfo.getString( "prfDatabaseName", "" );
        DefaultGroupName = spfServerInfo.getString( "prfGroupName", "" );
        DefaultCache = spfServerInfo.getString( "prfCache", "0" );
        DefaultDeviceID = spfServerInfo.getString( "prfDeviceID", "" );

        SharedPreferences spfUserInfo = getSharedPreferences( "FoodCourtUserInfo", MODE_PRIVATE );
        DefaultUserName = spfUserInfo.getString( "prfUserName", "" );
        DefaultUserType = spfUserInfo.getString( "prfUserType", "U" );
        DefaultUserLevel = spfUserInfo.getString( "prfUserLevel", "0" );
        DefaultUserGroup = spfUserInfo.getString( "prfUserGroup", "0" );

        strCurrentDate = Utils.getCurrentDate();
        spfPosReport = getSharedPreferences( "FoodCourtPosReport", MODE_PRIVATE );
        spfStartDate = spfPosReport.getString( "spfStartDate", "" );
        spfEndDate = spfPosReport.getString( "spfEndDate", "" );

        // An empty saved date, as left by onBackPressed or on first use, becomes today's date from
        // Utils.getCurrentDate.
        if(spfStartDate.isEmpty()) spfStartDate = strCurrentDate;
        if(spfEndDate.isEmpty()) spfEndDate = strCurrentDate;

        DefaultAppRoot = getText( R.string.root ).toString();
        DefaultBaseVer = getText( R.string.base_version ).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

        txtTitle = (TextView) findViewById( R.id.psrTxtTitle );
        txtTitle.setText( getText( R.string.pos_report ).toString() );

        ibtSearch = (ImageButton) findViewById( R.id.psrIbtSearch );

        edtStartDate = (EditText) findViewById( R.id.psrEdtStartDate );
        edtEndDate = (EditText) findViewById( R.id.psrEdtEndDate );

        // The edit fields show the same range that doShowData will send.
        edtStartDate.setText( spfStartDate );
        edtEndDate.setText( spfEndDate );

        ibtRevert = (ImageButton) findViewById( R.id.psrIbtRevert);

        lstView = (ListView) findViewById( R.id.psrLstView );

        // The printer lookup needs DefaultBaseUrl and the device ID, so it comes last.
        doGetDefaultPrinter();
    }

    /**
     * Asks the server for this device's report printer and stores its status and ID.
     */
    private void doGetDefaultPrinter() {
        String newURL = DefaultBaseUrl + "/Scripts/GetDefaultPrinter.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add( new BasicNameValuePair( "sDBF", DefaultDatabaseName ) );
        params.add( new BasicNameValuePair( "sGroup", DefaultGroupName ) );
        params.add( new BasicNameValuePair( "sDeviceID", DefaultDeviceID ) );
        params.add( new BasicNameValuePair( "sDocType", "REPORT" ) );

        // Both values are reset first, so a parse failure leaves the ID empty and the branch below
        // runs.
        rPrinterID = "";
        strPrinterStatus = "";

        String resultServer = Utils.getHttpPost( newURL, params );
        try {
            JSONObject c = new JSONObject( resultServer );

            strPrinterStatus = c.getString( "Status" );
            rPrinterID = c.getString( "PrinterID" );

        } catch ( JSONException e ) {
            e.printStackTrace();
        }
        System.out.println( "****** rDevice=" + rPrinterID);

        // No report printer assigned to this device
        if ( rPrinterID.matches("") ) doSetNonePrint();
    }

    /**
     * Posts the database, device ID and document type REPORT to the none-print script and only
     * logs the reply.
     */
    private void doSetNonePrint() {
        String newURL = DefaultBaseUrl + "/Scripts/SetNonePrint.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add( new BasicNameValuePair( "sDBF", DefaultDatabaseName ) );
        params.add( new BasicNameValuePair( "sDeviceID", DefaultDeviceID ) );
        params.add( new BasicNameValuePair( "sDocType", "REPORT" ) );

        String resultServer = Utils.getHttpPost( newURL, params );
        System.out.println( "resultServer=" + resultServer);
    }

    /**
     * Binds each row map to a pos_report_row view and computes the gross column the same way
     * doShowData computes its total.
     */
    public class RowAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<HashMap<String, String>> MyArrList = new ArrayList<HashMap<String, String>>();

        public RowAdapter( Context c, ArrayList<HashMap<String, String>> aList ) {
            context = c;
            MyArrList = aList;
        }

        public int getCount() {
            return MyArrList.size();
        }

        /**
         * The position itself is returned instead of the row map; callers read MyArrList directly.
         */
        public Object getItem( int position ) {
            return position;
        }

        public long getItemId( int position ) {
            return position;
        }

        /**
         * A recycled convertView is reused and inflated only when null, so every field is set
         * again on each call.
         */
        public View getView( final int position, View convertView, ViewGroup parent ) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            if ( convertView == null ) {
                convertView = inflater.inflate( R.layout.pos_report_row, null );
            }

            // The shown item number is one-based, so position 0 displays "1" and position 1233
            // displays "1,234".
            int intItem = position + 1;
            String strItem = df_9_999.format( intItem );
            TextView txtItem = (TextView) convertView.findViewById( R.id.psrrTxtItem );
            txtItem.setText( strItem );

            TextView txtTraderID = (TextView) convertView.findViewById( R.id.psrrTxtTraderID );
            txtTraderID.setText( MyArrList.get( position ).get( "mTraderID" ) );

            TextView psrrTxtTraderName = (TextView) convertView.findViewById( R.id.psrrTxtTraderName );
            psrrTxtTraderName.setText( MyArrList.get( position ).get( "mTraderName" ) );

            double fltBalance = Double.valueOf( MyArrList.get( position ).get( "mSale" ) );
            String strBalance = df_9_999_999.format( fltBalance );
            TextView psrrTxtSale = (TextView) convertView.findViewById( R.id.psrrTxtSale );
            psrrTxtSale.setText( strBalance );

            TextView psrrTxtGP = (TextView) convertView.findViewById( R.id.psrrTxtGP );
            // The GP value is shown as the server sent it, without formatting.
            psrrTxtGP.setText( MyArrList.get( position ).get( "mGP" ) );

            double fltAmount = Double.valueOf( MyArrList.get( position ).get( "mGP_Amount" ) );
            String strAmount = df_9_999_999.format( fltAmount );
            TextView psrrTxtAmount = (TextView) convertView.findViewById( R.id.psrrTxtAmount );
            psrrTxtAmount.setText( strAmount );

            // For example, a sale of 1500.50 and a GP amount of 300.25 show a gross of "1,200.25".
            double fltGpAmount = (fltBalance - fltAmount);
            String strGpAmount = df_9_999_999.format( fltGpAmount );
            TextView psrrTxtGpAmount = (TextView) convertView.findViewById( R.id.psrrTxtGpAmount );
            psrrTxtGpAmount.setText( strGpAmount );

            return convertView;
        }
    }
}
