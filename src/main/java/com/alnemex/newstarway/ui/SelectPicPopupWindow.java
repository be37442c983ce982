/*
 * Subclasses PopupWindow without adding fields, methods or constructors of its own.
 */
package com.alnemex.newstarway.ui;

import android.widget.PopupWindow;

public class SelectPicPopupWindow extends PopupWindow {
}
