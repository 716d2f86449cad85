/*
 * Builds the settings screen from the XML preference resource, fills each preference's summary
 * from its stored value, and reacts when the user edits it. Listeners set up in onCreate open the
 * sync screen, open web pages or start picking a wallpaper image. onSharedPreferenceChanged
 * refreshes summaries and sends broadcasts with action strings such as "theme changed" so other
 * screens can update. A custom wallpaper takes two activity results: the gallery result (request
 * 1) calls performCrop, which records filePath and starts the crop screen (request 2), and that
 * result stores the path under "wallpaper_url". The theme must be applied before super.onCreate,
 * and filePath is kept across recreation through the saved instance state.
 */
package com.lordelio.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.camera.CropImage;
import com.lordelio.android.R;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.model.Contact;
import com.lordelio.android.util.PreferencesUtil;
import com.lordelio.android.util.TelephonyUtil;

import java.io.File;

public class SettingsActivity extends SherlockPreferenceActivity implements OnSharedPreferenceChangeListener
{
	private String TAG="SettingsActivity";
	private PreferencesUtil mPrefs;
	CheckBoxPreference mSendSms;
	ListPreference mContactOrder;
	ListPreference mThemes;
	ListPreference mFont;
	CheckBoxPreference mVibrate;
	Preference mSyncContacts;
	Preference mTerms;
	Preference mPrivacy;
	Preference mAbout;
	Preference mAccount;
	CheckBoxPreference mAutoSync;
	RingtonePreference mAlertTone;
	ListPreference mWallpaper;
	/**
	 * Image chosen in the gallery step, passed to the crop screen by performCrop.
	 */
	private Uri picUri;
	/**
	 * Absolute path of the file the crop screen is told to write. performCrop sets it, instance
	 * state saves and restores it, and onActivityResult reads it when request 2 returns.
	 */
	private String filePath=null;
	
	private ActionBar mActionBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setApplicationTheme reads mPrefs, so mPrefs must be assigned first. setTheme runs before
		// super.onCreate so the theme is in place when the preference views are built.
		mPrefs = PreferencesUtil.getInstance(getApplicationContext());
		setApplicationTheme();
		super.onCreate(savedInstanceState);	
		// The crop result may reach a recreated screen, which reads the path back from here.
		if (savedInstanceState != null) {
			filePath = savedInstanceState.getString("filePath");
		}
		mActionBar = getSupportActionBar();
		mActionBar.setTitle(getString(R.string.settings));
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		 // Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		// auto sync contacts preference
		mAutoSync=(CheckBoxPreference)findPreference("key_contact_auto_sync");
		// By the time of the click the checkbox already holds its new value, so this runs only
		// when the user has just turned auto sync on: it moves to the sync screen and broadcasts
		// "native sync". Turning auto sync off only stores the value.
		mAutoSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	                  if(mAutoSync.isChecked()){
		                    Intent i=new Intent(SettingsActivity.this,SyncActivity2.class);
	  		        	    startActivity(i);
	  		        	    SettingsActivity.this.finish();
	  		        	    Intent intent=new Intent();
	  					    intent.setAction("native sync");
	  					    sendBroadcast(intent);
	                  }
	                  return true;
	              }
	        });
		// account number preference
		mAccount=findPreference("key_oist_number");
		mAccount.setSummary(PreferencesUtil.getInstance(getApplicationContext()).getString("key_auth_user", ""));
		
		// vibration preference
		mVibrate = (CheckBoxPreference)findPreference("key_settings_vibrate");
		
		// Loads the stored auto sync value into the checkbox, defaulting to unchecked when nothing
		// is stored.
		mAutoSync.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_contact_auto_sync",
                false));
		// contact order preference
		mContactOrder=(ListPreference)findPreference("key_settings_contacts_display");
		// getEntry returns the display label that matches the stored value, not the raw value, so
		// the summary shows readable text.
		mContactOrder.setSummary(mContactOrder.getEntry());
		
		// set notification tone
		mAlertTone = (RingtonePreference)findPreference("key_settings_notification_tone");
		mAlertTone.setSummary(getRingtoneTitle(PreferenceManager.getDefaultSharedPreferences(this)));
		
		mWallpaper=(ListPreference)findPreference("key_settings_wallpaper");
		mWallpaper.setSummary(mWallpaper.getEntry().toString());
		// Only the "custom" choice opens an image picker. Returning true lets every new value be
		// saved, so onSharedPreferenceChanged also fires for "custom".
		mWallpaper.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		        if(newValue.equals("custom")){
		        	Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 1 identifies the gallery result in onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"),1);
                	}
		        return true;
		    }
		});
		// sync preference
		mSyncContacts=findPreference("key_settings_sync");
		mSyncContacts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	                    Intent i=new Intent(SettingsActivity.this,SyncActivity2.class);
	                    startActivity(i);
	                    SettingsActivity.this.finish();
	        		    Intent intent=new Intent();
	  			    	intent.setAction("native sync");
	  			    	sendBroadcast(intent);
	                  return true;
	              }
	        });
		// color theme preference
		mThemes=(ListPreference)findPreference("key_settings_themes");
		
		mThemes.setSummary(mThemes.getEntry().toString());
		// font preference
		mFont=(ListPreference)findPreference("key_settings_font_size");
		mFont.setSummary(mFont.getEntry());
		// on shared preference changed
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		mSendSms =(CheckBoxPreference) findPreference("key_settings_send_as_sms");
		
		PreferencesUtil prefs=PreferencesUtil.getInstance(getApplicationContext());
		// SMS sending stays enabled only when telephony is available and the stored carrier
		// (default "OTHER") is in PHCarriers. Otherwise the checkbox is greyed out.
		if(!(Constants.Carrier.PHCarriers.contains(prefs.getString("key_carrier", "OTHER")))||!TelephonyUtil.getInstance(getApplicationContext()).isTelephonyAvailable()){
			mSendSms.setEnabled(false);
		}
		
		mAbout=findPreference("key_settings_about");
		mAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i=new Intent(Intent.ACTION_VIEW);
				Uri u=Uri.parse(getString(R.string.web_about_url));
				i.setData(u);
				startActivity(i);
				return true;
			}
		});
		// privacy policy preference
		mPrivacy=findPreference("key_settings_privacy");
		mPrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i=new Intent(Intent.ACTION_VIEW);
				Uri u=Uri.parse(getString(R.string.web_privacy_url));
				i.setData(u);
				startActivity(i);
				return true;
			}
		});
		
		// terms of service preference
		mTerms=findPreference("key_settings_terms");
		mTerms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i=new Intent(Intent.ACTION_VIEW);
				Uri u=Uri.parse(getString(R.string.web_terms_url));
				i.setData(u);
				startActivity(i);
				return true;
			}
		});
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the listener added in onCreate so the preference store stops calling back into
		// this finished screen.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// filePath is still null here if no crop has started yet.
		outState.putString("filePath", filePath);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the action bar's up arrow is handled, and it closes the screen; the method returns
		// true for every item.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.d("onSharedPreferenceChanged", "change preference");
		findPreference(key);
		// The contact order is set before the summary and the broadcast, so receivers of "display
		// name order changed" already see the new order.
		if (key.equals("key_settings_contacts_display")) {
			Contact.setOrderBy(mContactOrder.getValue());
			mContactOrder.setSummary(mContactOrder.getEntry());
			Intent intent=new Intent();
			intent.setAction("display name order changed");
			sendBroadcast(intent);
		}
		if(key.equals("key_settings_themes")){
			mThemes.setSummary(mThemes.getEntry());
			Intent intent=new Intent();
  			intent.setAction("theme changed");
  			sendBroadcast(intent);
  			// Finishing and restarting with the same intent rebuilds the screen, so
  			// setApplicationTheme applies the newly chosen theme in onCreate.
  			finish();
  			startActivity(getIntent());
		}
		if(key.equals("key_settings_font_size")){
			mFont.setSummary(mFont.getEntry().toString());
			Intent intent=new Intent();
  			intent.setAction("font size changed");
  			sendBroadcast(intent);
		}
		if(key.equals("key_settings_font_size")){
			mFont.setSummary(mFont.getEntry().toString());
		}
		// A 300 ms vibration runs as a sample when vibration is switched on; switching it off does
		// nothing here.
		if(key.equals("key_settings_vibrate")&&mVibrate.isChecked()){
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        v.vibrate(300);
		}
		if(key.equals("key_contact_auto_sync")){
			// Copies the stored value back into the checkbox, defaulting to unchecked.
			mAutoSync.setChecked(sharedPreferences.getBoolean("key_contact_auto_sync",
	                false));
		}
		if(key.equals("key_settings_notification_tone")){
			mAlertTone.setSummary(getRingtoneTitle(sharedPreferences));
		}
		// A wallpaper change reuses the "theme changed" action. A "custom" choice also gets a
		// "wallpaper changed" broadcast later, from onActivityResult.
		if(key.equals("key_settings_wallpaper")){
			Log.d(TAG,"wallpaper:"+mWallpaper.getKey());
			mWallpaper.setSummary(mWallpaper.getEntry().toString());
			Intent intent=new Intent();
  			intent.setAction("theme changed");
  			sendBroadcast(intent);
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d(TAG,"requestCode"+requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	    // A cancelled or failed result from either step is ignored, so the stored wallpaper path
	    // stays as it was.
	    if (resultCode == RESULT_OK) {
	        if (requestCode == 1) {
	            picUri = data.getData();
	            // Gallery result: keep the picked image and start cropping it.
	            performCrop();
	        }
	        else if(requestCode == 2){
	        	// filePath was set by performCrop, or restored from saved state if the screen was
	        	// recreated while cropping.
	        	if(filePath!=null){
	        		File imgFile = new  File(filePath);                     
		        	Log.d(TAG,"filepath "+filePath);
		        	// The path is stored only if the crop screen actually wrote the file, but the
		        	// broadcast below is sent in either case.
		        	if(imgFile.exists()){
		            	 PreferencesUtil.getInstance(this).putString("wallpaper_url", filePath);   
		        	}
		        	
		        	Log.d(TAG,"GetUri "+filePath);
		        	Intent i=new Intent();
		        	i.setAction("wallpaper changed");
		        	sendBroadcast(i);
	        	}
	        }
	    }
	}
	
		private void setApplicationTheme(){
			// Any stored value other than THEME_GO_LIGHT, including a missing value (which
			// defaults to THEME_GO_DARK), selects the dark style.
			String theme=mPrefs.getString("key_settings_themes", Constants.THEME_GO_DARK);
			if (theme.equals(Constants.THEME_GO_LIGHT)) {
				setTheme(R.style.Theme_oistlight);
			} else {
				setTheme(R.style.Theme_oist);
		  	}
		}
		private void performCrop(){
			// The crop size is the display width by the display height less 45; for example, a
			// 480x800 display gives 480 by 755. The same numbers are passed as the aspect extras,
			// so the crop box keeps those proportions.
			Display display = getWindowManager().getDefaultDisplay(); 
			int outputX = display.getWidth();
			int outputY = display.getHeight()-45;
		    try {
		        Intent cropIntent = new Intent(this,CropImage.class);
		        Log.d(TAG,"getpicURi"+picUri.getPath());
		        cropIntent.setType("image/*");
		        cropIntent.setData(picUri);
		        cropIntent.putExtra("aspectX", outputX);
		        cropIntent.putExtra("aspectY", outputY);
		        Log.d(TAG,"aspect ratio"+outputX+" "+outputY);
		        cropIntent.putExtra("outputX", outputX);
		        cropIntent.putExtra("outputY", outputY);
		        cropIntent.putExtra("setWallpaper", false);
		        // The output file is named with the current time in milliseconds plus ".jpg" and
		        // sits in the external storage root. filePath is set before the crop starts so
		        // that onActivityResult can find the file.
		        File file = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath(), String.valueOf(System
						.currentTimeMillis())+ ".jpg");
		        filePath =file.getAbsolutePath();

		        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		        Log.d(TAG,"bitmap cropped");
		        startActivityForResult(cropIntent, 2);
		    }
		    catch (Exception e) {
		        Log.d(TAG,"exception");
		        e.printStackTrace();
		    }
			}
		/**
		 * Returns "Silent" when no tone is stored (empty default). Otherwise it returns the title
		 * RingtoneManager gives for the stored URI, or null when no Ringtone can be made from that
		 * URI.
		 */
		public String getRingtoneTitle(SharedPreferences sharedPreferences) {
			String ringTone =sharedPreferences.getString("key_settings_notification_tone", "");// silent at first
			Log.d(TAG,"ringtone uri"+ringTone);
			String title = null;
			if (ringTone == null || ringTone.length() == 0)
				title = "Silent";
			else {
				Uri ringtoneUri=Uri.parse(ringTone);
				Ringtone r =  RingtoneManager.getRingtone(this, ringtoneUri);
				if (r != null)
					title = r.getTitle(this);
			}
			return title;
		}
}
