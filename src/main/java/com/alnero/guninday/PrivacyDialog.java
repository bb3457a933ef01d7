/*
 * A full-screen consent dialog that can be closed only by its agree or disagree button. The title
 * bar is removed, and both outside touches and the back button are ignored. Each button calls the
 * matching method of the registered listener and then dismisses the dialog.
 * setOnPrivacyDialogListener should be called before a tap, because a null listener just
 * dismisses.
 */
package com.alnero.guninday;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class PrivacyDialog extends Dialog {

    /**
     * This stays null until setOnPrivacyDialogListener is called. The click handlers check for
     * that.
     */
    private PrivacyDialogListener listener;
    private TextView mAgree, mDisAgree;

    public PrivacyDialog(@NonNull Context context) {
        super(context);
    }

    public void setOnPrivacyDialogListener(PrivacyDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //타이틀바 없애기
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 배경을 투명하게 바꿔줌
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // requestWindowFeature above must run before this call, because it throws once content has
        // been added.
        setContentView(R.layout.dialog_privacy);

        //화면 꽉 채우는 설정
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // 다이얼로그 이외의 영역을 터치했을 때 이 다이얼로그가 닫치는 것에 대한 여부 설정, 
        setCanceledOnTouchOutside(false);

        //안드로이드 백버튼을 이용해 다이얼로그를 취소할 수 있는지에 대한 여부 설정 
        setCancelable(false);

        // Both IDs must exist in dialog_privacy, or findViewById returns null and setting the
        // click listener fails.
        mAgree = findViewById(R.id.agree);
        mDisAgree = findViewById(R.id.disagree);



        //확인버튼
        mAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it sees the dialog still showing.
                if(listener!=null)
                	listener.onAgree();

                dismiss();

            }
        });

        //취소버튼
        mDisAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                	listener.onDisagree();

                dismiss();

            }
        });


    }

    /**
     * The interface is package-private, so only classes in this package can implement it.
     */
    interface PrivacyDialogListener{
        void onAgree();
        void onDisagree();
    }

}
