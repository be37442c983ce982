/*
 * Builds a rounded-corner table with one TableRow per CellInfo entry and paints its own border and
 * row separators. The constructor stores the list and stretch flag, calls buildRows to lay out
 * each entry's views by view count and cell type, and then sets a white rounded background. onDraw
 * runs after layout and reads each row's bottom edge to place the separator lines. The two static
 * ids are shared by every instance, so every button row uses the same id pair.
 */
package com.unionpay.uppay.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.unionpay.uppay.auxutil.CellInfo;
import com.unionpay.uppay.auxutil.CellType;
import com.unionpay.uppay.model.LayoutMargins;
import com.unionpay.uppay.util.PaintFactory;
import com.unionpay.uppay.util.ScreenUtil;
import com.unionpay.uppay.util.UiConstants;
import com.unionpay.uppay.util.DeviceInfo;

import java.util.Iterator;
import java.util.List;

public final class CellTable extends TableLayout {
	/**
	 * Raw list of CellInfo entries, each turned into one row. If it is null or empty, the table
	 * has no rows and onDraw draws only the border.
	 */
	private List cells = null;
	/**
	 * Chooses the column rule: when true, column 0 both stretches and shrinks; when false, only
	 * column 1 may shrink.
	 */
	private boolean stretchable = false;
	/**
	 * Given to the button view so that the value view can be placed LEFT_OF it. The id only has to
	 * be unique inside that row's RelativeLayout, which is why a constant works.
	 */
	private static int buttonId = 10000;
	private static int valueViewId = 10001;
	
	public CellTable(Context context, List cellList){
		// Passes false, so column 1 is the one that shrinks.
		this(context, cellList, false);
	}
	
	public CellTable(Context context, List cellList, boolean stretchable){
		super(context);
		this.stretchable = stretchable;
		cells = cellList;
		setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		buildRows(context);
		// White fill and stroke with the table radii. The top and bottom rows paint their own
		// backgrounds over this one.
		RoundRectShape rr = new RoundRectShape(UiConstants.tableRadii, null, null);
		ShapeDrawable bacd = new ShapeDrawable(rr);
		bacd.getPaint().setStrokeWidth(1);
		bacd.getPaint().setColor(0xffffffff);
		bacd.getPaint().setStyle(Style.FILL_AND_STROKE);
		setBackgroundDrawable(bacd);
	}
	
	private void buildRows(Context context) {
		if(cells == null || cells.size() == 0){
			return;
		}
		// set the first column(index = 0) stretchable value as stretchable operating by user.
		if(stretchable){
			this.setColumnStretchable(0, true);
			this.setColumnShrinkable(0, true);
		}else{
			this.setColumnShrinkable(1, true);
		}
		Iterator itr = cells.iterator();
		while(itr.hasNext()){
			CellInfo inf = (CellInfo)itr.next();
			final int cellsNum = inf.getViewCount();
			final int cellTypeValue = inf.cellType;
			TableRow tableRow = new TableRow(context);
			// cell height
			TableLayout.LayoutParams trParam = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, inf.height);
			// Type 0 gets a gradient from light grey to lineColor over the first 50 px, and CLAMP
			// keeps lineColor below that. Type 1 gets a transparent shape rounded at the bottom.
			// Every other type has no row background and shows the table's white.
			if(cellTypeValue == 0){
				RoundRectShape rr = new RoundRectShape(UiConstants.topRowRadii, null, null);
				ShapeDrawable bacd = new ShapeDrawable(rr);
				int[] colors = new int[2];
				colors[0] = 0xffe3e5e7;
				colors[1] = UiConstants.lineColor;
				LinearGradient gd = new LinearGradient(0, 0, 0, 50, colors,
						null, Shader.TileMode.CLAMP);
				bacd.getPaint().setShader(gd);
				bacd.getPaint().setStrokeWidth(1);
				bacd.getPaint().setStyle(Style.FILL_AND_STROKE);
				tableRow.setBackgroundDrawable(bacd);
			}else if(cellTypeValue == 1){
				RoundRectShape rr = new RoundRectShape(UiConstants.bottomRowRadii, null, null);
				ShapeDrawable bacd = new ShapeDrawable(rr);
				bacd.getPaint().setStrokeWidth(1);
				bacd.getPaint().setColor(Color.TRANSPARENT);
				bacd.getPaint().setStyle(Style.FILL_AND_STROKE);
				tableRow.setBackgroundDrawable(bacd);
			}
			tableRow.setLayoutParams(trParam);
			tableRow.setOrientation(TableRow.HORIZONTAL);
			// A single view is wrapped in a full-width LinearLayout, so a checkbox row can be
			// given its left margin.
			if(cellsNum == 1){// 增加LinearLayout 层，灵活控制
				LinearLayout ll = new LinearLayout(context);
				ll.setOrientation(LinearLayout.HORIZONTAL);// 在行上的显示
				TableRow.LayoutParams trParam1 = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, inf.height);
				trParam1.gravity = Gravity.CENTER_VERTICAL;
				int type = CellType.ECellCardDetail.value;
				tableRow.addView(ll, trParam1);
				LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				
				llParam.gravity = Gravity.CENTER_VERTICAL;
				llParam.leftMargin = 0;
				if(cellTypeValue == CellType.ECellContainChkBox.value){
					llParam.leftMargin = LayoutMargins.checkBoxLeftMargin;
				}
				ll.addView((View) inf.getViews().get(0), llParam);
			}else if(cellsNum == 2 && CellType.ECellContainBtn.value == cellTypeValue){
				Log.e("uppay", "xxxxxxxxxxxxxx1");
				RelativeLayout rl = new RelativeLayout(context);
				TableRow.LayoutParams trParam1 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, inf.height);
				trParam1.gravity = Gravity.CENTER_VERTICAL;
				rl.setLayoutParams(trParam1);
				
				RelativeLayout.LayoutParams rlParam = new RelativeLayout.LayoutParams(DeviceInfo.dip2px(context, 100), LayoutParams.FILL_PARENT);
				rlParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				rlParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				rlParam.rightMargin = LayoutMargins.buttonRightMargin;
				
				View btn = (View) inf.getViews().get(1);
				// The id must be set before the LEFT_OF rule below refers to it, or the value view
				// would not be placed next to the button.
				btn.setId(buttonId);
				rl.addView(btn, rlParam);
				RelativeLayout.LayoutParams rlParam1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);	
				rlParam1.addRule(RelativeLayout.LEFT_OF, buttonId);
				rlParam1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				rlParam1.rightMargin = ScreenUtil.scaleX(0);
				
				View e = (View) inf.getViews().get(0);
				e.setId(valueViewId);
				rl.addView(e, rlParam1);
				tableRow.addView(rl);
			}else{
				LinearLayout ll = new LinearLayout(context);
				TableRow.LayoutParams trParam1 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, inf.height);
				trParam1.setMargins(0, ScreenUtil.scaleY(5), ScreenUtil.scaleX(0),ScreenUtil.scaleY(5));
				trParam1.gravity = Gravity.CENTER_VERTICAL;
				ll.setLayoutParams(trParam1);
				
				ll.setOrientation(LinearLayout.HORIZONTAL);
				for(int i = 0; i < cellsNum; i ++){
					// for some cells have two item to describe, such as(key-leftView, value-rightView)
					LinearLayout.LayoutParams llParam1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
					llParam1.gravity = Gravity.CENTER_VERTICAL;
					llParam1.leftMargin = 0;
					ll.addView((View) inf.getViews().get(i), llParam1);
				}
				tableRow.addView(ll);
			}
			// Scaled 5-unit padding on all sides of each row.
			tableRow.setPadding(ScreenUtil.scaleX(5), ScreenUtil.scaleY(5),
					ScreenUtil.scaleX(5), ScreenUtil.scaleY(5));
			this.addView(tableRow);
		}
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {

		Paint pt = new Paint();
		pt = PaintFactory.createPaint();
		pt.setColor(UiConstants.lineColor);
		final int width = this.getWidth();
		final int height = this.getHeight();
		// Rounded border inset by lineInset on each side with a 10 px corner radius, drawn with
		// the factory paint in lineColor.
		canvas.drawRoundRect(new RectF(ScreenUtil.lineInset, ScreenUtil.lineInset,
				width - ScreenUtil.lineInset, height - ScreenUtil.lineInset), 10, 10, pt);
		final int count = this.getChildCount();
		pt.setTextSize(ScreenUtil.textSize);
		// separator line below every row except the last
		for (int i = 0; i < count - 1; i++) {
			View cell = this.getChildAt(i);
			final int lineY = cell.getBottom();
			// The line runs from x = 2 to width − 2, so it stays inside the rounded border.
			canvas.drawLine(2, lineY, width - 2, lineY, pt);
		}
		
	}
}
