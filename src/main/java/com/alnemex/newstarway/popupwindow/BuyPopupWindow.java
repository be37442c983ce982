/*
 * Shows a purchase dialog for one Gift. The constructor sizes the popup to two thirds of the
 * screen, fills in the name, quantity, price and image, and hands both buttons to the caller's
 * listener. While the quantity is edited, a watcher keeps the price field equal to unit price
 * times quantity. The caller then reads the entered values back through getTheBuyInfo, which
 * builds a new Gift from the fields captured here.
 */
package com.alnemex.newstarway.popupwindow;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnemex.newstarway.constants.DeviceInfo;
import com.alnemex.newstarway.entity.Gift;
import com.alnemex.newstarway.manager.ImgManager;
import com.alnemex.newstarway.utils.GetBitmapTask;
import com.alnemex.starwayDK.R;

public class BuyPopupWindow extends PopupWindow {
	/**
	 * Header values that initGiftInfo matches exactly to pick a bundled drawable, instead of using
	 * the bitmap cache or GetBitmapTask.
	 */
	public static final String IMG_GIFTHEADER_GOUMAIXINGDOU = "XINGDOU";
	public static final String IMG_GIFTHEADER_XIANZHIKA = "xianzhi";
	private static final String TAG_STRING = "BuyPopupWindow";
	private View view;
	/**
	 * Starts empty and keeps that value unless the gift has a price, because only that branch of
	 * initView assigns it.
	 */
	private String giftValue = "";
	private String giftId;

	private String giftTitle;
	private String giftNum;
	private String giftPrice;

	private String giftDetail;
	private TextView nameView;
	private EditText numEditText;
	private EditText priceEditText;
	private ImageView imgView;

	private Button buyButton;
	private Button cancleButton;

	@SuppressWarnings("deprecation")
	public BuyPopupWindow(Context context, Gift gift,
			View.OnClickListener clickListener) {
		view = LayoutInflater.from(context).inflate(R.layout.buypopupwindow,
				null);
		int width = DeviceInfo.getInstance(context).getDeviceWidth();
		int height = DeviceInfo.getInstance(context).getDeviceHeight();
		// This is integer division, so a 1080 x 1920 screen gives a popup of 720 x 1280.
		this.setWidth(width * 2 / 3);
		this.setHeight(height * 2 / 3);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setContentView(view);
		this.setAnimationStyle(R.style.buypopupwindowanimation);
		// initView must run first, because initGiftInfo writes the title into nameView, and
		// initView is where nameView is looked up.
		initView(gift);
		initGiftInfo(gift);
		buyButton = (Button) view.findViewById(R.id.buypopup_buy_btn);
		cancleButton = (Button) view.findViewById(R.id.buypopup_cancle_btn);
		buyButton.setOnClickListener(clickListener);
		cancleButton.setOnClickListener(clickListener);

	}

	private void initView(final Gift gift) {
		nameView = (TextView) view.findViewById(R.id.buypopup_giftname);
		numEditText = (EditText) view.findViewById(R.id.buypopup_giftnum_edit);
		numEditText.setText("1");
		priceEditText = (EditText) view
				.findViewById(R.id.buypopup_giftprice_edit);
		// Without a price, the id, value and unit price stay unset and no watcher is attached, so
		// changing the quantity leaves the price field as it is.
		if (gift.getPrice() != null) {
			priceEditText.setText(gift.getPrice());
			giftId = gift.getId();
			giftValue = gift.getValue();
			giftDanjia = gift.getPrice();
			giftPrice = gift.getPrice();
			// Recompute the total price whenever the quantity changes
			numEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Example: a price of "15" and a quantity of "3" set both the price field and
					// giftPrice to "45". Clearing the quantity shows "0" but leaves giftPrice at
					// its last total.
					if (!s.toString().equals("")) {
						int danjia = Integer.valueOf(gift.getPrice());
						giftDanjia = danjia + "";
						int giftnum = Integer.valueOf(numEditText
								.getEditableText().toString());
						priceEditText.setText(danjia * giftnum + "");
						giftPrice = danjia * giftnum + "";
					} else {
						priceEditText.setText("0");
					}
				}
			});
		}

	}

	private String giftDanjia;

	private void initGiftInfo(Gift gift) {
		if (gift != null) {
			imgView = (ImageView) view.findViewById(R.id.buypopup_img);
			if (gift.getTitle() != null) {
				nameView.setText(gift.getTitle());
				giftTitle = gift.getTitle();

			}

			if (gift.getHeader() != null) {
				if (gift.getHeader().equals(IMG_GIFTHEADER_XIANZHIKA)) {
					imgView.setImageResource(R.drawable.xianzhi);
				} else if (gift.getHeader().equals(IMG_GIFTHEADER_GOUMAIXINGDOU)) {
					imgView.setImageResource(R.drawable.liliang);
				} else {
					// Checks the cache first. On a miss, GetBitmapTask loads the header
					// asynchronously into imgView.
					if (ImgManager.getBitmap(gift.getHeader()) != null) {
						imgView.setImageBitmap(ImgManager.getBitmap(gift
								.getHeader()));
					} else {
						GetBitmapTask task = new GetBitmapTask(imgView);
						task.execute(gift.getHeader());
					}

				}
			}

		}
	}

	/**
	 * Reads the quantity when called, so it reflects the user's edits. Detail becomes title and
	 * quantity joined by "*", for example "Rose*3". Price is the last total from the watcher, or
	 * the gift's own price if the quantity was never changed.
	 */
	public Gift getTheBuyInfo() {
		Gift gift = new Gift();
		gift.setValue(giftValue);

		gift.setId(giftId);
		gift.setCount(numEditText.getEditableText().toString());
		gift.setTitle(giftTitle);
		gift.setPrice(giftPrice);
		giftNum = numEditText.getEditableText().toString();
		gift.setDetail(giftTitle + "*" + giftNum);
		return gift;
	}
}
