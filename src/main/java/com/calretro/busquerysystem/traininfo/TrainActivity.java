/*
 * Runs a railway timetable screen that answers three kinds of query: trains between two stations,
 * every train at one station, and the stop list of one train number. Stations come from a grouped
 * picker dialog, a map picker, saved favorites, intent extras or speech parsed by IntentionParser.
 * These paths end in performQuery, changeStation or processTwoStationTrainInfo, which start
 * AsyncTasks that call GetTRAInfo off the UI thread and fill lvDetailInfo through adapters.
 * Activity fields such as selectedDate, mTrailType, mCurrentStation, dialog, adapter and reEntry
 * carry state between handlers and tasks. ProcessSearchTask, started from onCreate, must finish
 * loading station data before the nearest-station search, favorite restore and specified-route
 * startup run in its onPostExecute.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.time.TimeNormalizer;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.IntentionParser;
import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquery.train.TrainInfo;
import com.calretro.busquery.train.TrainStationInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.BasicMapDemoActivity;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.ShowEventAndMotcSourceType;
import com.calretro.busquerysystem.ShowOneStopActivity;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.image.IconGenerator;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystem.nearby.NearbyTypes;
import com.calretro.busquerysystem.recentinfo.FavoriteTrain;
import com.calretro.busquerysystem.traininfo.AdaptorAlertDialogTrainnoSchedule.TrainnoStation;
import com.calretro.busquerysystem.traininfo.AdaptorTrainFavorite.FavoriteTrainInfo;
import com.calretro.busquerysystemtrain.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that clickTrainStop can request the station-menu map with
 * getMapAsync(this) and receive it in onMapReady.
 */
public class TrainActivity extends FragmentActivity implements OnMapReadyCallback {
	
	/**
	 * Request codes for startActivityForResult, and onActivityResult branches on them.
	 * RESULT_SPEECH is for the recognizer started by speechRecognition, and RESULT_STATION is for
	 * the map picker opened by clickShowNetwork.
	 */
	static final int RESULT_SPEECH = 1;
	static final int RESULT_STATION = 2;

	/**
	 * Read once when the activity is constructed, so getToday and the 'now' strings used for
	 * scrolling give that moment, not the time of a later query.
	 */
	final Calendar calendar = Calendar.getInstance();
	/**
	 * Query date as yyyy-MM-dd with zero-padded month and day. It starts as today and can be
	 * replaced by the DedicateDate extra, the date picker or a spoken date. Every download task
	 * receives it.
	 */
	public String selectedDate;
	public DatePickerDialog dPicker;
    /**
     * Turns the picked date into selectedDate, updates the action-bar title and reruns the
     * two-station query when both station buttons already hold text.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener
            = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			// Month starts from 0 to 11:
			selectedDate = new StringBuilder()
					.append(selectedYear).append("-").append(String.format("%02d",selectedMonth+1)).append("-")
					.append(String.format("%02d",selectedDay)).toString();
			
			ActionBar bar = getActionBar();
			bar.setTitle(selectedDate + " " + translation(TrainSchedule));

			String trainStationStart = edTrainStart.getText().toString();
			String trainStationEnd = edTrainEnd.getText().toString();
			// Nothing is queried while either station is empty, so picking a date first only
			// changes the title, and performQuery(true) never reaches its missing-station toast
			// from here.
			if(trainStationStart!=null && !trainStationStart.isEmpty() &&
					trainStationEnd!=null && !trainStationEnd.isEmpty()) {
				performQuery(true);
			}
		}
	};

	public LinearLayout layoutTrainStationMsg;
	public TextView tvTrainStationMsg;
	public TextView tvTrainUp;
	public TextView tvTrainDown;
	/**
	 * Adapter of the current two-station result, which DownloadAvailableSeat and DownloadPriceInfo
	 * update when they finish. ProcessTwoStationTask clears it before each rebuild, and it stays
	 * null when that query returns no data.
	 */
	AdaptorTrainStation adapter;
	public ListView lvDetailInfo;

	/**
	 * The station inputs are Buttons, not text fields. A tap opens the picker dialog, and their
	 * text is set by the picker, favorites, speech, extras or the exchange button.
	 */
	Button edTrainStart;
	Button edTrainEnd;

	public ImageButton imgBtnSearch;
	ListView lvTrainStationSelectionMain;
	ListView lvTrainStationSelectionDetail;

	/**
	 * spTranslation maps Chinese labels to English words for translation(), and spStation holds
	 * the grouped station lists shown in the picker. sp is the synonym set handed to
	 * IntentionParser for speech; it and spStation are static and rebuilt in each onCreate.
	 */
	public SynonymProcess spTranslation;
	public static SynonymProcess spStation;
	public static SynonymProcess sp;
	public Context mContext;
	public Activity mActivity;
	/**
	 * Device position from the lagitude and logitude extras, defaulting to 0.0. It drives the
	 * nearest-station search and becomes the current-location entry on the station map.
	 */
	public double lat;
	public double log;
	/**
	 * Index into GetTRAInfo.getAllTrainStation() of the station nearest lat/log, set by
	 * showNearStationMsg. -1 means none was found, and each reader checks for -1 before indexing.
	 */
	public int nearStationIndex=-1;
	/**
	 * Station whose row the stop-list dialog scrolls to. Each two-station query sets it to the
	 * departure station, and changeStation sets it to the station itself.
	 */
	public String mCurrentStation="";
	public String mFromStation;
	public String mToStation;
	/**
	 * Train number of the last loaded stop list, written by ProcessTrainnoTask in the background
	 * and read for the dialog title, seat checks and ordering.
	 */
	public String mTrainNo;
	public String title;
	/**
	 * Station of the single-station view. showNearStationMsg sets it to the nearest station and
	 * changeStation to the chosen one; the near-station tap and the bus-transfer button act on it.
	 */
	String mMainStation;
	/**
	 * Fare lines rebuilt by getNormalPrice, one 'type<TAB>$price' per line joined by newlines,
	 * which showDetailPrice splits apart again.
	 */
	String mPriceInfo="";
	public String mTrainClassName;
	String mTrainIntroductionHint;
	/**
	 * Says which field a station pick fills: 0 the departure, 1 the destination, 2 a
	 * single-station timetable. showTrainStationSelection sets it; both picker lists and the
	 * map-picker result read it.
	 */
	int mTrainStationType;
	/**
	 * Language code from the Language extra, 'Zh_tw' by default. In 'Zh_tw', texts are shown as
	 * written; other values pass them through translation().
	 */
	String mLanguage="";
	public String mStationTitle;
    LinearLayout llChooseStartEnd,llChooseOtherStation;
	/**
	 * Shared dialog handles. barProgressDialog is replaced by each task's onPreExecute, and dialog
	 * holds whichever list dialog was shown last, so clickBack and station picks dismiss that one.
	 * dialogTrainStop is the station menu.
	 */
	ProgressDialog barProgressDialog;
    Dialog dialog,dialogTrainStop;
    public View dialogView,dialogViewTrainStop;
    Button btnQueryCancel,btnShowTransferRoute;

    /**
     * Set while ProcessTrainnoTask runs, so repeated taps on train rows start only one stop-list
     * download at a time.
     */
    boolean bTrainnoInLoading=false;
	String mTrainSchedule="";
	/**
	 * True from ProcessTwoStationTask.onPreExecute until its onPostExecute. While it is set,
	 * processTwoStationTrainInfo starts nothing, so queries that arrive during a running one are
	 * dropped.
	 */
	public boolean reEntry=false;
	public TrainStation mSelectedTrainStation=null;
	
	/**
	 * Extra keys a caller uses to open this screen on a given route. onCreate reads them, and
	 * startSpecifySchedule applies them once station data has loaded.
	 */
	public static String SPECIFYFROMSTATION="SpecFromStation";
	public static String SPECIFYTOSTATION="SpecToStation";
	public static String SPECIFYTYPE="SpecType";

	public String mSpecifyFromStation;
	public String mSpecifyToStation;
	public String mSpecifyType;
	public TrainStationInfo mClickedStopInfo=null;
	
	/**
	 * Extra keys for TrainMapActivity, which receives stations, train number, date, railway type
	 * and the order, seat-check or cancel address.
	 */
	static final String PERSONALID="PERSONALID";
	static final String ORDERURL="orderticket";
	static final String CANCELORDERURL="cancelorderticket";
	static final String CHECKSEATURL="checkseat";
	static final String FROMSTATION="fromstation";
	static final String TOSTATION="tostation";
	static final String TRAINNO="trainno";
	static final String SCHEDULEDATE="scheduledate";
	static final String TRAILTYPE="TRAILtype";
	static final String URLTYPE="URLTYPE";

	/**
	 * Paths under Config.rootPath that are passed to every GetTRAInfo download call together with
	 * a station id or train number and a date.
	 */
	public static String zipFile=Config.rootPath+"/station.zip";
	public static String zipFolder=Config.rootPath+"/station";
	public static String dbFile=Config.rootPath+"/train.db";
	public static String TrainSchedule="火車時刻表";
	public static String SpeechRecognition="語音辨識";
	/**
	 * Railway type from the TRAILTYPE extra. 'TRA' loads one synonym set and keeps the class
	 * filter; other values load the other set and hide the filter. 'IND' builds the picker from an
	 * alphabetical map. It is static and copied into GetTRAInfo.TrailType.
	 */
	public static String mTrailType="TRA";
	/**
	 * Reset in onCreate so that showADS loads the banner ad at most once after each creation.
	 */
	public static boolean adsShowed=false;
	GoogleMap mMap=null;
	boolean bMapInitialized=false;
	/**
	 * Station from the DedicateStation extra. When it is set, the screen opens straight on that
	 * station's timetable, skips the schedule load and lets the Back button finish the activity.
	 */
	public String mDedicateStation=null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are read first because mTrailType and mLanguage decide which synonym files
		// load, which hint text is used and how every later label is translated.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train);
 
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(new ColorDrawable(getResources().
                getColor(android.R.color.transparent)));
 
        getActionBar().setDisplayHomeAsUpEnabled(true);

		adsShowed=false;
		Intent intent = getIntent();
		mLanguage=intent.getStringExtra("Language");
		if(mLanguage==null) {
			mLanguage="Zh_tw";
		}
		// Must be set before the synonym loading below, which branches on it. GetTRAInfo reads the
		// same value through its static TrailType.
		mTrailType=intent.getStringExtra("TRAILTYPE");

		lat = intent.getDoubleExtra("lagitude",0.0d);
		log = intent.getDoubleExtra("logitude",0.0d);
		mSpecifyFromStation=intent.getStringExtra(SPECIFYFROMSTATION);
		mSpecifyToStation=intent.getStringExtra(SPECIFYTOSTATION);
		mSpecifyType=intent.getStringExtra(SPECIFYTYPE);
		
		GetTRAInfo.TrailType=mTrailType;
		sp = new SynonymProcess();
		spStation = new SynonymProcess();
		rg=(RadioGroup)findViewById(R.id.rgTrainType);
		
		spTranslation = new SynonymProcess();
		// Loaded before any translation() call, because translation() looks up this set for every
		// non-Chinese label set later in this method.
		spTranslation.readSynonym(getResources().openRawResource(
                getResources().getIdentifier("translationtrain",
                "raw", getPackageName())));
		// Each railway type loads its own speech synonyms into sp and its own station groups into
		// spStation. Only the non-TRA branch hides the train-class radio group.
		if(mTrailType.equals("TRA")) {
			TrainSchedule="火車時刻表";
			if(mLanguage.equals("En")) {
				mTrainIntroductionHint="Taiwan Railway Time Table"+"\n\n"+
			"Select departure and destination station";
			} else {
				mTrainIntroductionHint="火車時刻表查詢方法"+"\n\n"+"輸入起程和到達站名後再按搜尋按鈕"+"\n\n"+
						"也可按麥克風按鈕直接說"+"\n"+
						"'站名'或 '到什麼站'或'起始站名到終點站名'"+"\n"+
						"例如:"+"\n\n"+"台北"+"\n"+"到瑞芳"+"\n"+"台北到台南"+"\n\n"+
						"進階說法可指定查詢日期時間和車種, 例如:"+"\n\n"+
						"後天下午兩點從台北到台中"+"\n2月10號從台北到台南的自強號";
			}
			sp.readSynonym(getResources().openRawResource(
	                getResources().getIdentifier("synonymtra",
	                "raw", getPackageName())));
			spStation.readSynonym(getResources().openRawResource(
		                getResources().getIdentifier("traintrastation",
		                "raw", getPackageName())));
		} else {
			TrainSchedule="高鐵時刻表";
			if(mLanguage.equals("En")) {
				mTrainIntroductionHint="Taiwan High Speed Railway Time Table"+"\n\n"+
			"Select departure and destination station";
			} else {
				mTrainIntroductionHint="高鐵時刻表查詢方法"+"\n\n"+"輸入起程和到達站名後再按搜尋按鈕"+"\n\n"+
						"也可按麥克風按鈕直接說"+"\n"+
						"'站名'或 '到什麼站'或'起始站名到終點站名'"+"\n"+
						"例如:"+"\n\n"+"台北"+"\n"+"到台中"+"\n"+"台北到台南"+"\n\n"+
						"進階說法可指定查詢日期時間, 例如:"+"\n\n"+
						"後天下午兩點從台北到台中";
			}
			sp.readSynonym(getResources().openRawResource(
	                getResources().getIdentifier("synonymhsr",
	                "raw", getPackageName())));
			spStation.readSynonym(getResources().openRawResource(
		                getResources().getIdentifier("trainhsrstation",
		                "raw", getPackageName())));
			rg.setVisibility(View.GONE);
		}
		
		// Each change of the class filter reruns the current two-station query through
		// performQuery(false), which stays silent when a station is missing.
		rg.setOnCheckedChangeListener(clickChangeTrainType);
		mContext=this;
		mActivity=this;
        // Time normalizer
        TimeNormalizer.loadModel();
		
		ImageButton imgBtnSearch = (ImageButton)findViewById(R.id.imgTrainSearch);
		imgBtnSearch.setOnClickListener(clickSearch);
 
		ImageButton imgBtnExchange = (ImageButton)findViewById(R.id.imgTrainExchange);
		imgBtnExchange.setOnClickListener(clickExchange);
		
		if(mLanguage.toLowerCase().equals("en")) {
			imgBtnExchange.setImageResource(R.drawable.exchange48e);
		}

		// The picker opens on today's date from calendar. Its listener writes selectedDate and may
		// run a query.
		dPicker = new DatePickerDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK,
				datePickerListener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		lvDetailInfo=(ListView)findViewById(R.id.lvTrainTab);
		tvTrainStationMsg=(TextView)findViewById(R.id.tvTrainStationMsg);
		tvTrainStationMsg.setText("");
		
		tvTrainUp=(TextView)findViewById(R.id.tvTrainStationUp);
		tvTrainDown=(TextView)findViewById(R.id.tvTrainStationDown);
		tvTrainUp.setText("");
		tvTrainDown.setText("");
		
		layoutTrainStationMsg=(LinearLayout)findViewById(R.id.layoutTrainStationMsg);
		layoutTrainStationMsg.setOnClickListener(clickNearStation);
		
		edTrainStart=(Button)findViewById(R.id.edTrainStart);
		edTrainStart.setHint(translation("輸入起始站名"));
		edTrainStart.setOnClickListener(clickTrainStart);

        edTrainEnd=(Button)findViewById(R.id.edTrainEnd);
		edTrainEnd.setOnClickListener(clickTrainEnd);
		edTrainEnd.setHint(translation("輸入到達站名"));
 
        llChooseStartEnd = (LinearLayout)findViewById(R.id.llTrainChooseStartEnd);
        llChooseOtherStation = (LinearLayout)findViewById(R.id.llTrainChooseStation);
        llChooseStartEnd.setVisibility(View.VISIBLE);
        llChooseOtherStation.setVisibility(View.GONE);

        Button btn = (Button)findViewById(R.id.btnTrainChooseOtherStation);
        btn.setOnClickListener(clickChooseOtherStation);
        btn.setText(Translation.translation(mLanguage,"選擇其它車站","Other Station"));
 
        btn = (Button)findViewById(R.id.btnTrainChooseStartEnd);
        btn.setOnClickListener(clickChooseStartEndStation);
        btn.setText(Translation.translation(mLanguage,"返回","Back"));
      
        RadioButton rd = (RadioButton)findViewById(R.id.rdTrainTypeAll);
        rd.setText(translation("所有車種"));
        rd = (RadioButton)findViewById(R.id.rdTrainTypeSeat);
        rd.setText(translation("對號列車"));
        rd = (RadioButton)findViewById(R.id.rdTrainTypeNonSeat);
        rd.setText(translation("非對號列車"));
        
        ImageButton imgBtn =(ImageButton)findViewById(R.id.imgTrainFavorite);
		imgBtn.setOnClickListener(clickFavorite);

        btnQueryCancel=(Button)findViewById(R.id.btnQueryCancel);
        btnQueryCancel.setText(translation("查詢與取消訂票"));
        btnQueryCancel.setOnClickListener(clickQueryCancel);

		btnShowTransferRoute=(Button)findViewById(R.id.btnShowTransferRoute);
		btnShowTransferRoute.setText(Translation.translation(mLanguage,"本站公車轉乘資訊","Bus Transfer information"));
	    btnShowTransferRoute.setOnClickListener(clickBusTransferRoute);
		btnShowTransferRoute.setVisibility(View.GONE);

		// Default date. The DedicateDate extra below overrides it, and the title is set only after
		// that override.
		selectedDate=getToday();
		
		// Dedicated-station mode hides the class filter because that view lists every train at one
		// station.
		mDedicateStation=intent.getStringExtra("DedicateStation");
		if(mDedicateStation!=null) {
			rg.setVisibility(View.GONE);
		}
		String dedicateDate=intent.getStringExtra("DedicateDate");
		if(dedicateDate!=null) {
			selectedDate=dedicateDate;
		}
		ActionBar bar = getActionBar();
		bar.setTitle(selectedDate + " " + translation(TrainSchedule));
		
		// Starts the background load of station data. Everything that needs station names or
		// coordinates runs from that task's onPostExecute.
		loadingScheduleTask();
		writeRouteLog(mTrailType);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.train, menu);
		// The speech item is hidden in English because speechRecognition asks for zh-tw and its
		// prompts are Chinese.
		if(mLanguage.equals("En")) {
			MenuItem item = menu.findItem(R.id.trainmenu_speechrecognition);
			if(item!=null) {
				item.setVisible(false);
			}
		}
		return true;
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    	// Home closes the screen, the date item opens dPicker and the speech item starts
	    	// recognition. Any other item goes to the superclass, whose result is returned.
	    	case android.R.id.home: {
	    		finish();
	    		break;
	    	}
	        case R.id.trainmenu_datepicker:
	            dPicker.show();
	            break;
	        case R.id.trainmenu_speechrecognition: {
	            speechRecognition();
	        	break;
	        }
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    return true;
	} 
	
	/**
	 * Formats calendar as yyyy-MM-dd, so month index 0 becomes '01' and day 7 becomes '07'. The
	 * value is fixed at construction, so it does not move on while the activity stays open.
	 */
	public String getToday() {
		return calendar.get(Calendar.YEAR) + "-" +
				String.format("%02d",calendar.get(Calendar.MONTH) + 1) + "-" +
				String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Switches to the single-station view. It saves the station as a favorite whose start and end
	 * are both the station, swaps the start/end panel for the other-station panel, then loads the
	 * timetable asynchronously for selectedDate.
	 */
	public void changeStation(String station) {					
		showADS();	
		mMainStation=station;
		addFavoriteTrain(station);

		if(mDedicateStation!=null) {
			tvTrainStationMsg.setText(station + " " + translation("站時刻表"));
		} else {
			tvTrainStationMsg.setText(translation("顯示") + " " + station + 
				" " + translation("站時刻表"));
		}

        llChooseStartEnd.setVisibility(View.GONE);
        llChooseOtherStation.setVisibility(View.VISIBLE);

        // For city id 'any' or 'twn', the single-station view shows bus transfers instead of
        // booking; clickChooseStartEndStation swaps them back.
        if(Config.cityId!=null && Config.cityId.size()>0 && (Config.cityId.get(0).equals("any") || Config.cityId.get(0).equals("twn"))) {
            btnQueryCancel.setVisibility(View.GONE); 
			btnShowTransferRoute.setVisibility(View.VISIBLE); 
        }
 
		// Set before loading so that a train opened from this list scrolls its stop dialog to this
		// station.
		mCurrentStation=station;
		showStationTrainInfo(station,selectedDate);
	}
	
	/**
	 * Reads both station buttons and, only when both are set, builds the four-element list that
	 * ProcessTwoStationTask reads: start, end, date and class filter. bCheckStation decides
	 * whether a missing station is reported by toast; listener-driven calls pass false to stay
	 * silent.
	 */
	public void performQuery(boolean bCheckStation) {
        String trainStationStart = edTrainStart.getText().toString();
        String trainStationEnd = edTrainEnd.getText().toString();
		if(trainStationStart.isEmpty()) {
			if(bCheckStation) {
				 ToastCompat.makeText(mContext, "請設定出發站",Toast.LENGTH_SHORT).show();
			}
		} else if(trainStationEnd.isEmpty()) {
			if(bCheckStation) {
				 ToastCompat.makeText(mContext, "請設定到達站",Toast.LENGTH_SHORT).show();
			}
		} else {			
			ArrayList<String> candidate = new ArrayList<String>();
	        candidate.add(trainStationStart);
	        candidate.add(trainStationEnd);
	        candidate.add(selectedDate);
	        // The filter is a '|'-separated list of class names, or empty for all classes. It ends
	        // up at index 3 and reaches AdaptorTrainStation as trainClass.
	        int id = rg.getCheckedRadioButtonId();
	        String clazz="";
	        if(id==R.id.rdTrainTypeSeat) {
	        	clazz="自強|莒光|復興|普悠瑪|太魯閣";
	        } else if(id==R.id.rdTrainTypeNonSeat) {
	        	clazz="區間|電車|普通|電聯車|柴聯";
	        }
	        candidate.add(clazz);    
	        
	        showADS();
	        mCurrentStation=trainStationStart;
	        // Passing null records the start/end route with its class filter; addFavoriteTrain
	        // returns early if either station is empty.
	        addFavoriteTrain(null);
	        
	        processTwoStationTrainInfo(candidate,"");		
		}		
	}
	
	RadioGroup rg;
	RadioGroup.OnCheckedChangeListener clickChangeTrainType = new RadioGroup.OnCheckedChangeListener() {
		 
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {  
			performQuery(false);
       }
	};

	/**
	 * Builds the two-level picker: the left list shows the group keys of stationMap, the right
	 * list the stations of one group. Both adapters take the same map. The detail adapter is
	 * created with 'xxx' as its third argument until a left-list tap calls setData.
	 */
	public void showTrainStationSelection(int stationType) {
		builderSingle = new AlertDialog.Builder(this); 
		mTrainStationType=stationType;
		HashMap<String, ArrayList<String>> stationMap=spStation.getSynonymSet();
		// For 'IND' the map is rebuilt by first letter instead of taken from the station synonym
		// file.
		if(mTrailType.equals("IND")) {
			stationMap=getIndiaStationMap();
		}
		adaptorMainStation = new AdaptorAlertDialogTrainStationSelection(mActivity,stationMap,null,mTrailType);
		adaptorDetailStation = new AdaptorAlertDialogTrainStationSelection(mActivity,stationMap,"xxx",mTrailType);

        dialogView = mActivity.getLayoutInflater().inflate(R.layout.adaptor_trainstationselection, null);
        builderSingle.setView(dialogView);
        builderSingle.setPositiveButton(translation("返回"), new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
             }
        });
 
		View customTitle = getLayoutInflater().inflate(R.layout.custom_dialog_title_trainstation, null);
		
		TextView title = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleNetworkTitle);
		// stationType chooses the dialog title and is kept in mTrainStationType for the list
		// handlers and the map handler.
		if(stationType==2) {
			title.setText(Translation.translation(mLanguage,"請選擇車站","Choose Station"));
		} else if(stationType==0) {
			title.setText(translation("請選擇出發站名"));
		} else {
			title.setText(translation("請選擇到達站名"));
		}
		
		builderSingle.setCustomTitle(customTitle);
		
		Button btnShowNetwork = (Button)customTitle.findViewById(R.id.btnCustomDialogTitleNetworkMap);
		btnShowNetwork.setText(Translation.translation(mLanguage,"在地圖上找車站","Station Map"));
		btnShowNetwork.setOnClickListener(clickShowNetwork);
		
		lvTrainStationSelectionMain = (ListView)dialogView.findViewById(R.id.lvAdaptorTrainStationSelectionMain);
		lvTrainStationSelectionMain.setAdapter(adaptorMainStation);
		lvTrainStationSelectionMain.setOnItemClickListener(lvClickTrainStationSelectionMain);
		
		lvTrainStationSelectionDetail = (ListView)dialogView.findViewById(R.id.lvAdaptorTrainStationSelectionDetail);
		
		lvTrainStationSelectionDetail.setAdapter(adaptorDetailStation);
		lvTrainStationSelectionDetail.setOnItemClickListener(lvClickTrainStationSelectionDetail);
		
        // Stored in the shared dialog field so the list handlers and the map-picker result can
        // dismiss it. The window is then sized to 95% of screen width and 70% of height.
        dialog=builderSingle.show();
		int width = (int)(getResources().getDisplayMetrics().widthPixels*0.95);
		int height = (int)(getResources().getDisplayMetrics().heightPixels*0.7);
		dialog.getWindow().setLayout(width, height);		
	}
	
	/**
	 * Opens the station map with every station plus the current position at index 0, so each array
	 * is one longer than the station list. The chosen StopName comes back to onActivityResult
	 * under RESULT_STATION. Any exception quietly cancels opening the map.
	 */
	View.OnClickListener clickShowNetwork = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				ArrayList<String> allStation = GetTRAInfo.getAllTrainStation();
				String[] nameList = new String[allStation.size()+1];
				double[] lagList = new double[allStation.size()+1];
				double[] logList = new double[allStation.size()+1];
				nameList[0] = Translation.translation("目前位置");
				lagList[0]=lat;
				logList[0]=log;
				
				for(int i = 0;i<allStation.size();i++) {
					TrainStationInfo ti = GetTRAInfo.getTrainStationInfo(allStation.get(i));	
					nameList[i+1] = allStation.get(i);
					lagList[i+1] = ti.lat;
					logList[i+1] = ti.log;
				}
				
				Intent intent = new Intent(mContext,BasicMapDemoActivity.class);
				intent.putExtra("Title",Translation.translation(mLanguage,"車站位置","Station location"));
				intent.putExtra("StopName", nameList);
				intent.putExtra("Lagitude", lagList);
				intent.putExtra("Logitude", logList);
				intent.putExtra("DetailMarker", true);
				intent.putExtra("AutoZoom", true);
				intent.putExtra("RequestSelectedMarker", true);
	        	// The instruction text follows mTrainStationType: 2 for a single station, 0 for
	        	// departure, anything else for destination.
	        	if(mTrainStationType==2) {
	        		intent.putExtra("ShowInstruction",Translation.translation(mLanguage,"請選擇車站","Select Station"));
	        	} else if(mTrainStationType==0) {
	        		intent.putExtra("ShowInstruction",Translation.translation(mLanguage,"請選擇出發車站","Select Departure station"));
	        	} else {
	        		intent.putExtra("ShowInstruction",Translation.translation(mLanguage,"請選擇目的地車站","Select destination station"));
	        	}
				mActivity.startActivityForResult(intent,RESULT_STATION);				
			} catch(Exception ex) {
			}
		}
	};
	
	AlertDialog.Builder builderSingle;
	
	/**
	 * Groups all stations into 26 buckets keyed 'A' to 'Z' by case-insensitive first letter, so
	 * 'agra' lands under 'A'. Every letter gets a key even when its list is empty, and a name
	 * starting with any other character appears in no bucket.
	 */
	public HashMap<String, ArrayList<String>> getIndiaStationMap() {
		HashMap<String, ArrayList<String>> stationMap = new HashMap<String, ArrayList<String>>();
		ArrayList<String> allStation = GetTRAInfo.getAllTrainStation();
		String head = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		for(int i=0;i<head.length();i++) {
			String hc = "" + head.charAt(i);
			String hcl = hc.toLowerCase();
			ArrayList<String> subStationList = new ArrayList<String>();
			for(String station:allStation) {
                if(station.toLowerCase().startsWith((hcl))) {
                	subStationList.add(station);
                }
			}
			stationMap.put(hc, subStationList);
		}		
		return stationMap;
	}
	
	AdaptorAlertDialogTrainStationSelection adaptorMainStation,adaptorDetailStation;
	
	AdapterView.OnItemClickListener lvClickTrainStationSelectionMain = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
                                int pos, long id) {			
			final String mainStation = (String)parent.getItemAtPosition(pos);
			// For THSR the left list already holds stations, so one tap completes the pick. The
			// two-character prefix of the key is stripped with substring(2), the same prefix that
			// translateStation keeps. Other types only highlight the group and refill the right
			// list.
			if(mTrailType.equals("THSR")) {
				dialog.dismiss();
				String station = mainStation.substring(2);
	        	if(mTrainStationType==2) {
	        		changeStation(station);	        		
	        	} else {
		        	if(mTrainStationType==0) {
		        		edTrainStart.setText(station);
		        	} else {
		        		edTrainEnd.setText(station);
		        	}		        	
		        	performQuery(false);
	        	}
			} else {
				adaptorMainStation.setSelectedIndex(pos);
				adaptorMainStation.notifyDataSetChanged();
				
				// The map is fetched again, or rebuilt for 'IND', before the detail adapter is
				// pointed at the chosen group.
				HashMap<String, ArrayList<String>> stationMap=spStation.getSynonymSet();
				if(mTrailType.equals("IND")) {
					stationMap=getIndiaStationMap();
				}
				adaptorDetailStation.setData(stationMap,mainStation,mTrailType);
				adaptorDetailStation.notifyDataSetChanged();
			}
		}
	};
	
	AdapterView.OnItemClickListener lvClickTrainStationSelectionDetail = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
                                int pos, long id) {			
			// A pick from the right list closes the picker. Type 2 opens that station's timetable;
			// types 0 and 1 fill a station button and run a silent query, which does nothing until
			// both stations are set.
			final String station = (String)parent.getItemAtPosition(pos);
			dialog.dismiss();

        	if(mTrainStationType==2) {
        		changeStation(station);	        		
        	} else {
	        	if(mTrainStationType==0) {
	        		edTrainStart.setText(station);
	        	} else {
	        		edTrainEnd.setText(station);
	        	}		        	
	        	performQuery(false);
        	}
		}
	};

	/**
	 * Shows one station's trains under up and down headings and scrolls to the train nearest
	 * 'now'. The adapter here is local, so the adapter field used by the seat and fare tasks is
	 * left unchanged.
	 */
	public void showStationTrainInfoListView(JSONArray jArr) {
		tvTrainUp.setText(translation("上行"));
		tvTrainDown.setText(translation("下行"));
		AdaptorTrainStation adapter = new AdaptorTrainStation(mActivity,selectedDate,
				jArr,mTrailType,mLanguage);	
		lvDetailInfo.setAdapter(adapter);
		lvDetailInfo.setOnItemClickListener(lvClickTrainno);
		lvDetailInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvDetailInfo.setItemsCanFocus(true);
		
		// 'now' is built as 'yyyy-MM-dd HH:mm' from calendar as read at construction; hour 9 and
		// minute 5 give '09:05'.
		String now = calendar.get(Calendar.YEAR) + "-" +
				String.format("%02d",calendar.get(Calendar.MONTH) + 1) + "-" +
				String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH)) + " " +
				String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
				String.format("%02d",calendar.get(Calendar.MINUTE)); 

		int newIndex = adapter.getNearNowTrainIndex(now);
		lvDetailInfo.setSelection(newIndex);
	}
	
	/**
	 * Replaces the list with the usage hint plus two message lines. Tapping any row starts speech
	 * recognition through lvClickMic.
	 */
	public void showTrainIntroduction(String msg,String msg2) {
		AdaptorTrainInstruction adapter = new AdaptorTrainInstruction(mActivity,msg,msg2,mTrainIntroductionHint);

		lvDetailInfo.setAdapter(adapter);
		lvDetailInfo.setOnItemClickListener(lvClickMic);
	}
	
	AdapterView.OnItemClickListener lvClickMic = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
                                int pos, long id) {			
			speechRecognition();
		}
	};
	
	/**
	 * Station and date are wrapped in a list because ProcessStationTrainInfoTask takes an
	 * ArrayList, reading index 0 as the station name and index 1 as the date.
	 */
	public void showStationTrainInfo(String stationText,String selectedDate) {
		 ProcessStationTrainInfoTask psTask=new ProcessStationTrainInfoTask(selectedDate);
	     ArrayList<String> param = new  ArrayList<String>();
	     param.add(stationText);
	     param.add(selectedDate);

	     psTask.execute(param);
	}

	public void loadingScheduleTask() {
		ProcessSearchTask psTask=new ProcessSearchTask();
		psTask.execute();
	}
	
	public void loadingTrainnoScheduleTask(String trainno,String fromStation,String toStation) {
		// Ignores the call while a stop-list download is running. ProcessTrainnoTask clears the
		// flag at the end of its onPostExecute.
		if(bTrainnoInLoading==false) {
			bTrainnoInLoading=true;
			ProcessTrainnoTask psTask=new ProcessTrainnoTask(fromStation,toStation);
		     psTask.execute(new String[] {trainno});
		}
	     
	}

    /**
     * Fetches seat availability between two station ids and merges it into the current two-station
     * adapter. The 'tra' branch uses selectedDate and shows a long-download dialog; other types
     * call getSeatStatus without a date. Nothing is fetched when either id is null.
     */
    private class DownloadAvailableSeat extends AsyncTask<String, Void, HashMap<String, String>> {
        public String startStationId;
		public String endStationId;

        public DownloadAvailableSeat(String startStationId, String endStationId) {
        	this.startStationId = startStationId;
        	this.endStationId = endStationId;
        }

        @Override
        protected void onPreExecute() {
        	if(mTrailType.toLowerCase().equals("tra")) {
				barProgressDialog = ProgressDialog.show(TrainActivity.this, null, null,true);
				barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				if(mLanguage.equals("En")) {
					barProgressDialog.setContentView(R.layout.progress_bar_downloadlongen);
				} else {
					barProgressDialog.setContentView(R.layout.progress_bar_downloadlong);
				}
        	}
        }

        // Do the long-running work in here
        protected HashMap<String, String> doInBackground(String... param) {
            HashMap<String, String> seatStatus=null;
        	if(startStationId!=null && endStationId!=null) {        		
            	if(mTrailType.toLowerCase().equals("tra")) {
					seatStatus=GetTRAInfo.getAvailableTRASeat(selectedDate,startStationId,endStationId);   		
            	} else {
            		seatStatus=GetTRAInfo.getSeatStatus(startStationId, endStationId);
            	}
        	}
            return seatStatus;
        }
 
        // This is called when doInBackground() is finished
        protected void onPostExecute(HashMap<String, String> seatStatus) {

        	if(mTrailType.toLowerCase().equals("tra") && barProgressDialog != null && barProgressDialog.isShowing()) {
        		barProgressDialog.dismiss();
        	}
        	// Skipped when no two-station list exists or the result is null or empty, so the list
        	// is redrawn only after a real update.
        	if(adapter!=null && seatStatus!=null && seatStatus.size()>0) {
	        	adapter.updateSeatStatus(mTrailType,seatStatus);
	        	adapter.notifyDataSetChanged();         		
        	}
        }
    }

    /**
     * Fetches the fare table for the two station ids in the background and hands it to the current
     * two-station adapter. It shows no progress dialog, and a null id or null result changes
     * nothing.
     */
    private class DownloadPriceInfo extends AsyncTask<String, Void, JSONArray> {
        public String startStationId;
		public String endStationId;
		
        public DownloadPriceInfo(String startStationId, String endStationId) {
        	this.startStationId = startStationId;
        	this.endStationId = endStationId;
        }

        @Override
        protected void onPreExecute() {
        }

        // Do the long-running work in here
        protected JSONArray doInBackground(String... param) {
            JSONArray jTicketInfo=null;
        	if(startStationId!=null && endStationId!=null) {        		
        		jTicketInfo=GetTRAInfo.downloadTicketInfo(mTrailType,startStationId,endStationId);           		
        	}
            return jTicketInfo;
        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(JSONArray jTicketInfo) {
        	if(adapter!=null && jTicketInfo!=null) {
	        	adapter.updateTicketInfo(jTicketInfo);
	        	adapter.notifyDataSetChanged();         		
        	}
        }
    }

	/**
	 * Loads basic station data behind a progress dialog. For 'IND', the raw station CSV is joined
	 * into one string before getBasicTrainInfo; other types pass the language code. In
	 * dedicated-station mode nothing is loaded here.
	 */
	private class ProcessSearchTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
    		barProgressDialog = ProgressDialog.show(TrainActivity.this, null, null,true);
    		barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    		barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected Integer doInBackground(Void... params) {
        	if(mDedicateStation!=null) {
        		// do not read times schedule from database       		
        	} else {
	        	String cacheFileHead=Config.rootPath+"/trainBasicInfo"; 
	        	
	        	if(mTrailType.equals("IND")) {
	        		String csvFile="indiatrainstationlist";
	        		String[] temp = FileUtil.readLine(mContext.getResources().openRawResource(
	        				mContext.getResources().getIdentifier(csvFile,
	        		                "raw", mContext.getPackageName())));
					StringBuilder sb = new StringBuilder();
					// readLine splits the resource into lines, and they are rejoined with '\n' and
					// no trailing newline, so lines a and b become 'a\nb'.
					for(int i=0;i<temp.length;i++) {
						if(i>0) {
							sb.append("\n");
						}
						sb.append(temp[i]);
					}
	        		GetTRAInfo.getBasicTrainInfo(sb.toString(),cacheFileHead);	       		
	        	} else {
	        		GetTRAInfo.getBasicTrainInfo(mLanguage,cacheFileHead);
	        	}	
	        	
        	}
            return 1;
        }
        
        /**
         * The order matters. Station names are translated, the intro is shown and the nearest
         * station is located; only then can a favorite or that station fill the start button and a
         * specified or dedicated route start.
         */
        protected void onPostExecute(Integer iCode) {
    		if(barProgressDialog != null && barProgressDialog.isShowing()) {
    			barProgressDialog.dismiss();
    		}

			// translate station names
			translateStation();

			showTrainIntroduction("","");
			showNearStationMsg();

			// With no nearest station, fromStation stays empty, so the start button is cleared
			// when no favorite two-station route is restored.
			String fromStation="";
			if(nearStationIndex!=-1) {
				ArrayList<String> allTrainStation = GetTRAInfo.getAllTrainStation();
				fromStation = allTrainStation.get(nearStationIndex);
        	}

			if(autoShowLastFavoriteTrain(fromStation)==false) {
				edTrainStart.setText(fromStation);  
			}
			
			showADS(); 
        	// A specified route takes precedence over dedicated mode when both extras are present.
        	if(mSpecifyFromStation!=null) {
        		startSpecifySchedule();
        	} else if(mDedicateStation!=null) {
        		changeStation(mDedicateStation);
        	}
        }
	}

	/**
	 * Downloads one station's timetable for a date and shows it with showStationTrainInfoListView.
	 * The constructor runs on the UI thread and checks the local database only to choose the long
	 * or short progress layout; 'HSR' gets the short one.
	 */
	private class ProcessStationTrainInfoTask extends AsyncTask<ArrayList<String>, Void, JSONArray> {
        boolean bLongDownload=false;
        
        public ProcessStationTrainInfoTask(String datestr) {
        	if(mTrailType.equals("HSR")) {
            	bLongDownload=false;        		
        	} else {
				if(GetTRAInfo.checkDateDataExist(dbFile, datestr,true)==false) {
	        		bLongDownload=true;
				}        		
        	}
        }
        @Override
        protected void onPreExecute() {
    		barProgressDialog = ProgressDialog.show(TrainActivity.this, null, null,true);
    		barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    		if(bLongDownload) {
    			if(mLanguage.equals("En")) {
					barProgressDialog.setContentView(R.layout.progress_bar_downloadlongen);
    			} else {
    				barProgressDialog.setContentView(R.layout.progress_bar_downloadlong);
    			}
    		} else {
				barProgressDialog.setContentView(R.layout.progress_bar);        			
    		}
        }

        // Do the long-running work in here
        protected JSONArray doInBackground(ArrayList<String>... param) {
        	ArrayList<String> param2 = param[0];

        	String stationName=param2.get(0);
        	String date=param2.get(1);
			String stationId = GetTRAInfo.getTrainStationId(stationName);
			
			// An unknown station name gives no id, and the task returns null without downloading.
			return stationId==null? null: GetTRAInfo.downloadStationDateTraInfo(stationId, date,
					zipFile,zipFolder,dbFile,true);
        }

        @Override
        protected void onPostExecute(JSONArray jArr) {
			if(barProgressDialog != null && barProgressDialog.isShowing()) {
				barProgressDialog.dismiss();
			}
			showStationTrainInfoListView(jArr);
        }
	}
	
	/**
	 * Reads DelayTime from the first element only. An empty array or an unreadable field gives 0,
	 * which showTrainnoSchedule displays as on time.
	 */
	public int parsingDelayTime(JSONArray jArray) {
		int delayTime=0;
		if(jArray.length()!=0) {
			try {
				delayTime=jArray.getJSONObject(0).getInt("DelayTime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return delayTime;
	}
	
	/**
	 * Builds the two-character fare key from the first character of the class and returns key plus
	 * price, e.g. class "自強" gives keyword "成自". For classes starting with "電" or "區" the lookup
	 * uses "復" instead, and the original character is put back for display. "太魯閣" and "普悠瑪"
	 * take the "自" fares. Also refills
	 * mPriceInfo with the matching fare lines. Non-TRA types use "標準" and list every fare.
	 */
	public String getNormalPrice(JSONArray jFareArray,String trainClass) {
		String firstPrice = "";
		String originalInfo="";
		String info="";
		String keyword="";
		mPriceInfo="";
		
		// An empty class leaves info empty. Because every string contains '', the second loop then
		// lists every fare line, and for TRA the keyword is only its fixed first character.
		if(trainClass.length()>0) {
			info = trainClass.substring(0,1);
			originalInfo=info;
		}
		if(mTrailType.equals("TRA")) {
			if(trainClass.equals("太魯閣") || trainClass.equals("普悠瑪")) {
				info="自";
				originalInfo=info;
				keyword="成自";
			} else {
				if(info.equals("電") || info.equals("區")) {
					info="復";
				}
				keyword="成"+info;
			}
		} else {
			keyword="標準";
		}
		try {
			// The first loop finds the headline fare: the first entry whose TicketType equals
			// keyword, so keyword K with Price 120 gives 'K120'. The replace puts the class's own
			// first character back in place of the substituted lookup character.
			if(keyword.isEmpty()==false) {
				for(int i = 0;i<jFareArray.length();i++) {
					String type = jFareArray.getJSONObject(i).getString("TicketType");
					int price = jFareArray.getJSONObject(i).getInt("Price");
					if(type.equals(keyword)) {
						firstPrice=type.replace(info, originalInfo)+price;
						break;
					}
				}				
			}
			
			// The second loop rebuilds mPriceInfo with every TRA fare whose type contains info, or
			// with every fare for other railways, one 'type<TAB>$price' per line. A JSON error
			// stops the loops and keeps what was built so far.
			int count=0;
			for(int i = 0;i<jFareArray.length();i++) {
				String type = jFareArray.getJSONObject(i).getString("TicketType");
				int price = jFareArray.getJSONObject(i).getInt("Price");
				
				if(type.contains(info) || mTrailType.equals("TRA") == false) {				
					if(count>0) {
						mPriceInfo=mPriceInfo+"\n";
					}
					mPriceInfo=mPriceInfo+type.replace(info, originalInfo)+"\t$"+price;
					count++;
				}
			}
		} catch(Exception e) {			
		}
		return firstPrice;
	}

	/**
	 * Shows one train's stop list in a dialog whose title carries the route, train number, class,
	 * delay and headline fare. It writes mFromStation, mToStation and mTrainSchedule for sharing,
	 * seat checks and ordering, and reuses the shared dialogView and dialog fields.
	 */
	public void showTrainnoSchedule(JSONArray jArray,JSONArray jArrayDelayInfo,JSONArray jArrayFareInfo,String fromStation,String toStation) {
		AlertDialog.Builder builderSingle2 = new AlertDialog.Builder(this);
		String delayInfo="";
		int delayTime=0;
		// The delay text is built only for TRA; other types get no delay suffix, and delayTime
		// stays 0.
		if(mTrailType.equals("TRA")) {
			delayTime=parsingDelayTime(jArrayDelayInfo);
			if(delayTime==0) {
				delayInfo="- " + translation("準點");
			} else {
				delayInfo="- " + translation("延遲") + " "+ delayTime+
						translation("分鐘");
			}			
		}
		
		// Runs before the title is built because it also refills mPriceInfo for the fare dialog
		// opened from that title.
		String price = getNormalPrice(jArrayFareInfo,mTrainClassName);
		
		String currentStation = mCurrentStation;
		AdaptorAlertDialogTrainnoSchedule adapter = new AdaptorAlertDialogTrainnoSchedule(mActivity,jArray,currentStation,toStation,delayTime,mLanguage);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        dialogView = inflater.inflate(R.layout.adaptor_trainstationlist, null);

        builderSingle2.setView(dialogView);
        Button btn2 = (Button)dialogView.findViewById(R.id.btnAdaptorTrainnoBack);
        btn2.setText(translation("返回"));
        btn2.setOnClickListener(clickBack);
 
        ListView lv = (ListView)dialogView.findViewById(R.id.lvAdaptorTrainStationList);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(lvClickTrainnoSchedule);
		lv.setDivider(null);
		lv.setDividerHeight(0);
		
		try {
			// Scrolls to the stop that matches mCurrentStation; no match or malformed JSON leaves
			// the list at the top.
			int startStationIndex=findStartStationIndex(jArray,currentStation);
			if(startStationIndex!=-1) {
				lv.setSelection(startStationIndex);
			}
		} catch(Exception e) {				
		}
		
		TextView tv2 = (TextView)dialogView.findViewById(R.id.tvAdaptorTrainStationListHint);
		tv2.setHint(translation(""));
		Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.lefttoright);
		tv2.startAnimation(myAnim);
 
		tv2 = (TextView)dialogView.findViewById(R.id.tvAdaptorTrainStationListName);
		tv2.setText(translation("站名"));
 
		tv2 = (TextView)dialogView.findViewById(R.id.tvAdaptorTrainStationListArrivalTime);
		tv2.setText(translation("抵達時間"));

		tv2 = (TextView)dialogView.findViewById(R.id.tvAdaptorTrainStationListDepartureTime);
		tv2.setText(translation("開車時間"));
		
		tv2 = (TextView)dialogView.findViewById(R.id.tvAdaptorTrainStationListHint);
		tv2.setText(Translation.translation(mLanguage,"點選站名可看車站附近的公車轉乘資訊和美食景點唷","Cick on station name to show bus transfer information and nearby information"));
		Button btn = (Button)dialogView.findViewById(R.id.btnAdaptorTrainnoOrder);
		if(mTrailType.equals("TRA")) {
			btn.setText(translation("台鐵官網訂票"));
		} else {
			btn.setText(translation("高鐵官網訂票"));
		}
        btn.setOnClickListener(clickOrderTicket);

		// Set before prepareTrainScheduleString, which marks the rows equal to these two stations.
		mFromStation=fromStation;
		mToStation=toStation;
		prepareTrainScheduleString(adapter);
		
		View customTitle = getLayoutInflater().inflate(R.layout.custom_dialog_title, null);
		LinearLayout linearLayout=(LinearLayout)customTitle.findViewById(R.id.layoutCustomDialogTitle);
		// TRA colors the title by train class, and every other type uses one fixed color.
		int color=TrainColor.getTrainColor(mTrainClassName);
		if(mTrailType.equals("TRA")==false) {
			// THSR
			color=Color.parseColor("#55aabb");
		}
		linearLayout.setBackgroundColor(color);
		linearLayout.setOnClickListener(clickPriceMore);
		TextView title = (TextView)customTitle.findViewById(R.id.tvCustomDialogTitle);
		
		title.setText(mStationTitle);
		
		TextView subTitle=(TextView)customTitle.findViewById(R.id.tvCustomDialogSubTitle);
		String className=mTrainClassName;
		// In English only the first two characters of the class name are translated, so a
		// four-character class is shown by the translation of its first two.
		if(mLanguage.equals("En") && mTrainClassName.length()>1) {
			className=mTrainClassName.substring(0,2);
			className=translation(className);
		}
		subTitle.setText(mTrainNo + " " + className + " " + delayInfo);
		TextView subTitlePrice=(TextView)customTitle.findViewById(R.id.tvCustomDialogSubTitlePrice);
		// The headline fare is split into a two-character ticket type and an amount: 'TT150' shows
		// the translation of 'TT' followed by '$150'. An empty fare shows nothing.
		subTitlePrice.setText(price.isEmpty()? "" : translation(price.substring(0,2)) +
				"$" + price.substring(2));
		Button subTitlePriceMore=(Button)customTitle.findViewById(R.id.btnCustomDialogSubTitlePriceMore);
		subTitlePriceMore.setText(translation("查詢其它票價"));
		subTitlePriceMore.setOnClickListener(clickPriceMore);
		ImageButton imgBtn=(ImageButton)customTitle.findViewById(R.id.imgBtnCustomDialogShare);
		imgBtn.setOnClickListener(clickShare);
		builderSingle2.setCustomTitle(customTitle);

		showADS(dialogView);
		
		// Sized to 99% of screen width and 90% of height once the dialog is shown.
		dialog=builderSingle2.show();
		int width = (int)(getResources().getDisplayMetrics().widthPixels*0.99);
		int height = (int)(getResources().getDisplayMetrics().heightPixels*0.9);
		dialog.getWindow().setLayout(width, height);		
	}
	
	/**
	 * Returns the position of startStation among the StopTimes of the first train object. It
	 * compares the Zh_tw name in Chinese mode and the En name otherwise, and returns -1 when the
	 * name is absent, the array is empty or a field is missing.
	 */
	public int findStartStationIndex(JSONArray jArrRoot,String startStation) {
		int startIndex=-1;
		try {
			JSONObject jArr0 = jArrRoot.getJSONObject(0);
			JSONArray jArr = jArr0.getJSONArray("StopTimes");
			for(int i = 0;i<jArr.length();i++) {
	             JSONObject jObj = jArr.getJSONObject(i);
	             String stationName;
				if(mLanguage.equals("Zh_tw")) {
					stationName = jObj.getJSONObject("StationName").
					getString("Zh_tw");
					
				} else {
					stationName = jObj.getJSONObject("StationName").
					getString("En");
					} 
				if(stationName.equals(startStation)) {
					startIndex=i;
					break;
				}
			}			
		} catch(Exception e) {			
		}
		return startIndex;
	}
	
	/**
	 * Builds the plain-text timetable that doShare sends: a header line, then one tab-separated
	 * line per stop. The boarding and alighting stations are prefixed '==>' and other stops three
	 * spaces, so the names line up.
	 */
	public void prepareTrainScheduleString(AdaptorAlertDialogTrainnoSchedule adapter) {
		
		int count = adapter.getCount();
		StringBuilder sb = new StringBuilder();
		sb.append("   "+translation("站名")+"\t"+translation("抵達時間")+"\t"+translation("開車時間")+"\n");
		for(int i = 0;i<count;i++) {
			TrainnoStation ts = (TrainnoStation)adapter.getItem(i);
			if(ts.station.equals(mFromStation) || ts.station.equals(mToStation)) {
				sb.append("==>");
			} else {
				sb.append("   ");
			}
			sb.append(ts.station+"\t"+ts.arrivalTime+"\t"+ts.departureTime+"\n");

		}
		mTrainSchedule=sb.toString();
	}
	
	/**
	 * Shares the text from the last prepareTrainScheduleString call, with the route and a
	 * translated label as subject.
	 */
	public void doShare() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        
        String subject = mFromStation + " - " + mToStation + " " + translation("時刻表");

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, subject+"\n" + mTrainSchedule);

        startActivity(Intent.createChooser(sharingIntent,
	    		translation("選擇分享的應用程式"))); 		
	}

	View.OnClickListener clickShare = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doShare();
		}
	};
	 
	View.OnClickListener clickBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	};

	View.OnClickListener clickOrderTicket = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			orderTicket();
		}
	};
	
	View.OnClickListener clickSearch = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			performQuery(true);
		}
	};

	/**
	 * Swaps the two station texts and runs a silent query; if one side is empty, the swap only
	 * moves the gap.
	 */
	View.OnClickListener clickExchange = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String startstation = edTrainStart.getText().toString();
			String endstation = edTrainEnd.getText().toString();
			edTrainStart.setText(endstation);
			edTrainEnd.setText(startstation);
            performQuery(false);
		}
	};

	View.OnClickListener clickFavorite = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            showFavorite();
		}
	};

   View.OnClickListener clickChooseOtherStation = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
            showTrainStationSelection(2);    
		}
	};

   /**
    * In dedicated mode this activity exists for one station, so Back finishes it. Otherwise it
    * restores the start/end panel and, for city ids 'any' and 'twn', brings back the booking
    * button in place of the transfer button.
    */
   View.OnClickListener clickChooseStartEndStation = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(mDedicateStation!=null) {
				finish();
			} else {
				llChooseStartEnd.setVisibility(View.VISIBLE);
				llChooseOtherStation.setVisibility(View.GONE);
				if(Config.cityId!=null && Config.cityId.size()>0 && (Config.cityId.get(0).equals("any") || Config.cityId.get(0).equals("twn"))) {
					btnQueryCancel.setVisibility(View.VISIBLE);	
					btnShowTransferRoute.setVisibility(View.GONE); 
				}								
			}
		}
	};

	View.OnClickListener clickTrainStart = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showTrainStationSelection(0);
		}
	};

	View.OnClickListener clickTrainEnd = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showTrainStationSelection(1);
		}
	};
	
	/**
	 * Splits mPriceInfo into two aligned columns. Each 'type<TAB>$price' line adds the translated
	 * type to the left text and the price to the right, so 'X\t$50' gives 'X' and '$50'. Lines
	 * without a tab still add a line break, which keeps both columns on the same row count.
	 */
	public void showDetailPrice() {
		AlertDialog.Builder builderSingle2 = new AlertDialog.Builder(this);
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.adaptor_trainprice, null);

		String className=mTrainClassName;
		if(mLanguage.equals("En") && mTrainClassName.length()>1) {
			className=mTrainClassName.substring(0,2);
			className=translation(className);
		}
		builderSingle2.setTitle(mFromStation+"-"+mToStation+"\n" + className + " " + 
				translation("票價"));
		builderSingle2.setView(dialogView);

		builderSingle2.setPositiveButton(translation("確定"), new DialogInterface.OnClickListener() {
	             @Override
	             public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
	             }
        });

		TextView tvType = (TextView)dialogView.findViewById(R.id.tvAdaptorTrainPriceType);
		TextView tvFare =(TextView)dialogView.findViewById(R.id.tvAdaptorTrainPriceFare);
		String[] temp=mPriceInfo.split("\n");
		String p1="";
		String p2="";
		for(int i=0;i<temp.length;i++) {
			if(i>0) {
				p1=p1+"\n";
				p2=p2+"\n";
			}
			
			String[] temp2=temp[i].split("\t");
			if(temp2.length>1) {
				p1=p1+translation(temp2[0]);
				p2=p2+temp2[1];
			}
		}
		tvType.setText(p1);
		tvFare.setText(p2);

		Dialog dialog=builderSingle2.show();
		int width = (int)(getResources().getDisplayMetrics().widthPixels*0.7);
		int height = (int)(getResources().getDisplayMetrics().heightPixels*0.4);
		dialog.getWindow().setLayout(width, height);		
	}
	
	View.OnClickListener clickPriceMore = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
            showDetailPrice();
		}
	};

	AdapterView.OnItemClickListener lvClickTrainno = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
                                int pos, long id) {			
			TrainStation trainStation = (TrainStation)parent.getItemAtPosition(pos);
			// Rows whose note is 'xxx' open nothing. Other rows record the title, class and
			// selected row for ordering, then load the train's stops between that row's start and
			// end stations.
			if(trainStation.note.equals("xxx")==false) {
				String trainno = trainStation.trainId;
				mStationTitle=trainStation.startStation + " - " + 
						trainStation.endStation ;
				mTrainClassName=trainStation.trainClassName;
				mSelectedTrainStation=trainStation;
				loadingTrainnoScheduleTask(trainno,trainStation.startStation,
						trainStation.endStation);				
			}
		}

	};

	AdapterView.OnItemClickListener lvClickTrainnoSchedule = new AdapterView.OnItemClickListener() {
		 
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
                                int pos, long id) {
			// Opens the station menu for a stop in the stop-list dialog, but only when GetTRAInfo
			// has info for that station.
			TrainnoStation trainStation = (TrainnoStation)parent.getItemAtPosition(pos);

			String stationName = trainStation.station;
			TrainStationInfo tsi = GetTRAInfo.getTrainStationInfo(stationName);
			if(tsi!=null) {
				clickTrainStop(tsi);
			}
		}

	};

	View.OnClickListener clickStopStreetView = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// This handler and the map, nearby, bike and transfer ones read mClickedStopInfo,
			// which clickTrainStop sets before the menu is shown. Any exception just cancels the
			// action.
			try {
				Intent intent;
	        	intent = new Intent(mContext,NearbyStreetViewActivity.class);			
				intent.putExtra("lagitude", mClickedStopInfo.lat);
				intent.putExtra("logitude", mClickedStopInfo.log);
				intent.putExtra("Title", Translation.translation(mLanguage,mClickedStopInfo.name,mClickedStopInfo.nameEng));
				intent.putExtra("Language", mLanguage);

				mContext.startActivity(intent);					
			} catch(Exception ex) {					
			}   
		}
	};

	View.OnClickListener clickStopMap = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				String[] nameList = new String[1];
				double[] lag = new double[1];
				double[] log = new double[1];

				nameList[0] = Translation.translation(mLanguage,mClickedStopInfo.name,mClickedStopInfo.nameEng);
				lag[0] = mClickedStopInfo.lat;
				log[0] = mClickedStopInfo.log;
				 
				Intent intent = new Intent(mContext,BasicMapDemoActivity.class);
				intent.putExtra("Title", nameList[0] + " " + Translation.translation(mLanguage,"火車站位置","Train Station Location"));
				intent.putExtra("StopName", nameList);
				intent.putExtra("Lagitude", lag);
				intent.putExtra("Logitude", log);
				intent.putExtra("KeepSnippet", true);
				intent.putExtra("DetailMarker", true);
				intent.putExtra("LocationIcon", true);
				
				
				mContext.startActivity(intent);			
			} catch(Exception ex) {					
			}   
		}
	};

	View.OnClickListener clickNearShop = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				TrainStationInfo tsi = mClickedStopInfo;
				Intent intent = new Intent(mContext,NearbyActivity.class);
				intent.putExtra("lagitude", tsi.lat);
				intent.putExtra("logitude", tsi.log);
				String stationName=Translation.translation(mLanguage,tsi.name,tsi.nameEng);
				
				// The nearby screen's title is the station name plus a suffix chosen by railway
				// type in Chinese, or ' Station' in other languages, and the screen opens on the
				// first nearby type.
				if(mLanguage.equals("Zh_tw")) {
					if(mTrailType.equals("TRA")) {
						stationName=stationName+"火車站";				
					} else {
						stationName=stationName+"高鐵站";					
					}
				} else {
					stationName=stationName+" Station";
				}
				intent.putExtra("Title", stationName);
				intent.putExtra("query", NearbyTypes.AllTypeName[0]);
				intent.putExtra("Language", mLanguage);
				mContext.startActivity(intent);			
			} catch(Exception ex) {					
			}  
		}
	};

    View.OnClickListener clickRouteStopBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialogTrainStop.dismiss();	
		}
	};

	View.OnClickListener clickTrainStationBike = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			TrainStationInfo tsi = mClickedStopInfo;
			if(tsi!=null) {
				ShowDetailInfo.showNearbyBikeInfo(mContext,mLanguage,Translation.translation(mLanguage,tsi.name,tsi.nameEng), tsi.lat, tsi.log);
			}
		}
	};
	
	View.OnClickListener clickTrainStopBusTransferRoute = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				TrainStationInfo tsi=mClickedStopInfo;
				if(tsi!=null) {
					showTransferRoute(mContext,mLanguage,Translation.translation(mLanguage,tsi.name,tsi.nameEng),tsi.lat, tsi.log);				
				}					
			} catch(Exception ex) {
			}
		}
	};

	View.OnClickListener clickBusTransferRoute = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Shows bus transfers for the station of the single-station view, looked up by
				// mMainStation; a name without station info shows nothing.
				TrainStationInfo tsi=GetTRAInfo.getTrainStationInfo(mMainStation);
				if(tsi!=null) {
					showTransferRoute(mContext,mLanguage,mMainStation,tsi.lat, tsi.log);				
				}					
			} catch(Exception ex) {
			}
		}
	};

	/**
	 * Waits on the calling thread for the bus database (up to 1000 sleeps of 20 ms, about 20 s)
	 * and for ShowEventAndMotcSourceType (up to 100 sleeps, about 2 s), then goes on either way.
	 * It opens ShowOneStopActivity only when Util finds transfer stops within radius 500 of the
	 * point.
	 */
	public static void showTransferRoute(Context context,String language,String name,double lat, double log) {
		try {
			int icount=0;
			while(ReadBusInfoDB.isInitialized()==false) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				icount++;
				if(icount>=1000) {
					break;
				}
			}
			
			icount=0;
			while(ShowEventAndMotcSourceType.bInitialized==false) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				icount++;
				if(icount>=100) {
					break;
				}
			}
			
			double radius=500d;
			
			String showTransferRoute="1";
			ArrayList<StopInfo> newStopInfoList=Util.getTransferStopInfo(lat, log, radius);             		
			if(newStopInfoList!=null && newStopInfoList.isEmpty()==false) {
				Intent intent = new Intent(context,ShowOneStopActivity.class);
				// Two-entry arrays: entry 0 is the current-position label with zero coordinates,
				// and entry 1 is the station with its coordinates.
				String[] names = new String[2];
				names[0]=Translation.translation("目前位置");
				names[1]=name;
				
				double[] latList = new double[2];
				double[] logList = new double[2];
				latList[0]=0;
				logList[0]=0;
				latList[1]=lat;
				logList[1]=log;
				intent.putExtra("StopInfoList", newStopInfoList);
				
				intent.putExtra("ShowTransferRoute", showTransferRoute);
				intent.putExtra("Radius", radius);
				intent.putExtra("StopName", names);
				intent.putExtra("Lagitude", latList);
				intent.putExtra("Logitude", logList);
				intent.putExtra("Language", language);			
				
				context.startActivity(intent); 
			}
		} catch(Exception ex) {
		}
	}
	
	AdapterView.OnItemClickListener lvClickFavoriteTrain = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
                                int pos, long id) {		
			parent.getCount();
			// Row 0 is the header that showFavorite adds, so it is ignored. Other rows refill both
			// stations and the class filter, then open a single-station timetable when the end is
			// empty or run a two-station query otherwise.
			if(pos==0) {
				return;
			}
			    
			FavoriteTrainInfo favorite = (FavoriteTrainInfo)parent.getItemAtPosition(pos);
			edTrainStart.setText(favorite.start);
			edTrainEnd.setText(favorite.end);
			
			int type=R.id.rdTrainTypeAll;
			if(favorite.type.equals("1")) {
				type=R.id.rdTrainTypeSeat;
			} else if(favorite.type.equals("2")) {
				type=R.id.rdTrainTypeNonSeat;
			}
			// setChecked() fires clickChangeTrainType once whenever the selection changes, and that starts a
			// query. reEntry is set synchronously in onPreExecute, so the performQuery below does
			// nothing while that task runs. If the selection did not change, the call below is the
			// one that queries.
			((RadioButton)findViewById(type)).setChecked(true);     
			if(favorite.end.isEmpty()) {
	            llChooseStartEnd.setVisibility(View.GONE);
	            llChooseOtherStation.setVisibility(View.VISIBLE); 
	            changeStation(favorite.start);                                                    
			} else {
				llChooseStartEnd.setVisibility(View.VISIBLE);
	            llChooseOtherStation.setVisibility(View.GONE);
	            performQuery(true);
			}
		}

	};     
	
	View.OnClickListener clickQueryCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			queryCancel();
		}
	};
	
	View.OnClickListener clickOCQueryOrder = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			try {
			    String url;
			    // Like the other booking handlers below, this one picks an address by railway type
			    // and, for TRA, by whether the language is Zh_tw, then opens it in a browser.
			    // Errors only print a stack trace.
			    if(mTrailType.equals("TRA")) {
			    	if(mLanguage.equals("Zh_tw")) {
			    		url = "http://railway.hinet.net/coquery.htm";
			    	} else {
			    		url = "http://railway.hinet.net/Foreign/US/eoquery.html";
			    	}
			    } else {
			    	 url = "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History";
			    }	    		
			    
			    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    startActivity(browserIntent);	
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}; 
	
	View.OnClickListener clickOCCheckSeat = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
			    String url;
			    if(mTrailType.equals("TRA")) {
			    	if(mLanguage.equals("Zh_tw")) {
			    		url = "http://railway1.hinet.net/csearch.htm";
			    	} else {
			    		url = "http://210.71.181.60/OrderTicketOperation/ecsearch.htm";
			    	}
			    } else {
			    	 url = "https://irs.thsrc.com.tw/IMINT/";
			    }
			    
			    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    startActivity(browserIntent);	
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}; 
	
	View.OnClickListener clickOCQueryOrderNo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
			    String url;
			    if(mTrailType.equals("TRA")) {
			    	if(mLanguage.equals("Zh_tw")) {
			    		url = "http://railway.hinet.net/cfind.htm";
			    	} else {
			    		url = "http://railway.hinet.net/Foreign/US/efind.html";
			    	}
			    } else {
			    	 url = "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History";
			    }
			    
			    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    startActivity(browserIntent);	
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}; 

	View.OnClickListener clickOrderRoundTripTicket = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
			    String url;
			    if(mTrailType.equals("TRA")) {
			    	if(mLanguage.equals("Zh_tw")) {
			    		url = "http://railway.hinet.net/ctno2.htm";
			    	} else {
			    		url = "http://railway.hinet.net/Foreign/US/etno_roundtrip.html";
			    	}
			    } else {
			    	 url = "https://irs.thsrc.com.tw/IMINT/";
			    }
			    
			    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    startActivity(browserIntent);	
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}; 

	View.OnClickListener clickOCHistoryLog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
		    	Intent intent = new Intent(mContext,TrainOrderLogActivity.class);
		    	intent.putExtra("TRAILTYPE",mTrailType);
		    	intent.putExtra("Language", mLanguage);
		    	startActivity(intent);	
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Builds the booking menu with six buttons wired to the handlers above and stores it in
	 * dialog, so its Back button closes it through clickBack. Any exception means no menu.
	 */
	public void queryCancel() {
		try {
			AlertDialog.Builder builderSingle2 = new AlertDialog.Builder(this);

	        dialogView = mActivity.getLayoutInflater().inflate(R.layout.adaptor_trainquerycancel, null);
	        builderSingle2.setView(dialogView); 
			
	        Button btn = (Button)dialogView.findViewById(R.id.btnAdaptorOCTrainnoBack);
	        btn.setText(translation("返回"));
	        btn.setOnClickListener(clickBack); 

	        btn = (Button)dialogView.findViewById(R.id.btnAdaptorOCQueryOrder);
		    btn.setText(translation("查詢訂票紀錄"));
		    btn.setOnClickListener(clickOCQueryOrder);
		    btn = (Button)dialogView.findViewById(R.id.btnAdaptorOCTrainnoCancelOrder);
		    btn.setText(translation("取消訂票紀錄"));
	        btn.setOnClickListener(clickCancelOrderTicket);
	        btn = (Button)dialogView.findViewById(R.id.btnAdaptorOCTrainnoCheckSeat);
	        btn.setText(translation("查詢剩餘座位"));
	        btn.setOnClickListener(clickOCCheckSeat);
	        btn = (Button)dialogView.findViewById(R.id.btnAdaptorOCQueryOrderNo);
		    btn.setText(translation("查詢電腦代碼"));
		    btn.setOnClickListener(clickOCQueryOrderNo);
	        btn = (Button)dialogView.findViewById(R.id.btnAdaptorOCHistoryLog);			
		    btn.setText(translation("歷史訂票紀錄及重試訂票"));
		    btn.setOnClickListener(clickOCHistoryLog);

			View customTitle = getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout linearLayout=(LinearLayout)customTitle.findViewById(R.id.layoutCustomDialogTitle);
			linearLayout.setBackgroundColor(Color.parseColor("#55aabb"));
			TextView title = (TextView)customTitle.findViewById(R.id.tvCustomTitle);
			
			title.setText(translation("請選擇所需的功能"));
			builderSingle2.setCustomTitle(customTitle);

			dialog=builderSingle2.show();
		} catch(Exception ex) {					
		}    
	}
	
	View.OnClickListener clickCheckSeat = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext,TrainMapActivity.class);
			// For non-TRA types, each station is sent as its index, as a string, in the sorted
			// station keys, found by the first key that contains the name. Sorted keys [k0, k1]
			// with the name inside k1 give '1', and no match gives '-1'. TRA sends the names.
			if(mTrailType.equals("TRA")==false) {
				ArrayList<String> allStation = new ArrayList<String>();
				allStation.addAll(spStation.getSynonymSet().keySet());
				Collections.sort(allStation, new Comparator<String>(){
					public int compare(String object1, String object2) {
						return object1.compareTo(object2);
					}
				});
				
				int startIndex=-1;
				for(int i = 0;i<allStation.size();i++) {
					if(allStation.get(i).contains(mFromStation)) {
						startIndex=i;
						break;
					}					
				}
				int endIndex=-1;
				for(int i = 0;i<allStation.size();i++) {
					if(allStation.get(i).contains(mToStation)) {
						endIndex=i;
						break;
					}					
				}
				intent.putExtra(FROMSTATION,""+startIndex);
				intent.putExtra(TOSTATION,""+endIndex);				
			} else {
				intent.putExtra(FROMSTATION,mFromStation);
				intent.putExtra(TOSTATION,mToStation);				
			}

			intent.putExtra(TRAINNO,mTrainNo);

			intent.putExtra(SCHEDULEDATE,selectedDate);
 
			intent.putExtra(TRAILTYPE,mTrailType);
			intent.putExtra("Language", mLanguage);

			String checkseat;
			if(mTrailType.equals("TRA")) {
				if(mLanguage.equals("Zh_tw")) {
					checkseat = "http://railway1.hinet.net/csearch.htm";
				} else {
					checkseat = "http://210.71.181.60/OrderTicketOperation/ecsearch.htm";
				}
			} else {
				checkseat = "https://irs.thsrc.com.tw/IMINT/";
			}
			intent.putExtra(CHECKSEATURL,checkseat);

			String orderTicket;
			if(mTrailType.equals("TRA")) {
				if(mLanguage.equals("Zh_tw")) {
					orderTicket = "http://railway.hinet.net/ctno1.htm";
				} else {
					orderTicket = "http://railway.hinet.net/etno1.htm";
				}
			} else {
				orderTicket = "https://irs.thsrc.com.tw/IMINT/";
			}
			intent.putExtra(ORDERURL,orderTicket);

			mContext.startActivity(intent);			
		}
	};
	
	View.OnClickListener clickCancelOrderTicket = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens TrainMapActivity with only the railway type, language and a cancel address
			// chosen by type and language.
			Intent intent = new Intent(mContext,TrainMapActivity.class);

			intent.putExtra(TRAILTYPE,mTrailType);
			intent.putExtra("Language", mLanguage);

			String cancelOrderTicket;
			if(mTrailType.equals("TRA")) {
				if(mLanguage.equals("Zh_tw")) {
					cancelOrderTicket = "http://railway.hinet.net/ccancel.htm";
				} else {
					cancelOrderTicket = "http://railway.hinet.net/ecancel.htm";
				}
			} else {
				cancelOrderTicket = "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History";
			}
			intent.putExtra(CANCELORDERURL,cancelOrderTicket);

			mContext.startActivity(intent);		
		}
	};	

	
	/**
	 * Inflates the English or Chinese station-menu layout on the first call and returns the cached
	 * view afterwards. If inflation throws, the flag stays false and the next call tries again.
	 */
	public View initializeGoogleMap() {
		try {
			if(bMapInitialized) {
				return dialogViewTrainStop;
			}

			LayoutInflater inflater = getLayoutInflater();
			if(mLanguage.toLowerCase().contains("en")) {
				dialogViewTrainStop = inflater.inflate(R.layout.adaptor_trainstopmenuen, null);						
			} else {
				dialogViewTrainStop = inflater.inflate(R.layout.adaptor_trainstopmenu, null);						
			}
			bMapInitialized=true;
		} catch (Exception e) {
		}
		return dialogViewTrainStop;
	}

	public void clickTrainStop(TrainStationInfo stopInfo) {
		try {
			// Set first because every menu button and the map callback read it. The cached menu
			// view is then detached from its previous dialog, since a view can have only one
			// parent.
			mClickedStopInfo = stopInfo;
			AlertDialog.Builder builderSingle2 = new AlertDialog.Builder(mActivity);
	        View dialogViewTrainStop = initializeGoogleMap();
	        if (dialogViewTrainStop !=null) {
	            ViewGroup parent = (ViewGroup) dialogViewTrainStop.getParent();
	            if (parent != null)
	                parent.removeView(dialogViewTrainStop);
	        }
			builderSingle2.setView(dialogViewTrainStop);
			Button btn0=(Button)dialogViewTrainStop.findViewById(R.id.btnAdaptorTrainTransferRoute);
			btn0.setOnClickListener(clickTrainStopBusTransferRoute);
			// The transfer button appears only for city ids 'any' and 'twn'.
			if(Config.cityId!=null && Config.cityId.size()>0 && (Config.cityId.get(0).equals("any") || Config.cityId.get(0).equals("twn"))) {
				btn0.setVisibility(View.VISIBLE);  
			} else {
				btn0.setVisibility(View.GONE);  
			}

			Button btn2=(Button)dialogViewTrainStop.findViewById(R.id.btnAdaptorTrainStopNearShop);
			btn2.setOnClickListener(clickNearShop);
			Button btn1=(Button)dialogViewTrainStop.findViewById(R.id.btnAdaptorTrainStopSchedule);
			btn1.setOnClickListener(clickTrainStationSchedule);
				        
	        TextView btn5=(TextView)dialogViewTrainStop.findViewById(R.id.tvBtnTrainStopFullMap);
			btn5.setOnClickListener(clickStopMap);

			try {
		        Button btn6=(Button)dialogViewTrainStop.findViewById(R.id.btnAdaptorTrainBikeInfo);
		        if(btn6!=null) {
		        	btn6.setOnClickListener(clickTrainStationBike); 
				    // The bike button appears only in cities listed in
				    // NearbyActivity.supportedBikeCity, and a non-empty bikekeyword string
				    // replaces the default bike word in its label.
				    if(NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0))) {    		
				        String bikeKeyword=mContext.getResources().getString(R.string.bikekeyword);
				        String name=Translation.translation(mLanguage,"腳踏車","Bike");
				        if(bikeKeyword!=null && bikeKeyword.isEmpty()==false) {
				        	name=bikeKeyword;
				        }
				        
				        String title="附近的"+name+"租借站即時資訊";
					    btn6.setText(Translation.translation(mLanguage,title,"Nearby "+name+" Station"));
				    } else {		    	
				    	btn6.setVisibility(View.GONE);
				    } 	        			
		        }
			} catch(Exception ex) {	
			}
			
		    Button btn7=(Button)dialogViewTrainStop.findViewById(R.id.btnAdaptorTrainStopStreetView);
			btn7.setOnClickListener(clickStopStreetView);	
			
	        try {
				// On the first menu the map is requested asynchronously, and onMapReady draws the
				// marker. Later menus reuse mMap and draw right away.
				if(mMap==null) {
					SupportMapFragment mapFragment =
							(SupportMapFragment) getSupportFragmentManager()
									.findFragmentById(R.id.trainstopmap);
					mapFragment.getMapAsync(this);					
				} else {
					showMapMarkerInfo(mMap); 
				}
			} catch(Exception ex) {
			}	        
				        	
			View customTitle = mActivity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout linearLayout=(LinearLayout)customTitle.findViewById(R.id.layoutCustomDialogTitle);
			linearLayout.setBackgroundColor(Color.parseColor("#55aabb"));
			TextView title = (TextView)customTitle.findViewById(R.id.tvCustomTitle);
			String name=Translation.translation(mLanguage,stopInfo.name,stopInfo.nameEng); 
			title.setText(name);
			builderSingle2.setCustomTitle(customTitle);
			dialogTrainStop=builderSingle2.show();
			
			dialogTrainStop.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, 
					WindowManager.LayoutParams.WRAP_CONTENT);
				
		} catch(Exception ex) {					
		}   
	}

	View.OnClickListener clickTrainStationSchedule= new View.OnClickListener(){
	    @Override 
		public void onClick(View v) {
	    	
        	// Opens a new TrainActivity in dedicated mode for the clicked station with the same
        	// date and railway type. The position is passed on so that screen can still find its
        	// nearest station.
        	Intent intent = new Intent(mContext,TrainActivity.class);		
			intent.putExtra("TRAILTYPE",mTrailType);
			intent.putExtra("Language", mLanguage);

			intent.putExtra("lagitude", lat);
			intent.putExtra("logitude", log);
			intent.putExtra("DedicateStation",Translation.translation(mLanguage,mClickedStopInfo.name,mClickedStopInfo.nameEng));
			intent.putExtra("DedicateDate",selectedDate);
			
			startActivity(intent);
			   
		}
	};

	@Override
	public void onMapReady(GoogleMap map) {
		try {
			mMap=map;
	        mMap.setIndoorEnabled(false);	
	        
	        showMapMarkerInfo(mMap);					
		} catch(Exception ex) {
		}
	}

	/**
	 * Draws the marker for mClickedStopInfo and centres the camera on it at zoom 15. It does
	 * nothing until both a map and a clicked station exist.
	 */
	public void showMapMarkerInfo(GoogleMap map) {
		try {
			if(map==null || mClickedStopInfo==null) {
				return;
			}
			
			showMarkerInfo(map,mClickedStopInfo);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mClickedStopInfo.lat,mClickedStopInfo.log), 15));			
		} catch(Exception ex) {
		}
	}
	
	public void showMarkerInfo(GoogleMap map, TrainStationInfo stopInfo) {
		try {			
			// Clears the map first so that only the current station's marker is shown, then draws
			// it with a labelled icon.
			map.clear(); 
			MarkerOptions markerOptions;
			markerOptions = new MarkerOptions();
	        markerOptions.position(new LatLng(stopInfo.lat,stopInfo.log));

	        String name=Translation.translation(mLanguage,stopInfo.name,stopInfo.nameEng); 
	        markerOptions.snippet(name);
	        IconGenerator ig = new IconGenerator(mContext);
	        ig.setImageType(R.drawable.markerhere48);	
	        ig.setBackground(null);
	        ig.setTextColor(Color.parseColor("#0000aa"));
	        ig.setTextSize(10);
	        ig.setContentPadding(2, 0, 2, 0);
	        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ig.makeIcon(name)));
	        map.addMarker(markerOptions);		
		} catch(Exception ex) {
		}
	}
	
	/**
	 * Asks the recognizer for zh-tw with a web-search model and up to three results, with a prompt
	 * of example sentences for the railway type. If no recognizer is installed, a toast says so.
	 */
	public void speechRecognition() {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw");
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
			if(mTrailType.equals("TRA")) {
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "請問你要到哪裡(例如)\n\n到瑞芳\n台北到台南\n下午4點到台中的自強號");				
			} else {
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "請問你要到哪裡(例如)\n\n到台中\n台北到新竹\n下午2點到台中");
			}
			
			startActivityForResult(intent, RESULT_SPEECH);
		} catch (ActivityNotFoundException a) {
		    ToastCompat.makeText(getApplicationContext(),
		        "Recognizer not present", Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {			
		} catch (Throwable e) {
			e.printStackTrace();			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==RESULT_SPEECH) {
			if (resultCode == RESULT_OK) {
				showADS();
				// All matches go to IntentionParser with sp. The parsed info is flattened into the
				// same four-element list that performQuery builds, using the first space-separated
				// token of time as the date: time 'D T' gives date 'D', and the full 'D T' is
				// later the scroll reference.
				ArrayList<String> matches = data.getStringArrayListExtra(
	               RecognizerIntent.EXTRA_RESULTS);
				if(matches!=null && matches.size()!=0) {
					String top1=matches.get(0);
					ToastCompat.makeText(mContext, top1,Toast.LENGTH_SHORT).show();
					IntentionParser ip = new IntentionParser();
					TrainInfo trainInfo = ip.parseSentence(sp, matches);
		
					ArrayList<String> stationCandidate = new ArrayList<String>();
					if(trainInfo!=null) {
						stationCandidate.add(trainInfo.fromStation);
						stationCandidate.add(trainInfo.toStation);
						// An empty time still splits into one empty token, and that empty date
						// falls back to today below.
						String[] temp = trainInfo.time.split(" ");
						if(temp.length>0) {
							stationCandidate.add(temp[0]);
						} else {
							stationCandidate.add("");
						}
						stationCandidate.add(trainInfo.trainClass);
					}
					
					// Only a parse with at least one station is used. A null parse leaves the list
					// empty, and the apology is shown instead.
					if(stationCandidate.size()==4 && (stationCandidate.get(1).isEmpty()==false ||
							stationCandidate.get(0).isEmpty()==false)) {
						String station1=stationCandidate.get(0);
						String station2=stationCandidate.get(1);
						String speechDate=stationCandidate.get(2);
						if(speechDate.isEmpty()==false) {
							selectedDate=speechDate;
						} else {
							selectedDate=getToday();
							stationCandidate.set(2, selectedDate);
						}

						ActionBar bar = getActionBar();				
						bar.setTitle(selectedDate + " " + translation(TrainSchedule));
						
						// With no destination, the spoken station opens as a single-station
						// timetable. With no departure, the nearest station is filled in when one
						// was located.
						if(station2.isEmpty()) {
							changeStation(station1);
						} else {
							if(station1.isEmpty() && nearStationIndex!=-1) {
								ArrayList<String> allTrainStation = GetTRAInfo.getAllTrainStation();
								station1 = allTrainStation.get(nearStationIndex);
								stationCandidate.set(0, station1);
							} 
							showADS();
							mCurrentStation=station1;
							edTrainStart.setText(station1);
			                edTrainEnd.setText(station2);

			                processTwoStationTrainInfo(stationCandidate,trainInfo.time);							
						}
					} else {
						showTrainIntroduction(top1,"抱歉 輸入句子無法理解 請再重說一次");
					}
				}
				}
			}  else if(requestCode==RESULT_STATION) {
				if (resultCode== RESULT_OK) {
					try {
						// Map-picker result: after closing the picker dialog, the chosen StopName
						// is applied just as a pick from the picker's own lists would be.
						String station = data.getStringExtra("StopName");
						dialog.dismiss();
			        	if(mTrainStationType==2) {
			        		changeStation(station);	        		
			        	} else {
				        	if(mTrainStationType==0) {
				        		edTrainStart.setText(station);
				        	} else {
				        		edTrainEnd.setText(station);
				        	}		        	
				        	performQuery(false);
			        	}
					} catch(Exception ex) {					
					}
				}				
			}
	}
	
	public void processTwoStationTrainInfo(ArrayList<String> candidate,String planTime) {
		// Starts a two-station query unless one is already running. Index 2 of candidate is the
		// date used to choose the progress layout.
		if(reEntry==false) {
			ProcessTwoStationTask psTask=new ProcessTwoStationTask(planTime,candidate.get(2));
			psTask.execute(candidate);
		}
	}

	/**
	 * Resolves both station names to ids and downloads the trains between them for the date at
	 * index 2. The ids are kept in fields because onPostExecute passes them to the seat and fare
	 * tasks; if either id is null, the result is null and those tasks fetch nothing.
	 */
	private class ProcessTwoStationTask extends AsyncTask<ArrayList<String>, Void, JSONArray> {
        public String planTime;
        public String startStationId;
		public String endStationId;
		public ArrayList<String> stationNameList;
        boolean bLongDownload=false;

        public ProcessTwoStationTask(String planTime,String date) {
        	this.planTime = planTime;
        	if(mTrailType.equals("HSR")) {
        		bLongDownload=false;        		
        	} else {
				if(GetTRAInfo.checkDateDataExist(dbFile, date,true)==false) {
	        		bLongDownload=true;
				}        		
        	}
        }

        @Override
        protected void onPreExecute() {
        	// Set in onPreExecute, which execute() runs synchronously on the UI thread, so reEntry
        	// is already true when execute() returns.
        	reEntry=true;
    		barProgressDialog = ProgressDialog.show(TrainActivity.this, null, null,true);
    		barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    		if(bLongDownload) {
    			if(mLanguage.equals("En")) {
					barProgressDialog.setContentView(R.layout.progress_bar_downloadlongen);
    			} else {
    				barProgressDialog.setContentView(R.layout.progress_bar_downloadlong);
    			}
    		} else {
				barProgressDialog.setContentView(R.layout.progress_bar);        			
    		}
        }

        // Do the long-running work in here
        protected JSONArray doInBackground(ArrayList<String>... param) {
            stationNameList = param[0];
            startStationId = GetTRAInfo.getTrainStationId(stationNameList.get(0));
            endStationId = GetTRAInfo.getTrainStationId(stationNameList.get(1));
            String additonalInfo=stationNameList.get(3);
            
        	if(startStationId!=null && endStationId!=null) {        		
        		return GetTRAInfo.downloadTwoStationDateTraInfo(startStationId, endStationId, stationNameList.get(2),
        				zipFile,zipFolder,dbFile,true);        		
        	}
            return null;
        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(JSONArray jArray) {
			if(barProgressDialog != null && barProgressDialog.isShowing()) {
				barProgressDialog.dismiss();
			}
			String trainClass=stationNameList.get(3);
			// Cleared before the rebuild, so that when the result is null the seat and fare tasks
			// have no list to update.
			adapter=null;
        	showTwoStationTrainnoSchedule(jArray, trainClass, planTime);
        	
    		// Seat availability is fetched only for THSR and only for today's date; fares are
    		// fetched after every query.
    		if(mTrailType.equals("THSR") && selectedDate.equals(getToday())) {
	        	new DownloadAvailableSeat(startStationId,endStationId).execute("");         		
    		}
    		
    		new DownloadPriceInfo(startStationId,endStationId).execute("");
        	reEntry=false;
        }
    }
	
	/**
	 * A null result leaves the previous list in place. The scroll target is the spoken planTime
	 * when one is given, otherwise 'now' from calendar in 'yyyy-MM-dd HH:mm'.
	 */
	public void showTwoStationTrainnoSchedule(JSONArray jArr,String trainClass,String planTime) {	
		if(jArr!=null) {
			adapter = new AdaptorTrainStation(mActivity,selectedDate,
					jArr,2,mTrailType,trainClass,mLanguage);	
			lvDetailInfo.setAdapter(adapter);
			lvDetailInfo.setOnItemClickListener(lvClickTrainno);
			lvDetailInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvDetailInfo.setItemsCanFocus(true);
			
			String now;
			if(planTime.isEmpty()) {
				now = calendar.get(Calendar.YEAR) + "-" +
					String.format("%02d",calendar.get(Calendar.MONTH) + 1) + "-" +
					String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH)) + " " +
					String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
					String.format("%02d",calendar.get(Calendar.MINUTE)); 
			} else {
				now=planTime;
			}			
			int newIndex = adapter.getNearNowTrainIndex(now);
			lvDetailInfo.setSelection(newIndex);			
		}
	}
	
	/**
	 * Applies the route from the SPECIFY extras once station data has loaded. Class '1' selects
	 * seat trains, '2' non-seat trains and anything else all. An empty destination opens the start
	 * station's timetable instead. Exceptions silently cancel the route.
	 */
	public void startSpecifySchedule() {
		try {
			edTrainStart.setText(mSpecifyFromStation);
	        edTrainEnd.setText(mSpecifyToStation);
	        
	        int type=R.id.rdTrainTypeAll;
	        if(mSpecifyType.equals("1")) {
	        	type=R.id.rdTrainTypeSeat;
	        } else if(mSpecifyType.equals("2")) {
	        	type=R.id.rdTrainTypeNonSeat;
	        }
	        // As in the favorite handler, a changed setChecked() already starts a query through
	        // clickChangeTrainType, and reEntry then turns the following performQuery into a
	        // no-op.
	        ((RadioButton)findViewById(type)).setChecked(true);
	
	        if(mSpecifyToStation==null || mSpecifyToStation.isEmpty()) {
	            llChooseStartEnd.setVisibility(View.GONE);
	            llChooseOtherStation.setVisibility(View.VISIBLE);
	            changeStation(mSpecifyFromStation);
	        } else {
	        	llChooseStartEnd.setVisibility(View.VISIBLE);
	            llChooseOtherStation.setVisibility(View.GONE);
	            performQuery(true);
	        }			
		} catch(Exception ex) {					
		}
	}

	/**
	 * Loads the banner at most once while adsShowed is false, and only when the showads string is
	 * '1' and Config.SHOWADS is set. Otherwise it hides the banner on every call.
	 */
	public void showADS() {
		if(getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {		
			if(adsShowed==false) {
				AdView mAdView = (AdView) findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
				adsShowed=true;
			}
		} else {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Makes the same decision for the ad view inside a dialog layout, sending a new request on
	 * each call because that layout is inflated anew for each dialog.
	 */
	public void showADS(View view) {
		try {
			if(mContext.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {		
				AdView mAdView = (AdView)view.findViewById(R.id.adView);
			    AdRequest adRequest = new AdRequest.Builder().build();
			    mAdView.loadAd(adRequest);				
			} else {
				AdView mAdView= (AdView)view.findViewById(R.id.adView);
				mAdView.setVisibility(View.GONE);
			}				
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Scans linearly for the station with the smallest GPSDistance to the point. Stations without
	 * info are skipped, and the strict comparison keeps the earlier index on ties. Returns -1 when
	 * the list is missing or no station has info.
	 */
	public int locateNearestStation(double lat,double log) {	       
        int nearestStationIndex=-1;
		ArrayList<String> allStation = GetTRAInfo.getAllTrainStation();
		if(allStation==null) {
			return -1;
		}
		
        double minDis = 999999999;
        for(int i = 0;i<allStation.size();i++) {
        	String station = allStation.get(i);
			TrainStationInfo tsi = GetTRAInfo.getTrainStationInfo(station);
			if(tsi!=null) {
				double dis = GPSDistance.GetDistance(lat, log, tsi.lat, tsi.log);
	            if (dis < minDis) {
	                minDis = dis;
	                nearestStationIndex = i;
	            }				
			}
        }
        return nearestStationIndex;
	}	

	/**
	 * Records the nearest station's index and name and sets the tap-to-show message. Without
	 * position extras, lat and log are 0.0, and the search still picks the station closest to that
	 * point.
	 */
	public void showNearStationMsg() {
        ArrayList<String> allStation = GetTRAInfo.getAllTrainStation();
        if(allStation==null || allStation.size()<=0) {
        	return;
        }

        nearStationIndex=locateNearestStation(lat, log);
        if(nearStationIndex>=0) {
        	mMainStation = allStation.get(nearStationIndex);
	    	tvTrainStationMsg.setText(translation("顯示") + " " + mMainStation + 
	    			" " + translation("站時刻表"));
        }
    }
	
	View.OnClickListener clickNearStation = new View.OnClickListener(){
		@Override
		public void onClick(View v) {    
			if(mMainStation!=null) {
				changeStation(mMainStation);
			}
		}
	};
	
	/**
	 * In Chinese mode str is returned unchanged. Otherwise a hit in spTranslation joins its words
	 * with single spaces, so ['A','B'] gives 'A B'. A miss falls back to the station translation,
	 * then to str itself.
	 */
	public String translation(String str) {
		String newstr;
		if(mLanguage.equals("Zh_tw")) {
			newstr=str;
		} else {
			HashMap<String, ArrayList<String>> synSet = spTranslation.getSynonymSet();
			ArrayList<String> temp= synSet.get(str);
			if(temp!=null) { 
				StringBuilder sb = new StringBuilder();
				for(String cstr:temp) {
					if(sb.toString().isEmpty()==false) {
						sb.append(" ");
					}
					sb.append(cstr);
				}
				newstr=sb.toString();
			} else {
				String stationTranslation=GetTRAInfo.getStationTranslation(str);
				if(stationTranslation==null) {
					newstr=str;
				} else {
					newstr=stationTranslation;
				}
			}			
		}
		
		return newstr;
	}

	/**
	 * Rewrites spStation's keys and station lists for non-Chinese languages. Each key is a
	 * two-character prefix plus a station name; the prefix is kept and the name translated, so
	 * 'pqName' becomes 'pq' plus translation('Name'). The loop runs over a copy of the key set
	 * because the map is changed inside it.
	 */
	public void translateStation() {
		if(mLanguage.equals("Zh_tw")==false) {
			HashMap<String, ArrayList<String>> stationMap=spStation.getSynonymSet();
			Set<String> keySet=stationMap.keySet();
			HashSet<String> oldKeySet = new HashSet<String>(keySet);
			
			for(String oldKey:oldKeySet) {
				ArrayList<String> temp = stationMap.get(oldKey);
				ArrayList<String> translatedStations = new ArrayList<String>();
				for(String text:temp) {
					text=translation(text);
					translatedStations.add(text);
				}
				String oldStation = oldKey.substring(2);
				String newKey=translation(oldStation);
				stationMap.remove(oldKey);
				stationMap.put(oldKey.substring(0,2)+newKey, translatedStations);
			}
		}
	}        

	/**
	 * Lists the saved routes of the current railway type under a header row. Stored entries look
	 * like 'type|from@to@class'; only entries of this type with three fields are kept, each shown
	 * as 'from@to@class$label', where label is the translated class name.
	 */
	public void showFavorite() {
		showADS();
		ArrayList<String> favoriteTrain = FavoriteTrain.readFavoriteTrain(mLanguage);
		ArrayList<String> favoriteList = new ArrayList<String>();
		String title=translation("起始車站") + "@" + translation("到達車站") + 
        		"@"+ translation("刪除")+"$"+translation("車種");
		favoriteList.add(title);
		for(String s:favoriteTrain) {
			String[] temp0=s.split("\\|");
			if(temp0.length==2 && temp0[0].equals(mTrailType)) {
				String[] temp=temp0[1].split("@");
				if(temp.length==3) {
					String type=temp[2];
					String typeStr=translation("所有車種");
					if(type.equals("1")) {
						typeStr=translation("對號列車");
					} else if(type.equals("2")) {
						typeStr=translation("非對號列車");
					}
					favoriteList.add(temp[0] + "@" + temp[1] + "@" + type+"$"+typeStr);
				}
			}			
		}
       
		AdaptorTrainFavorite adaptor = new AdaptorTrainFavorite(mActivity, mTrailType, favoriteList, 
			translation("將目前搜尋路線加至常用路線"),mLanguage);
		lvDetailInfo.setAdapter(adaptor);
		lvDetailInfo.setOnItemClickListener(lvClickFavoriteTrain);
		lvDetailInfo.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvDetailInfo.setItemsCanFocus(true);
	}    

	/**
	 * Saves a route through FavoriteTrain as 'type|start@end@class'. With station null, both
	 * buttons are used and nothing is saved unless both are set; class is 1 or 2 only for TRA with
	 * a filter chosen, so TRA, A, B and seat give 'TRA|A@B@1'. A station argument saves
	 * 'type|S@S@0'.
	 */
	public void addFavoriteTrain(String station) {
		String start = edTrainStart.getText().toString();
		String end = edTrainEnd.getText().toString();
        int selType=0;
        if(station==null) {
			if(start.isEmpty() || end.isEmpty()) {
				return;
			}        	
        	if(mTrailType.equals("TRA")) {
		        int id = rg.getCheckedRadioButtonId();
		        if(id==R.id.rdTrainTypeSeat) {
		        	selType=1;
		        } else if(id==R.id.rdTrainTypeNonSeat) {
		        	selType=2;
		        }
        	}	    	
        } else {
			start=station;
			end=station;
		}
		FavoriteTrain.add(mTrailType + "|" + start + "@" + end+ "@"+selType,mLanguage);	
	}
	
	/**
	 * Puts a saved two-station route back into the buttons without querying. The first pass
	 * prefers a route starting at preferredFromStation; the second takes the first valid route of
	 * this type. Entries whose start equals their end, written for single stations, are skipped in
	 * both passes.
	 */
	public boolean autoShowLastFavoriteTrain(String preferredFromStation) {				
	    ArrayList<String> favoriteTrain = FavoriteTrain.readFavoriteTrain(mLanguage);
        if(favoriteTrain==null || favoriteTrain.size()==0) {
        	return false;
        }

        boolean bFound=false;
        String start="";
        String end="";
        String type="";
        for(String s:favoriteTrain) {
        	String[] temp0=s.split("\\|");
			// format: trailType|from@to@type
        	if(temp0.length==2 && temp0[0].equals(mTrailType)) {
				String[] temp=temp0[1].split("@");
				if(temp.length==3) {
		        	start=temp[0];
		        	end=temp[1];
		        	if(start.equals(end)) {
		        		continue;
		        	}
		        	type=temp[2];	        	
					if(start.equals(preferredFromStation)) {
						bFound=true;
						break;
					}			
				}
        	}	        	
        }
        
        if(bFound==false) {
	        for(String s:favoriteTrain) {
	        	String[] temp0=s.split("\\|");
	        	if(temp0.length==2 && temp0[0].equals(mTrailType)) {
					String[] temp=temp0[1].split("@");
					if(temp.length==3) {
			        	start=temp[0];
			        	end=temp[1];
			        	type=temp[2];	        	
			        	if(start.equals(end)==false) {
							bFound=true;
							break;
						}			
					}
	        	}	        	
	        }        	        	
        }
        
        if(bFound==false) {
        	return false;
        }

		edTrainStart.setText(start);
        edTrainEnd.setText(end);
        int selType=R.id.rdTrainTypeAll;
        if(type.equals("1")) {
        	selType=R.id.rdTrainTypeSeat;
        } else if(type.equals("2")) {
			selType=R.id.rdTrainTypeNonSeat;
		}
        // Checked without clickChangeTrainType, so restoring the filter starts no query.
        rg.setOnCheckedChangeListener(null);
        rg.check(selType);
        rg.setOnCheckedChangeListener(clickChangeTrainType);
        return true;
    }

	/**
	 * Logs the visit with code 5, the first city id, the serial number, the railway type and the
	 * position; failures are ignored.
	 */
	public void writeRouteLog(String traType) {
		try {
			if(Config.cityId!=null && Config.cityId.size()>0) {
				Cc.writeRouteLog(5, Config.cityId.get(0), Config.mSerialNo, traType, "", lat, log);
			}
		} catch(Exception ex) {
		}
	}

	/**
	 * Logs the selected train through WriteOrderLog, then opens TrainMapActivity with the route,
	 * train number, date and an order address chosen by type and language. Non-TRA stations are
	 * sent as indices into the sorted station keys, as clickCheckSeat does.
	 */
	public void startOrderTicket(String personalId) {
		WriteOrderLog.writeOrderInfo(selectedDate, mSelectedTrainStation, mTrailType, mLanguage);
		Intent intent = new Intent(mContext,TrainMapActivity.class);
		if(mTrailType.equals("TRA")==false) {
			ArrayList<String> allStation = new ArrayList<String>();
			allStation.addAll(spStation.getSynonymSet().keySet());
			Collections.sort(allStation, new Comparator<String>(){
				public int compare(String object1, String object2) {
					return object1.compareTo(object2);
				}
			});
			
			int startIndex=-1;
			for(int i = 0;i<allStation.size();i++) {
				if(allStation.get(i).contains(mFromStation)) {
					startIndex=i;
					break;
				}					
			}
			int endIndex=-1;
			for(int i = 0;i<allStation.size();i++) {
				if(allStation.get(i).contains(mToStation)) {
					endIndex=i;
					break;
				}					
			}
			intent.putExtra(FROMSTATION,""+startIndex);
			intent.putExtra(TOSTATION,""+endIndex);				
		} else {
			intent.putExtra(FROMSTATION,mFromStation);
			intent.putExtra(TOSTATION,mToStation);				
		}

		intent.putExtra(PERSONALID,personalId);
		intent.putExtra(TRAINNO,mTrainNo);
		intent.putExtra(SCHEDULEDATE,selectedDate);
		intent.putExtra(TRAILTYPE,mTrailType);
		intent.putExtra("Language", mLanguage);

		String orderTicket;
		if(mTrailType.equals("TRA")) {
			if(mLanguage.equals("Zh_tw")) {
				orderTicket = "http://railway.hinet.net/ctno1.htm";
			} else {
				orderTicket = "http://railway.hinet.net/etno1.htm";
			}
		} else {
			orderTicket = "https://irs.thsrc.com.tw/IMINT/";
		}
		intent.putExtra(ORDERURL,orderTicket);

		mContext.startActivity(intent);
	}

	public void orderTicket() {
		startOrderTicket("");
	}

	/**
	 * Downloads a train's stop list, delay info and fares and shows them with showTrainnoSchedule.
	 * Its own mFromStation and mToStation hide the activity fields of the same name, so here they
	 * hold the tapped row's start and end stations.
	 */
	private class ProcessTrainnoTask extends AsyncTask<String, Void, JSONObject> {
        String mFromStation;
        String mToStation;
        boolean bLongDownload=false;

        public ProcessTrainnoTask(String fromStation,String toStation) {
            mFromStation=fromStation;
            mToStation=toStation;
        	if(mTrailType.equals("HSR")) {
        		bLongDownload=false;        		
        	} else {
				if(GetTRAInfo.checkDateDataExist(dbFile, selectedDate,true)==false) {
	        		bLongDownload=true;
				}        		
        	}
        }

        @Override
        protected void onPreExecute() {
    		barProgressDialog = ProgressDialog.show(TrainActivity.this, null, null,true);
    		barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    		if(bLongDownload) {
    			if(mLanguage.equals("En")) {
					barProgressDialog.setContentView(R.layout.progress_bar_downloadlongen);
    			} else {
    				barProgressDialog.setContentView(R.layout.progress_bar_downloadlong);
    			}
    		} else {
				barProgressDialog.setContentView(R.layout.progress_bar);        			
    		}
        }

        // Do the long-running work in here
        protected JSONObject doInBackground(String... param) {
            String trainno=param[0];
            
            // Writes the activity's mTrainNo from the background thread; the dialog title and the
            // later seat and order actions read it.
            mTrainNo=trainno;
    		JSONArray jArray = GetTRAInfo.downloadTrainIdDateTraInfo(trainno, selectedDate,
    				zipFile,zipFolder,dbFile,true);
    		JSONArray jArray2;
    		// HSR gets an empty delay array, which parsingDelayTime reads as 0.
    		if(mTrailType.equals("HSR")) {
    			jArray2=new JSONArray();
    		} else {
        		jArray2 = GetTRAInfo.downloadDelayInfo(trainno);
    		}
    		
    		String stationId1 = GetTRAInfo.getTrainStationId(mFromStation);
    		String stationId2 = GetTRAInfo.getTrainStationId(mToStation);
    		
    		JSONArray jArray3=GetTRAInfo.downloadTicketInfo(mTrailType,stationId1,stationId2);

    		// The three arrays reach onPostExecute in one JSONObject because the task has a single
    		// result value. A null array leaves its key absent, so getJSONArray throws there and
    		// no dialog is shown.
    		JSONObject jObj = new JSONObject();
    		try {
				jObj.put("trainfo",jArray);
	    		jObj.put("delayinfo",jArray2);
	    		jObj.put("fare",jArray3);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
            return jObj;
        }
 
        // This is called when doInBackground() is finished
        protected void onPostExecute(JSONObject jObj) {
    		if(barProgressDialog != null && barProgressDialog.isShowing()) {
    			barProgressDialog.dismiss();
    		}

    		JSONArray jArray;
    		try {
    			jArray = jObj.getJSONArray("trainfo");
    			JSONArray jArrayDelayInfo = jObj.getJSONArray("delayinfo");
        		JSONArray jArrayFareInfo = jObj.getJSONArray("fare");
    			
        		showTrainnoSchedule(jArray,jArrayDelayInfo,jArrayFareInfo,mFromStation,mToStation);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		// Cleared after the dialog attempt, even when parsing failed, so the next train tap
    		// can load again.
    		bTrainnoInLoading=false;
        }
    }
}
