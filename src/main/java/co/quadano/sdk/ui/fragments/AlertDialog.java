/*
 * Shows a confirm dialog with a title, up to three text lines, an optional warning icon and yes/no
 * buttons. getInstance packs the text into the arguments Bundle and keeps the new dialog and the
 * yes-button listener in static fields, which onCreateDialog and dismiss() later read. Because
 * they are static, each getInstance call replaces both the listener and the dialog that dismiss()
 * targets. A true APP_UPDATE_REQUIRED preference turns the dialog into a single, non-cancelable
 * Install button.
 */
package co.quadano.sdk.ui.fragments;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.z;
import android.support.v4.c.ac;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.utils.Constants;

public class AlertDialog {

    public static Singleton.alertDialog alertDialog;

    /**
     * Dismisses only the most recently created dialog, and does nothing if none was made.
     */
    public static void dismiss(){
        if(alertDialog!=null)
            alertDialog.dismiss();
    }

    public static ac getInstance(String title, String line1, String line2,String line3, Boolean isWarning, View.OnClickListener listener)
    {
        alertDialog = new Singleton.alertDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        bundle.putString("line1",line1);
        bundle.putString("line2",line2);
        bundle.putString("line3",line3);
        bundle.putBoolean("iswarning", isWarning);
        alertDialog.setArguments(bundle);
        // Kept static so onCreateDialog can attach it. Only the yes button gets this listener,
        // while the no button always cancels.
        Singleton.onClickListener=listener;

        return alertDialog;
    }

    public static class Singleton {
        public static View.OnClickListener onClickListener = null;

        public static class alertDialog extends ac {
            public SharedPreferences prefs;
            public String title,line1,line2,line3;
            public boolean isWarning;
            @z
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // ColorDrawable(0) is fully transparent, so the window shows only the inflated
                // layout.
                Dialog dialog = new Dialog(getActivity(),R.style.CustomDialog);
                View v = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog, null);
                ColorDrawable zeroDrawable = new ColorDrawable(0);
                prefs= PreferenceManager.getDefaultSharedPreferences(getActivity());
                dialog.getWindow().setBackgroundDrawable(zeroDrawable);
                dialog.getWindow().setContentView(v);
                WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

                wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                wmlp.gravity = Gravity.CENTER;

                dialog.setCanceledOnTouchOutside(true);

                TextView dialogTitle=(TextView)v.findViewById(R.id.textView_title);
                TextView tvLine1=(TextView)v.findViewById(R.id.line_1);
                TextView tvLine2=(TextView)v.findViewById(R.id.line_2);
                TextView tvLine3=(TextView)v.findViewById(R.id.line_3);
                ImageView iv_head=(ImageView) v.findViewById(R.id.iv_head);
                View line=(View)v.findViewById(R.id.txtLine);
                Button noButton = (Button) v.findViewById(R.id.alert_cancel);
                Button yesButton = (Button) v.findViewById(R.id.alert_yes);


                if(Constants.isChines) {
                    noButton.setText("不，请取消");
                    yesButton.setText("是的");
                }

                // With no arguments, each field falls back to false or an empty string. When
                // arguments exist, line1 to line3 must be non-null, because matches, length and
                // contains are called on them below.
                isWarning=getArguments()!=null?getArguments().getBoolean("iswarning"): false;
                title=getArguments()!=null?getArguments().getString("title"):"";
                line1=getArguments()!=null?getArguments().getString("line1"):"";
                line2=getArguments()!=null?getArguments().getString("line2"):"";
                line3=getArguments()!=null?getArguments().getString("line3"):"";

                if(isWarning) {
                    iv_head.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.warning_icon));
                    tvLine2.setTextSize(13);
                }
                dialogTitle.setText(title);
                tvLine1.setText(line1);
                // matches("") is true only for the empty string. An empty line keeps its layout
                // visibility, and any other text makes the line visible.
                if(!line2.matches("")) {
                    tvLine2.setVisibility(View.VISIBLE);
                    tvLine2.setText(line2);
                }
                if(!line3.matches("")) {
                    tvLine3.setVisibility(View.VISIBLE);
                    tvLine3.setText(line3);
                }
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getDialog().cancel();
                    }
                });
                yesButton.setOnClickListener(onClickListener);

                // If line1 contains the we_have_added_a_new_feature text, the yes button is hidden
                // and the no button reads "great thanks". An empty line1 hides its row instead.
                if(line1.length()>0) {
                    if (line1.contains(getActivity().getResources().getString(R.string.we_have_added_a_new_feature))) {
                        yesButton.setVisibility(View.GONE);
                        noButton.setAllCaps(false);
                        noButton.setText(getActivity().getResources().getString(R.string.great_thanks));
                    }
                }else {
                    tvLine1.setVisibility(View.GONE);
                }

                // Checked after the feature-notice branch, so it wins when both apply. The no
                // button is hidden, yes reads Install, and setCancelable(false) is called.
                if (prefs.getBoolean(Constants.APP_UPDATE_REQUIRED,false)) {
                    noButton.setVisibility(View.GONE);
                    yesButton.setAllCaps(false);
                    yesButton.setText("Install");
                    setCancelable(false);
                }


                return dialog;

            }
        }
    }
}
