/*
 * Runs the first-launch walkthrough: a five-page pager that starts with a splash page, shows three
 * tutorial pages and ends on a login page. Creation builds the pager, puts any saved session into
 * the OAuth options and creates a default checklist on the server when none is stored. The social
 * login buttons open an OAuth popup whose result reaches onFinished; that exchanges the code for a
 * user, saves the session and moves on to MainActivity, which is also where skipping or pressing
 * back leads. The pager is held in a static field so the static page fragments can move it.
 */
package co.uk.elletix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.elletix.data.WhiskAPI;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.helpers.ChecklistHelper;
import co.uk.elletix.helpers.SessionHelper;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.CreateChecklistPost;
import co.uk.elletix.models.OAuthPOST;
import co.uk.elletix.models.User;
import co.uk.elletix.oauthio.OAuth;
import co.uk.elletix.oauthio.OAuthCallback;
import co.uk.elletix.oauthio.OAuthData;
import co.uk.elletix.whisk.MainActivity;
import co.uk.elletix.whisk.WhiskApp;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavaza.whisk.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TutorialActivity extends Activity implements OAuthCallback{

	SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Static so that PlaceholderFragment, a static nested class, can reach it from the splash
	 * page's click listener.
	 */
	static ViewPager mViewPager;
	Context cxt;

	OAuth oauth;
	/**
	 * Built once in onCreate and passed unchanged to every oauth.popup call.
	 */
	JSONObject options = new JSONObject();
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		cxt = this;
		
		oauth = new OAuth(this);
		oauth.initialize("YOUR_OAUTHIO_PUBLIC_KEY");
		
		SharedPreferences prefs = cxt.getSharedPreferences("WhiskAuth", Context.MODE_PRIVATE);
	    String session = prefs.getString("session", null);
		
		try {
			// When no session is saved, the value is null and JSONObject.put removes the key, so
			// the popup gets no state.
			options.put("state", session);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);

		createChecklist();
	}
	
	@Override
	public void onStart() {
		((WhiskApp) getApplication()).logScreenView("View walkthrough");
		super.onStart();
	}
	
	@Override
	public void onBackPressed(){
		finish();
		// Passing null is fine because skipLogin does not read its View argument.
		skipLogin(null);
		super.onBackPressed();
	}
	
	/**
	 * Runs only when no checklist is stored on the device. On success the returned list becomes
	 * the current list and firstLaunchV11 is marked done; on failure nothing is stored, so the
	 * next onCreate finds zero checklists and asks the server again.
	 */
	void createChecklist(){
		final ChecklistHelper helper = new ChecklistHelper(cxt);
		Callback<Checklist> cb = new Callback<Checklist>(){
			@Override
			public void success(Checklist checklist, Response response) {
				helper.storeChecklist(checklist);
				SettingsHelper.getInstance(cxt).saveString("currentList", checklist.id);
				SettingsHelper.getInstance(cxt).saveString("firstLaunchV11", "done");
			}
			@Override
			public void failure(RetrofitError error) {
			}
		};
		List<Checklist> checklists = helper.getChecklists();
		if(checklists.size() == 0){
			WhiskAPI api = WhiskService.getInstance(cxt);
			// The list is named from the default_list string resource, and the boolean passed to
			// CreateChecklistPost is true.
			CreateChecklistPost post = new CreateChecklistPost(getResources().getString(R.string.default_list), true);
			api.createChecklist(post, cb);
		}
	}
	
	@Override
	public void onFinished(final OAuthData data) {
		// Created before the status check but only shown on the success path, where both callbacks
		// dismiss it.
		final ProgressDialog dialog = new ProgressDialog(cxt);
        if (!data.status.equals("success")) {
        	Toast.makeText(cxt, getResources().getString(R.string.not_logged_in), Toast.LENGTH_SHORT).show();
        } else {
        	WhiskAPI api = WhiskService.getInstance(cxt);
			
        	Callback<User> cb = new Callback<User>(){
			public void success(User user, Response response) {
				if(data.provider.equals("twitter")){
					// Every occurrence of "normal" in the Twitter image URL becomes "bigger"; for
					// example, a URL ending "_normal.png" becomes "_bigger.png".
					user.imageUrl = user.imageUrl.replace("normal", "bigger");
				}
				// The session and user must be saved before skipLogin starts MainActivity.
				SessionHelper.updateSessionInfo(cxt, user.sessionId, user.userId);
				SettingsHelper.getInstance(cxt).saveUser(user);
				Toast.makeText(cxt, getResources().getString(R.string.login_hi) + user.displayName, Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				skipLogin(null);
			}
			public void failure(RetrofitError error) {
				dialog.dismiss();
				Toast.makeText(cxt, getResources().getString(R.string.problem_logging_in), Toast.LENGTH_LONG).show();
			}
        	};
        	
        	OAuthPOST post = new OAuthPOST();
			post.code = data.code;
			post.provider = data.provider;
        	
			String loginText = getResources().getString(R.string.loggingIn);
			dialog.setTitle("");
			dialog.setMessage(loginText);
			dialog.show();
        	// The result arrives asynchronously in cb above; until then the progress dialog stays
        	// on screen.
        	api.sendOAuthCode(post, cb);
        }
		
	}
	
	/**
	 * The View parameter matches the signature Android uses for layout onClick handlers. Calling
	 * finish takes the walkthrough off the back stack, so pressing back in MainActivity does not
	 * come back here.
	 */
	public void skipLogin(View v){
		Intent i = new Intent(cxt, MainActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * The walkthrough is not finished here, so backing out of email sign-in returns to it.
	 */
	public void emailLogin(View v){
		Intent i = new Intent(cxt, EmailSignInActivity.class);
		startActivity(i);
	}
	public void facebookLogin(View v){
		oauth.popup("facebook", options, this);
	}
	public void googleLogin(View v){
		oauth.popup("google", options, this);
	}
	public void twitterLogin(View v){
		oauth.popup("twitter", options, this);
	}
	
	/**
	 * Builds six fragments for sections 1 to 6, but getCount returns numPages (5), so the pager
	 * only asks for positions 0 to 4, which are sections 1 to 5.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			for(int i = 1; i<7; i++){
				fragments.add(PlaceholderFragment.newInstance(i));
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Position p maps to section p + 1; for example, position 4 gives section 5, the login
			// page.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			// This count also decides which section PlaceholderFragment treats as the last page.
			return numPages;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale.getDefault();
			return null;
		}
	}

	public static class PlaceholderFragment extends Fragment {
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * The section number travels in the arguments Bundle, which Android keeps when it
		 * recreates the fragment, unlike a constructor field.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = null;
			
			// Sections map to layouts as follows: section 5 (numPages) shows the login layout,
			// section 1 the splash and sections 2 to 4 the tutorial pages.
			int section = getArguments().getInt(ARG_SECTION_NUMBER);
			ImageLoader loader = ImageLoader.getInstance();
			
			if(section == numPages){
				rootView = inflater.inflate(
						R.layout.activity_login, container, false);
				
				ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.backgroundImage);
				if(backgroundImage != null){
					String backgroundImageRes = "drawable://2130837821";
					loader.displayImage(backgroundImageRes, backgroundImage);
				}
				
			} else if(section == 1){
				rootView = inflater.inflate(
						R.layout.fragment_splash, container, false);
				
				LinearLayout swipeLayout = (LinearLayout) rootView.findViewById(R.id.swipeLayout);
				swipeLayout.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						// Item 1 is the page after the splash, section 2, so tapping the swipe
						// area moves to the first tutorial page.
						mViewPager.setCurrentItem(1);
					}
				});
				
				
			} else {
				rootView = inflater.inflate(
						R.layout.fragment_tutorial, container, false);
				
				//fetch views
				TextView text = (TextView) rootView.findViewById(R.id.tvOfflineLine1);
				TextView text2 = (TextView) rootView.findViewById(R.id.tvOfflineLine2);
				ImageView tutorialImage = (ImageView) rootView.findViewById(R.id.tutorialImage);
				
				ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.backgroundImage);
				ScrollView wrapper = (ScrollView) rootView.findViewById(R.id.content);
				
				//page-specific content
				String texta = "";
				String textb = "";
				
				String imageUri = "";
				String backgroundImageRes = "";
				
				// Sections 2 to 4 each set two text lines, a foreground image, a background image
				// and a wrapper drawable. Any other section keeps the empty strings.
				switch(section){
				case 2:
					texta = getResources().getString(R.string.tutorial_page1_line1);
					textb = getResources().getString(R.string.tutorial_page1_line2);
					
					imageUri = "drawable://2130837822";
					backgroundImageRes = "drawable://2130837817";
					
					if(wrapper != null){
						wrapper.setBackgroundResource(R.drawable.welcome_walkthrough_1);
					}
					
					break;
				case 3:
					texta = getResources().getString(R.string.tutorial_page3_line1);
					textb = getResources().getString(R.string.tutorial_page3_line2);
					
					imageUri = "drawable://2130837824";
					backgroundImageRes = "drawable://2130837819";
					
					if(wrapper != null){
						wrapper.setBackgroundResource(R.drawable.welcome_walkthrough_3);
					}
					
					break;
				case 4:
					texta = getResources().getString(R.string.tutorial_page4_line1);
					textb = getResources().getString(R.string.tutorial_page4_line2);
					
					imageUri = "drawable://2130837825";
					backgroundImageRes = "drawable://2130837820";
					
					if(wrapper != null){
						wrapper.setBackgroundResource(R.drawable.welcome_walkthrough_4);
					}
					
					break;
				}
				
				//display content
				loader.displayImage(imageUri, tutorialImage);
				// The background image view is null-checked, but text, text2 and tutorialImage are
				// used without a check, so fragment_tutorial must contain those views.
				if(backgroundImage != null){
					loader.displayImage(backgroundImageRes, backgroundImage);
				}
				
				text.setText(texta);
				text2.setText(textb);
				
			}
			
			return rootView;
		}
	}
	
	/**
	 * Shared by getCount and onCreateView. Changing it changes both the page count and which
	 * section shows the login layout.
	 */
	static final int numPages = 5;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu resource is inflated, so returning true shows an empty options menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action; other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
