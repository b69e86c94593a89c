/*
 * Drives a single screen that repeatedly sends data built by JNIDemo to a server on port 8080 at
 * the host given by JNIDemo.getSac(), shows the outcome, and broadcasts a reboot once the server
 * answers PASS or SUCC. A one-second Handler loop downloads the code image, starts an
 * ActivationTask on its schedule, and counts down to the reboot. Button, keyboard and resume
 * events also start the task through asyncProc. The task and the loop coordinate through shared
 * flags: isDone, doreboot, regtested, issleeping and isResume. A first FAIL answer reveals extra
 * input rows, so later requests send the typed code.
 */
package com.normerix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity 
{
	DivisionEditText editcode;
	TextView state, code;
	Button  btn_reboot, btn_cancle;
	Button btncheck1, btncheck2;

	/**
	 * Set to the application context in onCreate and used by the timed loop and the cancel button
	 * for network checks.
	 */
	public static Context mcontext;
	private WifiManager mWifiManager;

	private int EINK_WHITE_SCREEN = 1016, EINK_SYNC_UPDATE = 1018;

	ImageView image;
	private int retry = 0, retryimage = 0;
	private boolean misnetconn = false;

	/**
	 * Every callback posted here runs on the main thread, so the tick code touches views and flags
	 * without handing them to another thread.
	 */
	Handler handler = new Handler();
	private int TIME = 1 * 1000;
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The image field is enabled only after a bitmap was decoded. While it is disabled,
			// the download is retried once every five ticks, when retryimage is back at 0.
			if (retryimage == 0 && !image.isEnabled()) {
				new DownloadImageTask(image).execute("http://" + url0 + ":8080/images/code.png");
			}
			retryimage = (retryimage + 1) % 5;

			try { 
				boolean isnetc = isNetworkConnected(mcontext);
				
				// Sends a request on every thirtieth tick, or at once when the network has just
				// come up (it was down on the last tick and is up now). Nothing is sent while the
				// screen is off, or after a FAIL has set regtested; from then on, only a button or
				// the keyboard's Done starts a request.
				if ( (retry == 0 || (!misnetconn && isnetc))
					 &&! issleeping  
					 && ! regtested
						)	
				{	
					asyncProc(false);
				}
				
				retry = (retry+1) % 30;

				// Remembering this tick's state lets the next tick detect the change from down to
				// up.
				misnetconn = isnetc;
			
			// Re-posting here keeps the tick going. An exception raised earlier in the try block
			// skips the re-post, and the ticks stop.
			handler.postDelayed(this, TIME);
				if (doreboot && isResume) {
					// The post-decrement makes rebootwait=3 fire on the fourth tick while resumed:
					// the counter goes 3, 2, 1, 0, and the reboot fires when it reads 0. It keeps
					// going negative afterwards, so the broadcast repeats on every later resumed
					// tick.
					if (rebootwait-- <= 0) {
						rebootnow(false);
					}
				}	
				
			
			}
			
			
			
			catch (Exception ex)
			{
				 ex.printStackTrace();
				System.out.println("exception...");
			}
		}
	};

	private void asyncProc(boolean immed)
	{
		// After a successful answer (isDone) or while a reboot is pending, no further request is
		// made. A task can still start while another is running, because nothing else blocks it.
		if ( ! isDone && ! doreboot ) 
		{
			state.setText("...");
			// The text passed here is not read by doInBackground, which reads editcode itself.
			new ActivationTask().execute(editcode.getText().toString());
		}
	}
	
	public void startWifiActivity(IBinder winbinder)
	{
    	// Hides the soft keyboard for the given window before the Wi-Fi settings screen covers it.
    	InputMethodManager imm = (InputMethodManager) getSystemService(MainActivity.INPUT_METHOD_SERVICE); 
        if (imm.isActive()) {
        	imm.hideSoftInputFromWindow(winbinder, 0);
        }
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.putExtra("testmode", true);
        startActivity(intent);
	}

	/**
	 * Returns false for a null context or when there is no active network; otherwise it reports
	 * whether the active network is available.
	 */
	public boolean isNetworkConnected(Context context) {

		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();

			if (mNetworkInfo != null) {
				
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}


	/**
	 * The immed flag only controls whether the rebooting text is shown. The intent is sent the
	 * same way in both cases.
	 */
	private void rebootnow(boolean immed)
	{
		if ( immed )
    		state.setText(R.string.rebooting);
        Intent reboot = new Intent(Intent.ACTION_REBOOT);   
        reboot.putExtra("nowait", 1);   
        reboot.putExtra("interval", 3);  
        reboot.putExtra("window", 0);   
        sendBroadcast(reboot);
	}

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Resets every shared flag and counter when the activity is created, so a new instance
        // starts polling and may run the one-time JNIDemo steps again.
        sumBlack0 = sumBlack1 =0;
        regtested = issleeping = doreboot = isDone = false;
        isResume =true;
               
        rebootwait = servernum = 0;
        getimage = getlogo = false;
        mcontext = getApplicationContext();
        
        // UI
        image = (ImageView) findViewById(R.id.imageView);
        
        btn_reboot = (Button) findViewById(R.id.btn_reboot);
        btncheck1 = (Button)findViewById(R.id.buttoncheck1);
        btncheck2 = (Button)findViewById(R.id.buttoncheck2);
        btn_cancle = (Button) findViewById(R.id.btn_cancle);
        editcode = (DivisionEditText) findViewById(R.id.editcode);
        state = (TextView) findViewById(R.id.state);
        code = (TextView) findViewById(R.id.code);
        row2 = (TableRow) findViewById(R.id.row2);
        row3 = (TableRow) findViewById(R.id.row3);
        row4 = (TableRow) findViewById(R.id.row4);
        row5 = (TableRow) findViewById(R.id.row5);
        row6 = (TableRow) findViewById(R.id.row6);
        
        editcode.setOnEditorActionListener(new OnEditorActionListener (){
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(MainActivity.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	                asyncProc(false);
	                handled = true;
	            }
	            return handled;
	        }
       	});
        editcode.setLongClickable(false);
        editcode.setTextIsSelectable(false);
        
        btncheck1.setVisibility(View.VISIBLE);
        btncheck2.setVisibility(View.INVISIBLE);
        
        // Starts in the first-attempt layout: rows 2 to 5 hidden and row 6 shown. A first FAIL
        // answer reverses this in onPostExecute.
        row2.setVisibility(View.GONE);
        row3.setVisibility(View.GONE);
        row4.setVisibility(View.GONE);      
        row5.setVisibility(View.GONE);    
        row6.setVisibility(View.VISIBLE);
        
        // url0 must be set before the first tick, because the loop and both tasks build their URLs
        // from it.
        url0	=  JNIDemo.getSac();
        new DownloadImageTask(image).execute("http://" + url0 + ":8080/images/code.png");
        
        
        mscrollview = (ScrollView)findViewById(R.id.scrollView);
        
        btn_reboot.setOnClickListener(new OnClickListener()
        {    
            @Override
            public void onClick(View v)
            {
            	rebootnow(true);
            }
        });
        btncheck1.setOnClickListener(new OnClickListener()
        {    
            @Override
            public void onClick(View v)
            {
            	asyncProc(true);
            }
        });
        btncheck2.setOnClickListener(new OnClickListener()
        {    
            @Override
            public void onClick(View v)
            {
            	asyncProc(true);
            }
        });
        
        btn_cancle.setOnClickListener( new ButtonClick() );
        
		// Screen on and off broadcasts toggle issleeping, which pauses timed requests while the
		// screen is off.
		IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        
		mScreenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				Log.d("Client","onReceive");
				String action = intent.getAction();
				
				if (Intent.ACTION_SCREEN_ON.equals(action)) {
					issleeping = false;
					Log.d("Client", "screen on");
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					issleeping = true;
					Log.d("Client", "screen off");
				}
			}

		};
		
		Log.d("Client","###registerReceiver");
		registerReceiver(mScreenReceiver, filter);

		// The first tick runs one second after creation.
		handler.postDelayed(runnable, TIME);
		

		mWifiManager = (WifiManager)super.getSystemService(Context.WIFI_SERVICE); 

		boolean isnetc = isNetworkConnected(mcontext);
		
		// Without a network, Wi-Fi is turned on and the settings screen is opened so a network can
		// be chosen.
		if (!isnetc)
		{
		    mWifiManager.setWifiEnabled(true); //打开wifi，设置可用
			startWifiActivity(getWindow().getDecorView().getWindowToken());
		}
    }
    /**
     * Stops the tick loop and releases the receiver registered in onCreate, so neither outlives
     * the activity.
     */
    protected void onDestroy ()
    {
    	handler.removeCallbacks(runnable);
    	unregisterReceiver(mScreenReceiver);
    	super.onDestroy();
    }
    protected void onStop ()
    {
    	// Clearing isResume holds back a pending reboot until the activity comes back to the
    	// foreground.
    	isResume = false;
    	super.onStop();
    }
    protected void onResume()
    {
    	super.onResume();
    	isResume = true;
    	
    	boolean isnetc = isNetworkConnected(this);

    	if (isnetc) {
    		Log.e("Client", "###isNetworkConnected: true");
		} else {
    		Log.e("Client", "###isNetworkConnected: false");
		}
    	// Coming back with a network, for example from the Wi-Fi settings, sends a request at once
    	// instead of waiting for the next scheduled tick, unless a FAIL has already set regtested.
    	if (isnetc && !regtested)
    	{
    		asyncProc(false);
    	}
    }
    
    /**
     * Runs one exchange with the server. The background step returns "ERROR" for any failure, null
     * when JNIDemo builds no JSON, or the flag string from the server. onPostExecute turns that
     * value into the status text and the flags the loop reads.
     */
    class ActivationTask extends AsyncTask
    { 
        String result = "ERROR";
    	@Override
    	protected void onPreExecute()
    	{
    	}
    	
    	public JSONObject getJSON(String jsonString) throws JSONException
   	    {
   	        return new JSONObject(jsonString);
   	    }

    	@Override
    	protected Object doInBackground(Object... params)
    	{
   			// Before the first FAIL, an empty string is sent in place of the typed code.
   			CharSequence input = regtested ? editcode.getText() : "";
   			if ( url0 == null || url0.equals("") ) return result; 
    		
    	    String HTTPCustomer = "http://" + url0 + ":8080/servlet/CustomerServlet";
    	    HttpPost httpRequest = new HttpPost(HTTPCustomer);
    	    List<NameValuePair> params2 = new ArrayList();

    	    // The sumBlack0 counter limits this JNIDemo step to one attempt per activity instance.
    	    if (sumBlack0 < 1) 
    	    {
    	    	if ( JNIDemo.isBlackProc() > 0 )
    	    		JNIDemo.doSumProc(0,0);
    	    	sumBlack0 ++;
    	    }
			String strjson = JNIDemo.getAllJson(input.toString());
			// A null return from here reaches onPostExecute as null, which leaves the status text
			// at "...".
			if ( strjson == null ) return null;
			String strcode = JNIDemo.getAllCode();
			if ( strjson != null ) 
				params2.add(new BasicNameValuePair("json", strjson));
			if ( strcode != null ) 
				params2.add(new BasicNameValuePair("code", strcode));
    	    String strResult = "";
    	    HttpResponse httpResponse = null;
    	    try {
    	        // 设置请求参数项
    	    	
    	        httpRequest.setEntity(new UrlEncodedFormEntity(params2, HTTP.UTF_8));
    	        HttpClient client = new DefaultHttpClient();
    	        // 设置超时参数
                client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
                client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
    	        // 执行请求返回相应

    	        httpResponse = client.execute(httpRequest);
    	    } catch (ClientProtocolException e) {
    	        e.printStackTrace();
    	    } catch (UnsupportedEncodingException e) {
    	        e.printStackTrace();
    	    } catch (IOException e) {
                e.printStackTrace();
    	    }
    	    
    	    if ( httpResponse == null ) 
    	    {
    	    	return result;
    	    }
    	    else if (httpResponse.getStatusLine().getStatusCode() == 200) {
    	        // 若状态码为200 ok
    	        try {
					// If reading the body fails, strResult stays empty, and parsing it below
					// throws a JSONException, which ends as "ERROR".
					strResult = EntityUtils.toString(httpResponse.getEntity());
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
    	    } else {
    	        return result;
    	    }
    	    try
    	    {
	    	    // The outer JSON carries "ret" (Base64, decoded by JNIDemo into an inner JSON with
	    	    // flag, pcbsn and test) and, on success, "enc". A missing key makes getString
	    	    // throw, which is caught below and returns "ERROR".
	    	    JSONObject jsonObject = getJSON(strResult);
	    		
	    		String ret = jsonObject.getString("ret");
	        	if ( ret == null ) return result;
	        	byte[] retdata = Base64.decode(ret.getBytes(), Base64.DEFAULT);
	        	if  ( retdata.length == 0 ) return result;
	        	
	        	String  retdatadec = JNIDemo.getRetDecode(retdata, retdata.length);
	        	if (retdatadec == null) return result;
	        	
	        	JSONObject jsonRet = getJSON(retdatadec);
	        	
	        	String retflag = jsonRet.getString("flag");
	        	if ( retflag == null ) return result;
	        	
	        	String retpcb = jsonRet.getString("pcbsn");
	        	if ( retpcb == null ) return result;

	        	String rettest = jsonRet.getString("test");
	        	if ( rettest == null ) return result;

	        	// Stops with "ERROR" when JNIDemo rejects the returned pcbsn value.
	        	if (JNIDemo.checkRetData(retpcb.getBytes(), retpcb.getBytes().length)==0) 
	        		return result;
	        	
	        	if (rettest.equals("BLACK"))
    	    	{
	        	 // The sumBlack1 counter limits the BLACK step to one call per activity instance.
	        	 if (sumBlack1 < 1) 
		    	 {
		    	    JNIDemo.doSumProc(0, 0); 
		    	    sumBlack1 ++;
		    	 }
    	    	}

	        	// Only the first four characters select the case, so "SUCC12" counts as SUCC. A
	        	// flag shorter than four characters throws here, and the catch turns it into
	        	// "ERROR".
	        	String subretflag = retflag.substring(0, 4);
	        	if ( subretflag.equals("PASS") || (subretflag.equals("SUCC")) )
	        	{	
		        	String serv = jsonObject.getString("enc");
		        	if ( serv == null ) return result;
		        	byte[] data = Base64.decode(serv.getBytes(), Base64.DEFAULT);
		        	if  ( data.length == 0 ) return result;
        	    	
		        	// isDone is set before the data is handed to JNIDemo, so asyncProc starts no
		        	// further requests after this point.
		        	isDone = true;
        	    	JNIDemo.setDataSaved(data, data.length);
		        	return retflag;
	        	}
	        	return retflag;

	    	} catch (JSONException e) {
	    		e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	return result;
    	}
    	
        @Override
        protected void onPostExecute(Object ret)
        {
        	String subresult;
        	// Each answer updates only the state text and the flags. For example, "SUCC12" shows
        	// pass, left, "12", right, then arms a reboot three ticks ahead.
        	String result = (String) ret;
        	if ( result==null ) return;
        	if ( result.equals("") || result.equals("ERROR") )
        	{
        		state.setText(R.string.errornet); 
        		return;
        	}

	       	subresult = result.substring(0, 4);
    		if ( subresult.equals("PASS") || (subresult.equals("SUCC")) )
    		{
       			if ( subresult.equals("SUCC") )
       			{
       				String pass=getResources().getString(R.string.pass);   
       				String left=getResources().getString(R.string.left);   
       				String right=getResources().getString(R.string.right);   
    				subresult = result.substring(4);
    				state.setText(pass + left + subresult + right);
    			}
    			else 
    				state.setText(R.string.pass);
    			
    			// Arms the countdown the tick loop reads. The reboot fires only while the activity
    			// is resumed.
    			rebootwait = 3;
    			doreboot = true;
    		}
    		else
    		{
    			if ( subresult.equals("BUSY") )
    				state.setText(R.string.later); 
    			else if ( subresult.equals("USED") )
    				state.setText(R.string.used); 
    			else if ( subresult.equals("FAIL") )
    			{
    				// The first FAIL switches to the second layout: regtested makes later requests
    				// send the typed code and stops the timed polling, btncheck2 replaces
    				// btncheck1, rows 2 to 5 appear, and row 6 hides. Later FAIL answers only show
    				// fail1.
    				if ( !regtested)
    				{
    			    	regtested = true;
    			    	btncheck1.setVisibility(View.GONE);
    			    	btncheck2.setVisibility(View.VISIBLE);
    			    	
    			    	row2.setVisibility(View.VISIBLE);
    			    	row3.setVisibility(View.VISIBLE);
    			    	row4.setVisibility(View.VISIBLE);      
    			    	row5.setVisibility(View.VISIBLE);    
    			    	row6.setVisibility(View.GONE);
    			    	state.setText(R.string.fail0);
    				}
    				else state.setText(R.string.fail1);
    			}
    			else 
    				state.setText(R.string.errorserver); 
    		}
        }
    

    }
    
    boolean isDone = false, isResume = false, issleeping;
    BroadcastReceiver mScreenReceiver;
    
    TableRow row2, row3, row4, row5, row6;
    
    
    boolean doreboot = false;
    
    /**
     * Loads a bitmap from a URL. It marks the ImageView enabled on success and disabled on
     * failure, and the tick loop uses that state to retry.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            InputStream in=null;
            try {
                in = new URL(urls[0]).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            
            try {
            	// The stream is closed whether or not decoding succeeded; a failure to open leaves
            	// it null.
            	if (in!=null) in.close();
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
        	if (result!=null){
        		bmImage.setImageBitmap(result);
        		bmImage.setEnabled(true);
        	} else {
        		bmImage.setEnabled(false);
        	}
        }
    }
int sumBlack0, sumBlack1;boolean regtested;
String url0;
boolean getimage, getlogo;
ScrollView mscrollview;
int rebootwait, servernum;
    
    class ButtonClick implements OnClickListener
    {
        public void onClick(View v)
        {
        	boolean isnetc = false;
           	// Only the cancel button is handled: it turns Wi-Fi on when there is no network, then
           	// opens the Wi-Fi settings in every case.
           	switch (v.getId()) {           		
                case R.id.btn_cancle:
                	isnetc = isNetworkConnected(mcontext);
                	if (!isnetc)
                	{
                	    mWifiManager.setWifiEnabled(true); //打开wifi，设置可用
                	}
                	startWifiActivity(v.getApplicationWindowToken());
   			
                	break;
           	}
        }
    }
    
}
