/*
 * Hosts a web portal in a WebView and turns certain page URLs into native actions: Google Play
 * billing, logout and picture upload. onCreate sets up the browser and the toolbar buttons.
 * onPageStarted hands each new URL to proURL, which acts on the number that BasicClass.ProcessURL
 * returns. A purchase runs from goToGoogleplaybuy through the purchase and consume listeners to
 * AndroidCheckOrder, whose worker thread reports back through the static MessageHandler. Static
 * fields (browser, URLs, checkURLA, isgoback) are shared by these callbacks, and isgoback decides
 * whether the back key walks browser history or leaves the activity.
 */
package tw.com.torlabex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;

import tw.com.torlabex.passport.WebAPI;
import tw.com.torlabex.publicClass.RunupAgent;
import tw.com.torlabex.tools.BasicClass;
import tw.com.torlabex.tools.Httpconn;
import tw.com.torlabex.tools.MResource;
import tw.com.torlabex.tools.RunupService;
import jp.co.obranix.framework.iab.IabHelper;
import jp.co.obranix.framework.iab.IabResult;
import jp.co.obranix.framework.iab.Inventory;
import jp.co.obranix.framework.iab.Purchase;

@SuppressLint("ClickableViewAccessibility") public class WebViewActivity extends Activity 
{     
	/**
	 * Holds the worker most recently started by ConnectWEB. Each call replaces it, and
	 * MessageHandler interrupts it once its message has been handled.
	 */
	private static Thread thread ;	
	public static final String TAG ="Grunup_webview";
	public static WebView myBrowser; 
	/**
	 * startURL comes from WebAPI.getLOGINWEB in onCreate. checkURLA is the URL of the first page
	 * start after a reset, used to skip repeated starts. URLString is built by AndroidCheckOrder
	 * for ConnectWEB.
	 */
	public static String startURL,checkURLA,URLString,orderno,orderReq,product_mark,networkstatURL; 
	/**
	 * Request code passed to launchPurchaseFlow; onActivityResult hands that result back to
	 * mHelper.
	 */
	static final int RC_REQUEST = 10001;
	/**
	 * isgoback true lets the back key step through browser history; the billing callbacks clear it
	 * while they run. isok records whether billing setup succeeded.
	 */
	public static boolean isgoback,isok;	
	public static Context context ;
	/**
	 * Request code for the gallery picker, matched in onActivityResult.
	 */
	private static int RESULT_LOAD_IMAGE = 1;	
	/**
	 * Set when the user confirms leaving in ExitWebdialog; onCreate checks it and onDestroy clears
	 * it.
	 */
	public static boolean  isfinish = false; 
    ProgressBar pr ;
   	TextView txv;
    ProgressDialog pDialog ;
    AlertDialog.Builder builder ;
    IabHelper mHelper;
    /**
     * Upload parameters parsed by UploadPIC, kept until the image picker returns and then passed
     * to UploadFile.SendData.
     */
    HashMap<String, String> uploaduserdata ;
	
	/**
	 * Fetches URLString on a new thread and only prints the reply. Success is signalled by putting
	 * the TAG object itself in msg.obj; any exception sends the text "Exception Error" instead.
	 */
	public void ConnectWEB(){
		thread = new Thread(){
			@Override
			public void run(){
				Message msg = new Message(); 
				try {
					Httpconn hc=new Httpconn();
					// URLString must already be set; AndroidCheckOrder sets it just before calling
					// here.
					String req = hc.get_url_contents(URLString, null);
					System.out.println(req);
					msg.obj = TAG ;
				} catch (Exception e) {
					e.printStackTrace();  msg.obj = "Exception Error";
				}
				MessageHandler.sendMessage(msg); 
				}
		  }; thread.start();  
	}

	/**
	 * On success it dismisses the progress dialog that AndroidCheckOrder showed, reloads the start
	 * page, shows a toast and clears history, so the back key cannot return into the payment
	 * pages. Any other message text goes to RunupAgent.OnError.
	 */
	static Handler MessageHandler = new Handler() {			
    	 @Override
		public void handleMessage(Message msg) {
    		// TAG marks a successful order check; anything else is an error text
    		if(msg.obj == TAG)
    		{
    			myBrowser.clearView();
    			BasicClass.progDiaDis();
    			myBrowser.loadUrl(startURL);
    			RunupAgent.toask("儲值完成！");
    			myBrowser.clearHistory();
    			isgoback=false;
    		}else{ 
    			RunupAgent.OnError(msg.obj.toString());
    		}
    		thread.interrupt(); 	 
   		}
    };
    @SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
	@Override 
    protected void onCreate(Bundle savedInstanceState)
    {   
    	// A pending exit from ExitWebdialog is handled on the next creation: the flag is cleared
    	// and finish() is requested.
    	if(isfinish) {isfinish=false;finish();}	
    	// With no network, the else branch at the end only calls super and finishes.
    	if(BasicClass.checkNetwork(TAG)){
    		// requestFeature must run before setContentView, or the platform throws, so it comes
    		// first.
    		getWindow().requestFeature(Window.FEATURE_PROGRESS); 
        	super.onCreate(savedInstanceState); 
        	// The layout id is looked up by name at runtime through MResource.
        	setContentView(MResource.getIdByName(getApplication(), "layout", "runup_webview"));
        	context = this;
        	// The optional "url" extra picks the first page; a null or empty value falls back to
        	// startURL.
        	String url = getIntent().getStringExtra("url");
        	WebAPI api = new WebAPI();
        	startURL = api.getLOGINWEB();
        	if(url == null || url.length() == 0){
        		url = startURL;
        	} 
        	pr = (ProgressBar)findViewById(RunupAgent.getId("progressBar1"));
        	txv = (TextView)findViewById(RunupAgent.getId("protxt"));
        	System.out.println("starturl =  "+startURL);
        	myBrowser=(WebView)findViewById(RunupAgent.getId("webView1"));
        	WebSettings websettings = myBrowser.getSettings();
        	myBrowser.getSettings().setDomStorageEnabled(true);
        	myBrowser.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        	websettings.setJavaScriptEnabled(true);
        	websettings.setAllowFileAccess(true);
        	websettings.setBuiltInZoomControls(true);
	
        	// Passes each touch on to the WebView and resets checkURLA, so the next page start
        	// after user input is processed even if its URL repeats.
        	myBrowser.setOnTouchListener(new View.OnTouchListener() { 
	             public boolean onTouch(View v, MotionEvent event) { 
	                v.onTouchEvent(event);
	                checkURLA=null;
	                return true;
	             } 
	        }); 
        	myBrowser.setWebViewClient(new WebViewClient() 
        	{
        		@Override
        		public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
        		 System.out.println("ssl error"); //拒絕載入憑證有誤的頁面
        		 handler.cancel(); 
        		 } 
        		@Override 
        		public boolean shouldOverrideUrlLoading(WebView view,String url)
        	    {
        			// Keeps every link inside this WebView; returning true stops the platform from
        			// handling the URL itself.
        			view.loadUrl(url);
        			return true ;
        		}
        		@Override
        		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) 
        		{
        			// After a load error the back key may step back to the previous page.
        			isgoback=true;
        			super.onReceivedError(view, errorCode, description, failingUrl);
        		}
        		@Override 
         	    public void onPageFinished(WebView view, String url) 
        		{	
        			if(URLDecoder.decode(url).indexOf("pay-portal.example")>0){ isgoback=false;}
        			else {isgoback=true;} 
        			super.onPageFinished(view, url);	
                }   						
        		@Override 
        		public void onPageStarted (WebView view,String url,Bitmap favicon ) 
        		{
					System.out.println("URL =  "+url);
        			// The first start after a reset stores its URL. A later start with the same
        			// URL returns early, without proURL or super. A different URL is processed,
        			// but checkURLA keeps the first URL until a touch or button clears it.
        			if(checkURLA==null){checkURLA=url;}
        			else if(checkURLA.equals(url)){return ;} 						
        			try {	
        					// proURL may start native actions. Encoding or JSON exceptions are
        					// only printed, and the page load goes on.
        					proURL(url);
        			} catch (UnsupportedEncodingException e) {
        					e.printStackTrace();
        			} catch (JSONException e) {
						e.printStackTrace();
					}
        			super.onPageStarted(view, url, favicon);
        		}						
        	}); 
        	// Asks the user before granting a page's location request. Dismissing the dialog
        	// counts as a denial, and the false third argument means the choice is not remembered.
        	myBrowser.setWebChromeClient(new WebChromeClient(){
        		@Override
                public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) 
        		{				
                     AlertDialog.Builder geoBuilder = new AlertDialog.Builder(WebViewActivity.this);
                     geoBuilder.setTitle("提示");
                     geoBuilder.setMessage(origin + " 要求取得您的位置資訊");
                     geoBuilder.setPositiveButton("允許", new DialogInterface.OnClickListener() {
                    	 public void onClick(DialogInterface dialog, int which) {
                    		 dialog.dismiss();
                    		 callback.invoke(origin, true, false);
                    	 }
                     });
                     geoBuilder.setNegativeButton("拒絕", new DialogInterface.OnClickListener() {
                    	 public void onClick(DialogInterface dialog, int which) {
                    		 dialog.dismiss();
                    		 callback.invoke(origin, false, false);
                    	 }
                     });
                     geoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    	 public void onCancel(DialogInterface dialog) {
                    		 callback.invoke(origin, false, false);
                    	 }
                     });
                     geoBuilder.create().show();
                }
        		@Override
        		public void onProgressChanged(WebView view, int newProgress) {
        			System.out.println("onProgressChanged");
        			// The WebView reports progress from 0 to 100.
        			pr.setProgress(newProgress);				
        			super.onProgressChanged(view, newProgress);
        		}
        		@Override
        		public void onReceivedTitle(WebView view, String title) {
        			txv.setText(title);				
                 	super.onReceivedTitle(view, title);	
        		}
        	});
        	myBrowser.loadUrl(url); 
        	
        	ImageButton backButton = (ImageButton)findViewById(RunupAgent.getId("backButton"));
        	// Press shows the highlighted image. Release restores it and asks for confirmation
        	// through ExitWebdialog. Returning true consumes the touch.
        	backButton.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundDrawable(RunupAgent.getDrawable("back_a"));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundDrawable(RunupAgent.getDrawable("back"));
						ExitWebdialog();
					}
					return true;
				} 
        	});
           
        	ImageButton homeButton = (ImageButton)findViewById(RunupAgent.getId("homeButton"));
			homeButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundDrawable(RunupAgent.getDrawable("home_a"));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Resets checkURLA so the start page is processed again. Returning false
						// leaves the event unconsumed.
						checkURLA=null;
						myBrowser.loadUrl(startURL);
						v.setBackgroundDrawable(RunupAgent.getDrawable("home"));					
					}
					return false;
				}
			});
        	        	
        	ImageButton bnote = (ImageButton)findViewById(RunupAgent.getId("bnote"));
        	bnote.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event){
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						v.setBackgroundDrawable(RunupAgent.getDrawable("note_a"));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Opens the notice page from RunupService.url_notice; checkURLA is reset
						// so that page start is processed.
						myBrowser.loadUrl(RunupService.url_notice);
						checkURLA=null;
						v.setBackgroundDrawable(RunupAgent.getDrawable("note"));
					}
			 	        return false;
				}  
        	});
        
        	ImageButton bvalue = (ImageButton)findViewById(RunupAgent.getId("bvalue"));
        	bvalue.setOnTouchListener(new View.OnTouchListener() {	
		    
        		@Override
        		public boolean onTouch(View v, MotionEvent event){
        			if(event.getAction()==MotionEvent.ACTION_DOWN){
        				v.setBackgroundDrawable(RunupAgent.getDrawable("value_a"));  
        			}   
        			else if(event.getAction()==MotionEvent.ACTION_UP){
        				checkURLA=null;
        				// Opens the service page from RunupService.url_service after the same
        				// checkURLA reset.
        				myBrowser.loadUrl(RunupService.url_service);
        				v.setBackgroundDrawable(RunupAgent.getDrawable("value"));
        			} 
        			return false;
        		}  
        	});	
    	}else{super.onCreate(savedInstanceState);finish();}
    }
    /**
     * Runs only when Play is marked as set up or RunupService.getgoogleplay() returns true. Any
     * earlier helper is disposed first so only one is bound. Setup finishes asynchronously and
     * sets isok; isgoback is set true right after starting, before the outcome is known. CallIAP
     * and goToGoogleplaybuy use mHelper, so this must have run first.
     */
    public void startIBA(){
		if(RunupService.googleplayis_setup || RunupService.getgoogleplay()){
			if(mHelper != null) {mHelper.dispose();mHelper = null;}
			String base64EncodedPublicKey = RunupService.apk_key ;
			mHelper = new IabHelper(RunupAgent.activity, base64EncodedPublicKey);
			mHelper.enableDebugLogging(false);
			Log.d(TAG, "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
			{
				@Override
				public void onIabSetupFinished(IabResult result) 
				{				 
					Log.d(TAG, "Setupfinished.");
					if (!result.isSuccess()) { 
						Log.d(TAG,"Problemsetting up in-app billing: " + result);isok=false;
						return;
					} isok=true;
					Log.d(TAG,"Setup successful. Queryinginventory.");					
				}
			});isgoback=true;
		}
	}
	/**
	 * Needs mHelper from startIBA; the reply arrives in mGotInventoryListener.
	 */
	public void CallIAP(){mHelper.queryInventoryAsync(mGotInventoryListener);}
	/**
	 * Only logs what it finds. isgoback is false while it runs and is set true again only on the
	 * success path.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,Inventory inventory) 
		{		
			isgoback=false;
			Log.d(TAG, "Query inventory finished.");
			if (result.isFailure()) {						
				Log.d(TAG,"Failed to query inventory: "+ result);
			}else{ Log.d(TAG,"Query inventory was successful.");
				if(inventory.hasPurchase(product_mark)){
				}else if (inventory.hasPurchase(product_mark)){
					Log.d(TAG,"查询到有100金币需要恢复");
				}else { Log.d(TAG,"无需要Restore的Order"); }											
				isgoback=true;
			}
		}
	};
	/**
	 * On failure the browser steps back one page and isgoback stays false. On success, a purchase
	 * whose SKU equals product_mark is consumed next, and back navigation is turned on again.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			isgoback=false;
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "+ purchase);
			if (result.isFailure()) {
					Log.d(TAG,"Error purchasing: " + result);
					if(myBrowser.canGoBack()){myBrowser.goBack();}
					return;
			} else { 
				Log.d(TAG, "Purchase successful.");
				if (purchase.getSku().equals(product_mark)||purchase.getSku().equals(product_mark)) {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}isgoback=true;
			}
		}
	};
	/**
	 * A successful consumption of the product_mark SKU moves on to server verification in
	 * AndroidCheckOrder. isgoback is restored whatever the result.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			isgoback=false;Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (result.isSuccess()) {
				if (purchase.getSku().equals(product_mark)||purchase.getSku().equals(product_mark)) { 
						AndroidCheckOrder(purchase);
				}
			}else{ Log.d(TAG,"Error while consuming: " + result); }
			isgoback=true;
		}
	};
	/**
	 * Strips the "PurchaseInfo(type:inapp):" prefix from the purchase's text, URL-encodes the rest
	 * as UTF-8 and appends it to googleplaycheckURL. If encoding throws, the unencoded text is
	 * appended. The progress dialog stays up until MessageHandler handles a success. The method
	 * always returns true.
	 */
	public boolean AndroidCheckOrder(Purchase purchase){
		isgoback=false;
		BasicClass.progDiaShow(this, "儲值驗證中.....");
		orderReq = purchase.toString().replace("PurchaseInfo(type:inapp):","");
		
		try {
			orderReq = URLEncoder.encode(orderReq, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		URLString = RunupService.googleplaycheckURL+orderReq;
		System.out.println(URLString);
		ConnectWEB();
		return true;
	}
    /**
     * Numbers that match no branch do nothing. Types 2 and 6 differ only in starting billing
     * setup; types 4 and 5 set UploadFile.uploadpictype before UploadPIC reads the URL.
     */
    public void proURL(String url) throws UnsupportedEncodingException, JSONException
    { 
    	//1: Google Play purchase 2: load status page and set up billing 3: logout 4: upload picture (type 0) 5: upload picture (type 1) 6: load status page
    	int actionType = BasicClass.ProcessURL(url);
    	System.out.println("--------------------------------") ;
    	if(actionType == 1) 
    	{
    		goToGoogleplaybuy();
    	}
    	else if(actionType == 2) 
    	{
    		myBrowser.loadUrl(networkstatURL);
    		startIBA();
    	}
    	else if(actionType == 3) 
    	{
    		LogOutDialog();    		
    	}
    	else if(actionType == 4) 
    	{
    		UploadFile.uploadpictype = 0;
    		UploadPIC(url);
    	}
    	else if(actionType == 5)
    	{
    		UploadFile.uploadpictype = 1;
    		UploadPIC(url);
    	}
    	else if(actionType == 6)
    	{
    		myBrowser.loadUrl(networkstatURL);
    	}
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	   super.onConfigurationChanged(newConfig);
    }
    /**
     * A picked image is sent with the saved uploaduserdata to UploadFile.SendData, the UploadFile
     * activity is opened and the WebView caches are freed. All results, including the picker's,
     * are then offered to mHelper when it exists; if mHelper is null the method returns without
     * calling super.
     */
    @Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {    		
    		Uri selectedImage = data.getData();
    		System.out.println(selectedImage);
    		UploadFile.SendData(selectedImage,uploaduserdata);   
    		Intent intent = new Intent(WebViewActivity.this, UploadFile.class);
    		startActivity(intent);
    		myBrowser.clearAnimation();
    		myBrowser.freeMemory();
    		myBrowser.destroyDrawingCache();
    		myBrowser.clearHistory();
    		System.gc();
    	}
    	if (mHelper == null) return;
    	if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
	@Override
	public void onDestroy() {
		// Frees the WebView's caches and history, then disposes the billing helper.
		if(myBrowser != null){
		myBrowser.clearAnimation();
		myBrowser.freeMemory();
		myBrowser.destroyDrawingCache();
		myBrowser.clearHistory();
		}
		System.gc();
		isfinish=false;
		if(mHelper != null) {mHelper.dispose();mHelper = null;}
		super.onDestroy();
	}
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean result = true;  
		if ((keyCode == KeyEvent.KEYCODE_BACK)){
	   		if (myBrowser.canGoBack() && isgoback) { myBrowser.goBack(); } 
	   		else {	       			
	   			try {
	   				String  tempURL = URLDecoder.decode(checkURLA);
	   				if (tempURL.indexOf("pay-portal.example")>0){myBrowser.goBack();return result ;}
				} catch (Exception e) {	}	
	       		result = false;
	   		}	    		        	
	   	}else { result = super.onKeyDown(keyCode, event); }
	   	return result;
	} 

	
	/**
	 * On each resume the WebView caches are trimmed and the screen is locked to portrait.
	 */
	protected void onResume() {  
        myBrowser.clearAnimation();
        myBrowser.freeMemory();
        myBrowser.destroyDrawingCache();
        System.gc();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        super.onResume();  
    }

	//==================Show Dialog=======================
	protected void LogOutDialog() {    
		 // Confirming logs out through RunupAgent.onLogOut and closes the activity. Cancelling
		 // steps the browser back one page, away from the URL that opened the dialog.
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	     builder.setMessage("確定登出？") ;  
	     builder.setTitle("game-portal.example");
	     builder.setPositiveButton("登出", new DialogInterface.OnClickListener() {  
	       public void onClick(DialogInterface dialog, int which) {  
	           dialog.dismiss();
	           RunupAgent.onLogOut();
	           finish(); 
	       }  
	  	});  
	      
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
               dialog.dismiss();
               if (myBrowser.canGoBack()) {myBrowser.goBack();} 
            }
        }); 
       builder.create().show();
    }
	/**
	 * BasicClass.getHASH reads the text after '#'. If the URL has no '#', or it is the first
	 * character, a null string is passed. The start page is reloaded, the parsed map is kept for
	 * onActivityResult and the gallery picker is opened.
	 */
	protected void UploadPIC (String url) {
		// the upload parameters follow the '#' in the URL
		url = URLDecoder.decode(url);
		System.out.println(url);
		String HashData = null;
		int URLi = url.indexOf("#");
		if(URLi > 0)
		{
			HashData = url.substring(URLi + 1);
		}
		
		HashMap<String, String> upload_userdata = BasicClass.getHASH(HashData);
		
		String session = BasicClass.getStringToJson(upload_userdata, "sessionid");
		String main_url = URLDecoder.decode(BasicClass.getStringToJson(upload_userdata, "main_url"));
		String basic_id = BasicClass.getStringToJson(upload_userdata, "basic_id");
		String sign =  BasicClass.getStringToJson(upload_userdata, "sign");
		
		System.out.println(main_url);
		System.out.println(basic_id);

		myBrowser.loadUrl(startURL); 
		uploaduserdata = upload_userdata;
				
		Intent i = new Intent(
				Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, RESULT_LOAD_IMAGE);
	}
	//=================== show dialog ================
	protected void ExitWebdialog(){
		 // Confirming sets isfinish, frees the WebView's caches and history, and closes the
		 // activity. Cancelling only closes the dialog.
		 builder = new AlertDialog.Builder(this);  
	     builder.setMessage("確定返回遊戲？") ;  
	     builder.setTitle("提示");
	     builder.setPositiveButton("返回遊戲", new DialogInterface.OnClickListener() {  
	       public void onClick(DialogInterface dialog, int which) {  
	    	   isfinish = true;   
	    	   myBrowser.clearAnimation();
	    	   myBrowser.freeMemory();
	    	   myBrowser.destroyDrawingCache();
	    	   myBrowser.clearHistory();
	    	   System.gc();
	    	   dialog.dismiss();  		    	  
	    	   finish(); 
	    	   finish();
	       }  
	  	});  
	      
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
               dialog.dismiss();
            }
        }); 
        builder.create().show();
        
	}
	
	/**
	 * Shows text in a long toast on this activity.
	 */
	public void toask(final String text){  
	    Toast.makeText(this, text, Toast.LENGTH_LONG).show();  
	}  
	/**
	 * Needs googleplayis_setup and a non-null product_mark. Exceptions from launchPurchaseFlow,
	 * including a null mHelper, are swallowed. The result comes back through onActivityResult to
	 * mPurchaseFinishedListener; without Play set up, only a verbose log is written.
	 */
	public void goToGoogleplaybuy(){
		if(RunupService.googleplayis_setup)
		{
			try {
				if(product_mark != null){mHelper.launchPurchaseFlow(this, product_mark, RC_REQUEST,mPurchaseFinishedListener);}
			} catch(Exception e){}
		}else{
			BasicClass.ShowLog(TAG, "你還沒有安裝  Google Service",  Log.VERBOSE);
		}
	}
}
