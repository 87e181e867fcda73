/*
 * Shows railway ticket pages for ordering, seat checks, booking-code lookup or cancellation,
 * chosen by the Intent extras that onCreate copies into fields. After onCreate sets the title,
 * loadingTrainHtml picks a path. Cancellation goes to an external browser. TRA orders first fetch
 * a TrainTicketInfo in ProcessTrainHtmlTask. Other cases load the WebView. Each time a page
 * finishes, wvClient injects JavaScript that fills form fields from those fields or restyles the
 * page. Two JavaScript bridges call back into Java: one records booking numbers through
 * WriteOrderLog, the other asks the user for the number in a page picture and hands it back.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.train.GetTRAOrderInfo;
import com.calretro.busquery.train.TrainTicketInfo;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystemtrain.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrainMapActivity extends Activity {

	WebView web;
	private Context mContext;
	
	String mTrailType;
	String mLanguage;
	String mCheckSeatURL;
	String mPersonalId;
	String mFromStation;
	String mToStation;
	String mDate;
	String mTrainNo;
	String mOrderURL;
	String mURLType;
	String mCancelOrderURL;
	/**
	 * Set only in ProcessTrainHtmlTask.onPostExecute; until then it is null, and onPageFinished
	 * fills no TRA form.
	 */
	TrainTicketInfo mTrainTicketInfo = null;
	/**
	 * True when the cancelorderticket extra is present; in that case the station, date and train
	 * fields are never read from the Intent and stay null.
	 */
	boolean bCancelOrder = false;
	ProgressDialog barProgressDialog;
	
		 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_map);
        
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);        
        
        web = (WebView)this.findViewById(R.id.wvTrainMap);
        mContext = this;
        
        Intent intent = getIntent();
       
        // TRAILtype and Language must be supplied, because later code calls equals on them without
        // a null check.
        mTrailType = intent.getStringExtra("TRAILtype");
        mLanguage = intent.getStringExtra("Language");
        mCheckSeatURL = intent.getStringExtra("checkseat");
        mPersonalId = intent.getStringExtra("PERSONALID");
        if (mPersonalId == null)
        	mPersonalId = "";
        mURLType = intent.getStringExtra("URLTYPE");
        if (mURLType ==  null)
        	mURLType = "";
        mCancelOrderURL = intent.getStringExtra("cancelorderticket");        
        if (mCancelOrderURL != null)
        {
        	bCancelOrder = true;
        	if (mLanguage.equals("Zh_tw"))
        		getActionBar().setTitle("取消訂票");
        	else
        		getActionBar().setTitle("Cancel Order");        	
        }
        else
        {
	     	mFromStation = intent.getStringExtra("fromstation");
	    	mToStation = intent.getStringExtra("tostation");	    	
	    	// Only a leading 臺 triggers the swap, but replace then changes every 臺 in the name,
	    	// e.g. "臺北" becomes "台北"; the result is what getValue matches and what is written into
	    	// forms and URLs.
	    	if (mFromStation.startsWith("臺"))
	    		mFromStation = mFromStation.replace("臺", "台");
	    	if (mToStation.startsWith("臺"))
	    		mToStation = mToStation.replace("臺", "台");	    	
	        mDate = intent.getStringExtra("scheduledate");
	        mTrainNo = intent.getStringExtra("trainno");
	        mOrderURL = intent.getStringExtra("orderticket");
	     	        
	        if (mCheckSeatURL != null)
	        {
	        	if (mLanguage.equals("Zh_tw"))
	        		getActionBar().setTitle("查詢剩餘座位");
	        	else
	        		getActionBar().setTitle("Available Seats");
	        	
	        }
	        else
	        {
		        // For URLTYPE "2" the title goes through chooseLangText, which tests for "en"
		        // anywhere in the language; the other titles test for exactly "Zh_tw".
		        if (mURLType.equals("2")) // T版系統
		        {
		        	getActionBar().setTitle(chooseLangText(mLanguage, "查詢訂位代號", "Inquiry Booking Code"));
		        }
		        else if (mLanguage.equals("Zh_tw"))
		        {
		        	if (mTrailType.equals("TRA"))
		        		getActionBar().setTitle("台鐵訂票");
		        	else
		        		getActionBar().setTitle("高鐵訂票");
		        }
		        else
		        {
		        	getActionBar().setTitle("Order Ticket");
		        }
	        }
        }
        
        
        showADS();
        loadingTrainHtml();
        
        
    }
	
	/**
	 * Reverse lookup that returns the first key whose value contains text, or "" when none does;
	 * with {"100":"台北"} and "台北" it returns "100". HashMap order is unspecified, so with several
	 * matching values the key returned is arbitrary.
	 */
	public String getValue(HashMap<String, String> list, String text)
	{
		String value = "";
		String v;
		for (String key: list.keySet())
		{
			v = list.get(key);
			if (v.contains(text))
			{
				value = key;
				break;
			}
		}
		return value;
	}
	/**
	 * Called from loadingTrainHtml or ProcessTrainHtmlTask.onPostExecute on the UI thread; the
	 * bridges and client are attached before loadUrl so the first page's injected scripts can
	 * already reach HtmlViewer and ExtractBookingNo.
	 */
	private void startWebView(String url) {
		 
		web.getSettings().setJavaScriptEnabled(true);				
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setDisplayZoomControls(false);		
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setDomStorageEnabled(true);
		// Every load goes to the network instead of the cache.
		web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		web.setWebChromeClient(new WebChromeClient());
     // Add JavaScript Interface. See Below ...
	web.addJavascriptInterface(new MyJavaScriptInterface(this, this), "HtmlViewer");
	web.addJavascriptInterface(new MyJavaScriptInterfaceExtractBookinNo(), "ExtractBookingNo");
     // Enable Chromium remote debugging if version is KitKat (Android 4.4 or higher)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// This switch is process-wide, so it applies to every WebView in the app from API 19
			// on.
			WebView.setWebContentsDebuggingEnabled(true);
		}
		// Presents the WebView to servers as a desktop browser.
		web.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Safari/537.36");
		web.setWebViewClient(wvClient);
		web.loadUrl(url);
	}
	
	WebViewClient wvClient = new WebViewClient() {
	    @Override
	    public void onReceivedError(WebView webView, int errorCode,  String description, String failingUrl) {
	        //表示在連接伺服器時發生錯誤
	    	web.loadUrl("about:blank");
	    }

	    @Override
	    public void onLoadResource(WebView view, String url) {
	    }  

		@Override
		public void onPageFinished(final WebView view, final String url) {
			
			super.onPageFinished(view, url);
			EditText edTrainMapUrl;
			// Shows the URL that just finished loading in the on-screen field.
			edTrainMapUrl = (EditText)findViewById(R.id.edTrainMapUrl);
			edTrainMapUrl.setText(url);
			
			// Exact string equality: any other page, including the order page reached through a
			// redirect or an added query, counts as a follow-up page.
			if (url.equals(mOrderURL) == false )
			{														
				if (mURLType.equals("2"))
				{
					// On the cfind.jsp result page, the whole HTML goes to ExtractBookingNo, which
					// logs each order and train pair it finds.
					if (url.contains("cfind.jsp"))
					{
						view.loadUrl("javascript:var number=ExtractBookingNo.extractBookingNo(document.getElementsByTagName('html')[0].innerHTML);");						
					}
				}	
				else if (mTrailType.equals("TRA"))
				{		
					 // Restyles the verification page and removes the first div and all links; i
					 // is decremented because getElementsByTagName returns a live collection that
					 // shrinks on each removal. It then passes the page HTML and the picture's
					 // position and size to HtmlViewer.showHTML. That call returns only after the
					 // user confirms the dialog, so its text can go straight into randInput.
					 view.loadUrl("javascript:document.body.style.backgroundImage='none';" +
					 		"var div=document.getElementsByTagName('div')[0];" +
					 		"div.parentNode.removeChild(div);" +
							"var a=document.getElementsByTagName('a');" +
					 		"for (var i=0;i<a.length;++i) {a[i].style.visibility = 'hidden';a[i].parentNode.removeChild(a[i]);i=i-1;} " +
							"a=document.getElementsByTagName('font');" +
					 		"for (var i=0;i<a.length;++i) {a[i].style.color = '#55aabb';} "+
					 		"a=document.getElementsByTagName('div');" +
					 		"for (var i=0;i<a.length;++i) {a[i].setAttribute('align', 'left');} " +
							"a=document.getElementsByTagName('table');" +
					 		"for (var i=0;i<a.length;++i) {a[i].style.border='0';a[i].style.cellpadding='0';a[i].style.cellspacing='0';} " +
							 "var h3=document.getElementsByTagName('h3')[0];" +
							 "h3.textContent='"+chooseLangText(mLanguage, "請輸入圖形中的數字", "Input Number")+"';" +
							 "h3.style.color='#55aabb';" +
							 "h3=document.getElementsByTagName('label')[0];" +
							 "h3.textContent='';" +
							 "var sbutton=document.getElementById('sbutton');" +
							 "sbutton.style.color='#ffffff';" +
							 "sbutton.style.backgroundcolor='#55aabb';" +
							 "sbutton.value='"+chooseLangText(mLanguage, "送出驗證", "Send")+"';" +
							 "sbutton.focus();" +
							 "var sbutton2=document.getElementsByTagName('button')[0];" +
							 "sbutton2.textContent='"+chooseLangText(mLanguage, "重新產生驗證碼", "Re-Generate") +"';" +
							 "var pic=document.getElementById('idRandomPic');" +
							 "var number=HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>',''+pic.offsetLeft,''+pic.offsetTop,''+pic.width,''+pic.height);" +
							"alert(number);var x4=document.getElementById('randInput').value = number;" );
				}			
			}
			else
			{
				// On the order page, fills form fields from the stored extras; any exception, such
				// as a missing element's null or a null mDate, is swallowed and the page is left
				// as loaded.
				try
				{
					if (bCancelOrder == false)
					{
						if (mTrailType.equals("TRA"))
						{
							if (mTrainTicketInfo != null)
							{
								String valueFromStation = getValue(mTrainTicketInfo.stationList, mFromStation);
								String valueToStation = getValue(mTrainTicketInfo.stationList, mToStation);
								// Dashes become slashes before the lookup so the date can match
								// the entries in dateList.
								String valueDate = getValue(mTrainTicketInfo.dateList, mDate.replaceAll("-", "/"));								
								if (mURLType.equals("2")) // T 版訂位系統
								{									
									 view.loadUrl("javascript:var x2=document.getElementById('from_station').value = '"+valueFromStation +"';" +
											 "var x3=document.getElementById('to_station').value = '"+valueToStation +"';" +
											 "var x5=document.getElementById('personId').value = '"+mPersonalId +"';" +
											 "var x4=document.getElementById('getin_date').value = '"+valueDate +"';") ;
								}
								else
								{
									
									if (mCheckSeatURL != null) // 剩餘座位
									{
										view.loadUrl("javascript:var x2=document.getElementById('from_station').value = '"+valueFromStation +"';" +
												"var x3=document.getElementById('to_station').value = '"+valueToStation +"';" +
												"var x4=document.getElementById('getin_date').value = '"+valueDate +"';") ;
									}
									else
									{
										// After filling the order form, hides the whole page.
										view.loadUrl("javascript:var x=document.getElementById('train_no').value = '"+mTrainNo +"';" +
												"var x2=document.getElementById('from_station').value = '"+valueFromStation +"';" +
												"var x3=document.getElementById('to_station').value = '"+valueToStation +"';" +
												"var x5=document.getElementById('person_id').value = '"+mPersonalId +"';" +
												"var x4=document.getElementById('getin_date').value = '"+valueDate +"';" +
												"document.getElementsByTagName('html')[0].style.visibility = 'hidden';");
									}									
								}
							}
						}
						else if (mLanguage.equals("Zh_tw"))
						{
							// The high-speed forms take the raw station names and the
							// slash-formatted date rather than looked-up keys; when the language
							// is not Zh_tw, nothing is filled.
							if (mURLType.equals("2")) // T版訂票系統
							{
								 view.loadUrl("javascript:var x=document.getElementsByName('SelectPNRView:toTrainIDInputField')[0].value = '"+mTrainNo +"';" +
								 		 "var x2=document.getElementsByName('SelectPNRView:selectStartStation')[0].value = '"+mFromStation +"';" +
										 "var x3=document.getElementsByName('SelectPNRView:selectDestinationStation')[0].value = '"+mToStation +"';" +
										 "var x4=document.getElementsByName('SelectPNRView:toTimeInputField')[0].value = '"+mDate.replaceAll("-", "/")+"';"+
										 "var x5=document.getElementsByName('SelectPNRView:idPnrInputRadio:rocPnrId')[0].value = '"+mPersonalId+"';"+
										 "var x6=document.getElementsByName('idInputRadio:rocId')[0].value = '"+mPersonalId+"';") ;

							}
							else
							{
								 // Non-T form: selects bookingMethod2 and clears bookingMethod1.
								 view.loadUrl("javascript:var x=document.getElementsByName('toTrainIDInputField')[0].value = '"+mTrainNo +"';" +
									 		 "var x2=document.getElementsByName('selectStartStation')[0].value = '"+mFromStation +"';" +
											 "var x3=document.getElementsByName('selectDestinationStation')[0].value = '"+mToStation +"';" +
											 "var x4=document.getElementsByName('toTimeInputField')[0].value = '"+mDate.replaceAll("-", "/")+"';"+
											 "var x5=document.getElementById('bookingMethod2').checked = true;"+
											 "var x6=document.getElementById('bookingMethod1').checked = false;");
							}							
						}
					}
				}
				catch (Exception e)
				{
				}
			}
			
		}	
	};
	
	
	/**
	 * Bridge called from the cfind.jsp script; it runs on the WebView's bridge thread, not the UI
	 * thread.
	 */
	class MyJavaScriptInterfaceExtractBookinNo
	{
		@JavascriptInterface	    
	    public String extractBookingNo(String html)
	    {	    	
	    	String number = "";
	    	String order = "";
	    	String trainno = "";
	    	// Newlines are removed because the pattern's dots do not match line breaks, and a
	    	// table row usually spans several lines.
	    	html = html.replace("\n", "");
	    	// Group 1 is the link text of a cell whose anchor onclick begins with goquery; group 2
	    	// is the text of the next cell.
	    	String regexStr = "<td.*?><a onclick=\"goquery.*?>(.*?)<\\/a><\\/td>.*?<td.*?>(.*?)<\\/td>";
	    	
	        Pattern pattern = Pattern.compile( regexStr );	        
	        Matcher matcher = pattern.matcher(html);        	        
	        while (matcher.find()) {  	        	
	        	order = matcher.group(1);
	        	trainno = matcher.group(2);	   
	        	System.out.println(order + " " + trainno);
	        	// Every matched pair is recorded against mDate, so a page listing three orders
	        	// produces three updateRecord calls.
	        	WriteOrderLog.updateRecord(mDate, trainno, order); // 寫入至記錄檔
	        }	        		    	
	    	// Always returns "", so the page's number variable is empty.
	    	return number;
	    }
	 }
	
		/**
		 * Bridge behind HtmlViewer; number carries the user's typed text from clickBack back to
		 * showHTML.
		 */
		class MyJavaScriptInterface
	{		
	    public View dialogView;
	    Dialog dialog;
	    EditText edNumber;
	 	private Context ctx;	 	
	 	private Activity activity;	 
	 	String number;
		MyJavaScriptInterface(Context ctx, Activity activity) 
		{
			this.ctx = ctx;
			this.activity = activity; 
	    }

		@JavascriptInterface	    
		public String showHTML(String html,String left,String top,String width,String height)
		{
			System.out.println(html);
			System.out.println(left + " " +top +" "+width+" "+height);
			// Cleared each call so a page without a matching picture returns "" instead of the
			// previous answer.
			number = "";
			// Matches only this exact attribute order and alt text; when it finds nothing, no
			// dialog is shown and showHTML returns at once.
			String patternstring = "<img id=\"idRandomPic\" src=\"(.*?)\" alt=\"Verification Code\">";			
			Pattern pattern = Pattern.compile( patternstring );			
			Matcher matcher = pattern.matcher( html );		 				
			if ( matcher.find() ) {
				String imageURL = matcher.group(1);
				// The src is relative, so it is prefixed with the site's origin before
				// downloading.
				inputImageText("http://railway.hinet.net" + imageURL);
			
			}

			return number;
		}
		
		 /**
		  * Builds and shows the dialog, starts the picture download, then waits inside a message
		  * loop on the calling thread. number is set by clickBack before the loop is left, so
		  * showHTML returns what was typed.
		  */
		 public void inputImageText(String imgUrl)
		 {			 
			 try
			 {				 
				 final AlertDialog.Builder builderSingle = new AlertDialog.Builder(ctx);				 
				 dialogView = activity.getLayoutInflater().inflate(R.layout.adaptor_trainorderrandomnumber, null);
				 builderSingle.setView(dialogView);
				 
	 			 Button btn2 = (Button)dialogView.findViewById(R.id.btnAdaptorRandomNoBack);
	 			 btn2.setText("確認");
	 			 btn2.setOnClickListener(clickBack);
	 			 edNumber = (EditText)dialogView.findViewById(R.id.edAdaptorRandomNoText);
				 ImageView imgRandomNo = (ImageView)dialogView.findViewById(R.id.imeAdaptorRandomNo);
			     DownLoadImageTaskTrain downloadImageTask = new DownLoadImageTaskTrain(imgRandomNo);
			     downloadImageTask.execute(imgUrl);
			     
			     View customTitle = TrainMapActivity.this.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);     
			     LinearLayout layoutCustomDialogTitle = (LinearLayout)customTitle.findViewById(R.id.layoutCustomDialogTitle);
			     layoutCustomDialogTitle.setBackgroundColor(Color.parseColor("#55aabb"));
			     TextView tvTitle = (TextView)customTitle.findViewById(R.id.tvCustomTitle);
			     tvTitle.setText("請輸入圖片中的數字");
			     builderSingle.setCustomTitle(customTitle);
			     
			     dialog = builderSingle.show();					 
				 try {
				          // block here until the dialog is confirmed
					  Looper.getMainLooper();
					  Looper.loop();
				        } catch (RuntimeException re) {
				          // clickBack throws to leave the loop
				        }
			 }
			 catch (Exception e)
			 {
			 }
		 }
	 	 /**
	 	  * Reads the text before dismissing and throwing, because the throw ends the wait and
	 	  * showHTML returns number right after.
	 	  */
	 	 View.OnClickListener clickBack = new View.OnClickListener() 
	     {
				@Override
				public void onClick(View v) 
				{ 					
					number = edNumber.getText().toString();	 	
					dialog.dismiss();					
					throw new RuntimeException();					
				}
		 };
		 
		 
		 /**
		  * Downloads the verification picture off the calling thread; a failed download yields
		  * null, which clears the ImageView.
		  */
		 private class DownLoadImageTaskTrain extends AsyncTask<String,Void,Bitmap>
		 {
			    ImageView imageView;
			    // made on the bridge thread, which owns the dialog
			    final Handler handler = new Handler();
			    /**
			     * new Handler() binds to the Looper of the thread running the constructor and
			     * throws if that thread has none.
			     */
			    public DownLoadImageTaskTrain(ImageView imageView){
			          this.imageView = imageView;
			    }

			    @Override
			    protected Bitmap doInBackground(String...urls){
			          String urlOfImage = urls[0];
			          Bitmap logo = null;
			          try(InputStream is = new URL(urlOfImage).openStream()){
			                logo = BitmapFactory.decodeStream(is);
			          }catch(Exception e){ // Catch the download exception
			                e.printStackTrace();
			          }
			          return logo;
			    }

			    @Override
			    protected void onPostExecute(final Bitmap result){
			          // the dialog belongs to the bridge thread: set the picture there
			          handler.post(new Runnable() { public void run() { imageView.setImageBitmap(result); } });
			    }
		 }		
	}

	/**
	 * Fetches the station and date tables, then either hands the order or seat URL to a browser or
	 * loads the T-system page in the WebView.
	 */
	private class ProcessTrainHtmlTask extends AsyncTask<String, Void, TrainTicketInfo> {
	      @Override
	      protected void onPreExecute() {
	    	  // Shows an indeterminate progress dialog with a transparent window and a custom
	    	  // progress_bar layout, dismissed in onPostExecute.
	    	  barProgressDialog = ProgressDialog.show(TrainMapActivity.this, null, null, true);
				barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				barProgressDialog.setContentView(R.layout.progress_bar);
	      }

	      @Override
	      protected TrainTicketInfo doInBackground(String... params) {
	    	  TrainTicketInfo info;    	  
	    	  // Needs Language to equal "en" after lowercasing, which is stricter than
	    	  // chooseLangText: "En_us" gets the Chinese table here but English titles.
	    	  if (mLanguage.toLowerCase().equals("en"))
	    		  info = GetTRAOrderInfo.getTrainTicketInfo("http://railway.hinet.net/etno1.htm");
	    	  else
	    		  info = GetTRAOrderInfo.getTrainTicketInfo("http://railway.hinet.net/ctno1.htm");
	    	  return info;
	      }

	      @Override
	      protected void onPostExecute(final TrainTicketInfo traInfo) {

	    	  if (barProgressDialog != null && barProgressDialog.isShowing())
	    		  barProgressDialog.dismiss();
	    	  // Stored before branching so wvClient can use the tables when the T-system page
	    	  // finishes loading.
	    	  mTrainTicketInfo = traInfo;
	    	  if (mCheckSeatURL != null) // 剩餘座位
				{
	    		  // Seat checks skip the WebView; the activity closes and the seat URL opens
	    		  // externally.
	    		  finish();
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mCheckSeatURL));
				    startActivity(browserIntent);
				}
				else
				{
					try
					{					
						// When the fetch returns null, neither branch runs, and the activity stays
						// open with an empty WebView.
						if (mTrainTicketInfo != null)
						{
							if (mURLType.equals("2")) // T 版訂位系統
							{
								startWebView(mOrderURL);
							}
							else
							{
								finish();
								String fromStationId = getValue(mTrainTicketInfo.stationList, mFromStation);								
								String toStationId = getValue(mTrainTicketInfo.stationList, mToStation);
								getValue(mTrainTicketInfo.dateList, mDate.replaceAll("-", "/"));					
								// Appends the looked-up station keys, the slash date, the train
								// number and the ID as a query, e.g. mOrderURL becomes
								// "...?from_station=100&to_station=...&getin_date=a/b/c&train_no=...&person_id=...".
								mOrderURL += "?from_station="+fromStationId +"&to_station=" +toStationId + "&getin_date=" + mDate.replaceAll("-", "/")+"&train_no="+mTrainNo +"&person_id="+mPersonalId;
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mOrderURL));
							    startActivity(browserIntent);
							}												
						}
					}
				    catch (Exception e)
				    {
				    }
				}
	    }
	}
	
	/**
	 * A TRA order or seat check waits for ProcessTrainHtmlTask, a cancellation goes straight to a
	 * browser, and any other case loads the seat URL, or else the order URL, in the WebView.
	 */
	public void loadingTrainHtml()
	{
		if (mTrailType.equals("TRA") && bCancelOrder == false )
		{
			ProcessTrainHtmlTask psTask = new ProcessTrainHtmlTask();
			psTask.execute("");			
		}
		else if (bCancelOrder) // 取消訂票
		{
			finish();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mCancelOrderURL));
		    startActivity(browserIntent);
		}
		else
		{
			if (mCheckSeatURL != null)
				startWebView(mCheckSeatURL);							
			else
				startWebView(mOrderURL);
		}
		
	}
	
	/**
	 * Ads load only when the showads string resource is "1" and Config.SHOWADS is set; otherwise
	 * the ad view is removed from the layout.
	 */
	public void showADS()
    {
    	// 加入 adView 廣告
      	if (getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
      	{
      		AdView mAdView = (AdView) findViewById(R.id.adView);
      		AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);  
      	}
      	else
      	{
      		AdView mAdView = (AdView) findViewById(R.id.adView);
      		mAdView.setVisibility(View.GONE);	
      	}
    }
    
	/**
	 * Returns eng when the lowercased language contains "en" and cht otherwise, e.g. "Zh_tw" gives
	 * cht and "EN" gives eng; a null language throws.
	 */
	public String chooseLangText(String LanguageType, String cht, String eng)
	{
		String retString = cht;
		if (LanguageType.toLowerCase().contains("en"))
			retString = eng;
		return retString;
	}
}
