/*
 * A LinearLayout holding an expression picker: a ViewPager of two GridViews, each meant to list 24
 * expression images from Chats. Tapping a cell builds a SpannableString of that expression's name
 * with its bitmap laid over the text through an ImageSpan. The span is stored in the static
 * editTempData and passed to the registered OnGetChatListener. The first grid is filled when the
 * view is built; the second gets its adapter and click handler only when page 1 is selected, and
 * again on every such selection. The page0 and page1 indicator images track the selected page.
 */
package com.alnemex.newstarway.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.alnemex.newstarway.constants.Chats;
import com.alnemex.starwayDK.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyChatView extends LinearLayout {
	private View chatView;
	private LayoutInflater inflater;
	private ImageView page0;
	private ImageView page1;
	private ImageView page2;
	private ViewPager viewPager;
	/**
	 * Holds the two pages in order, and each list index equals its page position, which the pager
	 * adapter relies on.
	 */
	private ArrayList<GridView> grids;
	private GridView gView1;
	private GridView gView2;
	private GridView gView3;
	// 表情资源ID
	private int[] expressionImages;
	// 表情资源名称
	private String[] expressionImageNames;
	// 表情资源ID
	private int[] expressionImages1;
	// 表情资源名称
	private String[] expressionImageNames1;
	private static final String TAG = "MyChatView";
	/**
	 * Static, so the last picked span is shared by every instance and outlives any single view.
	 */
	public static SpannableString editTempData = null;
	/**
	 * Stays null until setOnGetChatListener is called; clicks before then only update
	 * editTempData.
	 */
	OnGetChatListener chatListener;

	public MyChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViewPager(context);
	}

	public MyChatView(Context context) {
		super(context);
		initViewPager(context);
	}

	private void initViewPager(Context context) {
		inflater = LayoutInflater.from(context);
		chatView = inflater.inflate(R.layout.chatview, null);
		page0 = (ImageView) chatView.findViewById(R.id.page0_select_f);
		page1 = (ImageView) chatView.findViewById(R.id.page1_select_f);
		page2 = (ImageView) chatView.findViewById(R.id.page2_select_f);
		// There are only two pages, so the third indicator is hidden.
		page2.setVisibility(View.GONE);
		expressionImages = Chats.expressionImgs;
		expressionImageNames = Chats.expressionImgNames;
		expressionImages1 = Chats.expressionImgs1;
		expressionImageNames1 = Chats.expressionImgNames1;
		viewPager = (ViewPager) chatView.findViewById(R.id.fabuact_chat_viewpager_f);

		grids = new ArrayList<GridView>();
		gView1 = (GridView) inflater.inflate(R.layout.chatgrid1, null);
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		// The first 24 entries of expressionImages fill the grid, so the array needs at least 24
		// of them or this loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 24; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", expressionImages[i]);
			listItems.add(listItem);
		}
		// SimpleAdapter binds each map's "image" resource id to the R.id.image view of the
		// singleexpression cell layout.
		SimpleAdapter simpleAdapter = new SimpleAdapter(getContext(), listItems, R.layout.singleexpression, new String[] { "image" }, new int[] { R.id.image });
		gView1.setAdapter(simpleAdapter);

		gView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {
				// The modulo keeps the image lookup inside its array, but the name array is
				// indexed directly, so it must have an entry for each of the 24 cells.
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), expressionImages[index % expressionImages.length]);
				ImageSpan imageSpan = new ImageSpan(getContext(), bmp);
				SpannableString spannableString = new SpannableString(expressionImageNames[index].substring(0, expressionImageNames[index].length()));
				// The span covers the whole name, so a 4-character name carries the image over
				// positions 0 to 4. The string keeps the name as text while displaying the
				// picture, and text inserted at either edge is not covered.
				spannableString.setSpan(imageSpan, 0, expressionImageNames[index].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Stored before the callback, so a listener can read either the argument or the
				// static field.
				editTempData = spannableString;
				if (chatListener != null)
					chatListener.getChat(editTempData);
			}
		});

		grids.add(gView1);
		gView2 = (GridView) inflater.inflate(R.layout.chatgrid2, null);
		grids.add(gView2);
		/**
		 * 初始化表情自定义适配器
		 */
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// The pages are the GridViews themselves, which instantiateItem returns, so an
				// identity check matches view to page.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return grids.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(grids.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(grids.get(position));
				return grids.get(position);
			}
		};
		viewPager.setAdapter(mPagerAdapter);
		// onPageSelected is not called for the starting page, so gView2 has no adapter until page
		// 1 is first selected.
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		// chatView is inflated without a parent and becomes this layout's child here.
		addView(chatView);
	}

	public void setOnGetChatListener(OnGetChatListener listener) {
		this.chatListener = listener;
	}

	public interface OnGetChatListener {
		public void getChat(SpannableString sstring);
	}

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {

			// Only positions 0 and 1 can occur while grids holds two pages.
			switch (arg0) {
			case 0:
				page0.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
				page1.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));

				break;
			case 1:

				page1.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
				page0.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));

				// A new adapter and click listener for the second grid are built on each selection
				// of page 1, not just once.
				List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < 24; i++) {
					Map<String, Object> listItem = new HashMap<String, Object>();
					listItem.put("image", expressionImages1[i]);
					listItems.add(listItem);
				}
				SimpleAdapter simpleAdapter = new SimpleAdapter(getContext(), listItems, R.layout.singleexpression, new String[] { "image" }, new int[] { R.id.image });
				gView2.setAdapter(simpleAdapter);

				gView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {
						// This mirrors the first grid's handler but uses the second pair of image
						// and name arrays, with the same rule that the name array must cover all
						// 24 cells.
						Bitmap bmp = BitmapFactory.decodeResource(getResources(), expressionImages1[index % expressionImages1.length]);
						ImageSpan imageSpan = new ImageSpan(getContext(), bmp);
						SpannableString spannableString = new SpannableString(expressionImageNames1[index].substring(0, expressionImageNames1[index].length()));
						spannableString.setSpan(imageSpan, 0, expressionImageNames1[index].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						editTempData = spannableString;
						if (chatListener != null)
							chatListener.getChat(editTempData);
					}
				});

				break;
			default:

				break;
			}
		}
	}

}
