/*
 * Shows one scanned text and lets the user copy it to the clipboard or close the screen. The text
 * comes from the "result" intent extra; without that extra, resultStr stays null and the text view
 * is set to null.
 */
package com.zalrevio.zxing;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.ydgcxt.BaseActivity;
import com.zalrevio.ydgcxt.util.ToastUtil;
import com.zalrevio.ydgcxt.util.ViewUtil;
import com.zalrevio.ydgcxt.view.SoftHeadView;

/**   
 * 扫描结果 
 */
public class QRSacnnerResultActivity extends BaseActivity {
    /** 扫描结果 */
    private TextView mContentStr;
    private final String TAG = "QRSacnnerResultActivity";
    /**
     * 复制
     */
    private Button copyBtn;
    /** headView */
    private SoftHeadView headview;
    private String resultStr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initView and initHeadView run, because their
        // findViewById calls resolve against this layout.
        setContentView(ResourceUtils.layout(this, "layout_qrscan_result"));
        // 获取传递回来的结果
        resultStr = getIntent().getStringExtra("result");
        // initView runs after resultStr is read, so the text view is filled with the passed
        // result.
        initView();
        initHeadView();
    }

    /**
     * 初始化头部
     */
    private void initHeadView() {
        headview = (SoftHeadView) findViewById(ResourceUtils.id(this, "headview"));
        headview.setLeftOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View arg0) {
                // Reports the click to the GrowingIO agent before the screen's own action runs;
                // the other click listeners here do the same.
                VdsAgent.onClick(this, arg0);
                finish();
            }
        });
        headview.setLeftLayoutVisibility(View.VISIBLE);
        headview.setLeftLayoutVisibility(View.VISIBLE);
        headview.setLeftLabelVisibility(View.VISIBLE);
        headview.setLeftLableText(ResourceUtils.string(this, "scan_result_title"));
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mContentStr = (TextView) findViewById(ResourceUtils.id(this, "string_content"));
        View mButtonBack = findViewById(ResourceUtils.id(this, "ly_left"));
        // Both this view and the head view's left listener close the screen.
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
        mContentStr.setText(resultStr);
        // 复制
        copyBtn = (Button) findViewById(ResourceUtils.id(this, "button_copy"));
        copyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Copies what the text view currently shows with surrounding whitespace trimmed,
                // so the copied text can differ from the raw extra at its ends.
                ViewUtil.setClipText(mContentStr.getText().toString().trim());
                ToastUtil.showToastDefault(QRSacnnerResultActivity.this, "复制成功");
            }
        });
    }

}
