package com.belnovio.myjavalibrary;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopupWrapper {
    /**
     * Static state holds at most one popup; displayPopup dismisses an earlier one first.
     */
    private static PopupWindow mPopupWindow;
    private static TextView mTextView;



    public static void displayPopup(Context context,String message,int gravity,int x,int y)

    {
        cancelPopup();
        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the popup window supplies its own container.
        View popupView = layoutInflater.inflate(R.layout.popup, null);

         mTextView = (TextView) popupView.findViewById(R.id.tvmessagedialogtitle);
         mTextView.setText(message);
         mPopupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The activity's window is the anchor, since the popup's own view has no window yet;
        // gravity, x and y position it in that window.
        mPopupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), gravity,x, y);
    }

    public static void cancelPopup()
    {
        if (mPopupWindow != null)
        {
            mPopupWindow.dismiss();
            mPopupWindow = null;
            mTextView = null;
        }
    }

    public static void updatePopup(String message)
    {
        // Does nothing when no popup is showing, so updates after cancelPopup are ignored.
        if (mPopupWindow != null)
        {
            if(mTextView != null)
            {
                mTextView.setText(message);
            }
        }
    }

}
