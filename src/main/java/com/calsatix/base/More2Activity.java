/*
 * Shows one category's wallpapers as a three-column grid of image buttons and fetches them a page
 * at a time. onCreate reads the category and total item count from the launching intent, builds
 * the scroll view, grid and bottom "load more" bar, then requests page 1. loadData fetches and
 * parses on a worker thread and posts the results to MyHandler, which runs fillData on the main
 * thread. fillData adds the buttons, shows the load-more bar only while fewer buttons than the
 * total exist, and clears isRefreshing so the next page can be requested.
 */
package com.calsatix.base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsatix.app.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class More2Activity extends BaseActivity
{
	MyScrollView scrollView;
	LinearLayout linearLayout;
	GridLayout gridlayout;
	RelativeLayout bottomLayout;
	
	String mCategory;
	int mCount;
	int mPage;
	JSONArray info;
	Button loadMoreButton;
	/**
	 * Set before a page request and cleared in fillData, or in loadData when no page arrives, so a
	 * second tap cannot start an overlapping request.
	 */
	volatile Boolean isRefreshing = false;  

	/**
	 * Dispatches by message code: 1 passes a page's JSON array to fillData, 2 hides the progress
	 * bar, and 3 and 4 pass a button or a string to the image update methods. Because it is built
	 * in onCreate, it is bound to the main thread's looper, so this view work runs there. The weak
	 * reference lets the activity be collected while messages are still queued.
	 */
	static class MyHandler extends Handler 
	{
		WeakReference<More2Activity> activity;

		MyHandler(More2Activity a) 
		{activity = new WeakReference<More2Activity>(a);}

		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case 1: activity.get().fillData((JSONArray)msg.obj);
						break;
				case 2: activity.get().progressBar.setVisibility(View.GONE);
						break;
				case 3:activity.get().updateImageButton((MyButton)msg.obj);
					break;
				case 4:activity.get().updateDetailImage((String)msg.obj);
					break;	
			}
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		Intent intent = getIntent();
		// If no count extra is given, it defaults to 0, so the grid never has fewer children than
		// mCount and the load-more bar stays hidden.
		mCount = intent.getIntExtra("count", 0);
		mCategory = intent.getStringExtra("category");
		// Tracks the last page that was actually taken; loadData advances it only on success.
		mPage = 1;
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.container);
		scrollView = new MyScrollView(this);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		scrollView.setLayoutParams(rlp);
		scrollView.setVerticalScrollBarEnabled(false);
		rl.addView(scrollView);
		
		linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(llp);
		scrollView.addView(linearLayout);
		
		gridlayout = new GridLayout(this);
		gridlayout.setLayoutParams(llp);
		gridlayout.setColumnCount(3);
		linearLayout.addView(gridlayout);
		
		bottomLayout = new RelativeLayout(this);
		// Extra height from getNavigationBarHeight keeps the button above the navigation bar.
		llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dip2px(this, 40) + getNavigationBarHeight());
		bottomLayout.setLayoutParams(llp);
		linearLayout.addView(bottomLayout);
		
		loadMoreButton = new Button(this);
		loadMoreButton.setText("LOAD MORE ..");
		loadMoreButton.setTextSize(12);
		loadMoreButton.setTextColor(Color.WHITE);
		loadMoreButton.setBackgroundResource(R.drawable.load_more);
		loadMoreButton.setTypeface(FontsUtils.getHelveticaMediumTypeface(this));
		rlp = new RelativeLayout.LayoutParams(CommonUtils.dip2px(this, 120), CommonUtils.dip2px(this, 40));
		rlp.setMargins(0, 10, 0, 0);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		loadMoreButton.setLayoutParams(rlp);
		bottomLayout.setVisibility(View.GONE);
		bottomLayout.addView(loadMoreButton);
		
		TextView title = (TextView)findViewById(R.id.title);

		title.setText(mCategory.toUpperCase());
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{finish();}
		});
		
		loadMoreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// A request starts only while items remain and none is in flight. Example: with
				// mCount 50 and 30 buttons shown after page 2, a tap requests page 3.
				if(gridlayout.getChildCount() < mCount && !isRefreshing)
				{			
					isRefreshing = true;
					progressBar.setVisibility(View.VISIBLE);
					loadData(mPage + 1);
				}
			}
		});				
		loadData(1);
	}
	
	void loadData(final int page)
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run() {
				try {
					// The category is URL-encoded so spaces and other reserved characters survive
					// the query string. The encoding's checked exception is an IOException, which
					// is why the outer catch covers it.
					String r = fetchData("http://host.example/wp/get_wallpaper?category=" + URLEncoder.encode(mCategory, "UTF-8") + "&page_on=" + page);
					// Message 2 hides the progress bar whether or not the response turns out to be
					// usable.
					handler.obtainMessage(2).sendToTarget();
					if(r != null)
					{
						try {
							JSONObject js = new JSONObject(r);
							int status = js.getInt("status");
							// Only status 0 is accepted. On any other status or on a parse error,
							// mPage stays unchanged, so the next tap asks for the same page again.
							if(status == 0)
							{
								mPage = page;
								info = js.getJSONArray("info");
								handler.obtainMessage(1, info).sendToTarget();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					handler.obtainMessage(2).sendToTarget();
				}
				// A page that was not taken leaves mPage behind it, so the flag is cleared here;
				// fillData clears it for a taken one.
				if(mPage != page)
					isRefreshing = false;
			}
		});
		thread.start();				
	}
	
	void fillData(JSONArray json)
	{			   
		for(int i = 0; i < json.length(); i++)
		{
			try {
				JSONObject j = json.getJSONObject(i);
				MyButton button = new MyButton(this);
				// Subtracts 80 px for the margins set below and splits the rest into three
				// columns. The height keeps a 112:199 portrait ratio. Example: a 1080 px grid
				// gives (1080 − 80) / 3 ≈ 333 px wide and 199 × 333.3 / 112 ≈ 592 px tall.
				float width = (gridlayout.getWidth() - 80.0F) / 3.0F;
				float height = 199 * width / 112;
				button.image = j;
				button.setBackground(getResources().getDrawable(R.drawable.button_shape));
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int)width, (int)height);
				GridLayout.LayoutParams glp =  new GridLayout.LayoutParams(lp);
				int margin = 10;
				// The item index within this page decides which items get the wider 20 px left
				// margin.
				if(i % 3 == 0)
					margin = 20;
				glp.setMargins(margin,10,10,10);
				button.setLayoutParams(glp);
			 
				// A logo placeholder is shown before the thumbnail is requested for this button.
				button.setImageDrawable(this.getResources().getDrawable(R.mipmap.white_logo_big));	
				// The activity itself receives taps on each wallpaper button.
				button.setOnClickListener(this);		 	
				gridlayout.addView(button);			 
				setImageFor(button, getThumbnail(j));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Compares the buttons now in the grid with the total from the intent to decide whether
		// another page can be offered.
		if(gridlayout.getChildCount() < mCount)
		{
			bottomLayout.setVisibility(View.VISIBLE);
		}
		else
			bottomLayout.setVisibility(View.GONE);
		isRefreshing = false;
	}
	

	@Override
	public void onBackPressed() {
		// Back first closes an open detail view and leaves the activity only when none is showing.
		if(detail.getVisibility() == View.VISIBLE)
		{
			hideDetail();
		}
		else
			super.onBackPressed();
	}
	
	
}
