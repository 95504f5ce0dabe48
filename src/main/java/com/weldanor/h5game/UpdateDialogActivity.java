/*
 * Dialog-style activity that shows a pending app update taken from the UpdateInfo in its launch
 * extras, with a version line and an HTML change log. Cancel only closes it; Update passes the
 * info's filename to UpdateUtil to install and then closes.
 */
package com.weldanor.h5game;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.weldanor.h5game.model.UpdateInfo;
import com.weldanor.h5game.utils.UpdateUtil;

public class UpdateDialogActivity extends Activity implements View.OnClickListener{
    private TextView mTvVersionName;
    private TextView mTvUpdateContent;
    private TextView mBtnCancel;
    private TextView mBtnUpdate;
    private UpdateInfo mInfo;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_update_dialog);

        mTvVersionName = findViewById(R.id.tv_versionname);
        mTvUpdateContent = findViewById(R.id.tv_update_content);
        mBtnCancel = findViewById(R.id.btn_cancel);

        mBtnUpdate = findViewById(R.id.btn_update);

        // Without extras or a non-null UpdateInfo there is nothing to show, so the activity
        // finishes at once; the button listeners are set only in setDataToView, so neither button
        // can act on a null mInfo.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            mInfo = (UpdateInfo) bundle.getSerializable(UpdateUtil.KEY_UPDATEINFO);
            if(mInfo != null){
                setDataToView();
            }else{
                finish();
            }
        }else{
            finish();
        }
    }

    private void setDataToView() {
        mBtnCancel.setOnClickListener(this);
        mBtnUpdate.setOnClickListener(this);

        mTvVersionName.setText(Html.fromHtml(getString(R.string.update_version,mInfo.user_version)));
        mTvUpdateContent.setText(Html.fromHtml(mInfo.updatelog));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_update:
                UpdateUtil.getInstance(this).installApk(mInfo.filename);
                finish();
                break;
        }

    }
}
