/*
 * Wraps a Dialog that shows a message and a single button, built once in the constructor from the
 * view_one_btn_prompt layout and the MyDialogStyle theme. The show methods set the message text
 * and its horizontal gravity through one shared LayoutParams. By default the button calls
 * closePromptDialog. Closing dismisses the Dialog and drops the reference to it, so later show
 * calls on the same object find dialog null and show nothing.
 */
package com.zalrevio.ydgcxt.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.ydgcxt.util.DensityUtils;
import com.zalrevio.ydgcxt.util.LogUtil;

/**
 * @description 具有一个提示按钮（一般是“确定”）的对话框
 */
public class OneBtnPromptDialog {
    private Context context;
    private Dialog dialog;
    private TextView btn_confirm, content;
    private View view;
    /**
     * One LayoutParams with 25 dp top and bottom margins is reused for content on every show; only
     * its gravity changes between calls.
     */
    private LinearLayout.LayoutParams lp;

    @SuppressLint("InflateParams")
    public OneBtnPromptDialog(Context context) {
        this.context = context;
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = DensityUtils.dip2px(25f);
        lp.bottomMargin = DensityUtils.dip2px(25f);
        if (dialog == null) {
            dialog = new Dialog(context, ResourceUtils.style(context, "MyDialogStyle"));
        }

        view = LayoutInflater.from(context).inflate(ResourceUtils.layout(context, "view_one_btn_prompt"), null);

        android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
                DensityUtils.px2dip(900f), ViewGroup.LayoutParams.WRAP_CONTENT);

        LogUtil.i(context.getClass(),""+DensityUtils.px2dip(900f));
        view.setLayoutParams(params);

        dialog.setContentView(view);
        btn_confirm = (TextView) view.findViewById(ResourceUtils.id(context, "btn_confirm"));
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Closing is only the default action; setPromptBtnClick replaces this listener,
                // and after that the button closes the dialog only if the new listener does so.
                closePromptDialog();
            }
        });

        content = (TextView) view.findViewById(ResourceUtils.id(context,
                "content"));
    }

    /**
     * @param msg
     * @description 显示对话框
     */
    public void showPromptDialog(String msg) {
        // A call made while the dialog is already showing is ignored, so the message is not
        // replaced.
        if (!isDialogShowing() && dialog != null) {
            VdsAgent.showDialog(dialog);
             // The dialog is shown before the text is set; a null or empty msg leaves whatever
             // text the layout already holds.
             if (msg != null && !msg.equalsIgnoreCase("") && content != null) {
                lp.gravity = Gravity.CENTER;
                content.setLayoutParams(lp);
                content.setText(msg);
            }
        }
    }

    /**
     * Selects the gravity applied to the message view inside its LinearLayout parent.
     */
    public enum ContentPosition {
        LEFT, RIGHT, CENTER
    }

    /**
     * @param msg
     * @description 显示对话框
     */
    public void showPromptDialog(String msg, ContentPosition mContentPosition) {
        if (!isDialogShowing() && dialog != null) {
            VdsAgent.showDialog(dialog);
             if (msg != null && !msg.equalsIgnoreCase("") && content != null) {
                // A null position matches none of the branches and keeps the gravity lp already
                // holds from an earlier call.
                if (mContentPosition == ContentPosition.CENTER) {
                    lp.gravity = Gravity.CENTER;
                } else if (mContentPosition == ContentPosition.LEFT) {
                    lp.gravity = Gravity.LEFT;
                } else if (mContentPosition == ContentPosition.RIGHT) {
                    lp.gravity = Gravity.RIGHT;
                }

                content.setLayoutParams(lp);
                content.setText(msg);
            }
        }
    }

    /**
     * @param strId
     * @description 显示对话框
     */
    public void showPromptDialog(int strId, ContentPosition mContentPosition) {
        if (!isDialogShowing() && context != null) {
            // The string is resolved before the dialog is checked, so an unknown id throws
            // Resources.NotFoundException even when nothing would be shown.
            String msg = context.getResources().getString(strId);
            if (dialog != null) {
                VdsAgent.showDialog(dialog);
                 if (msg != null && !msg.equalsIgnoreCase("") && content != null) {
                    if (mContentPosition == ContentPosition.CENTER) {
                        lp.gravity = Gravity.CENTER;
                    } else if (mContentPosition == ContentPosition.LEFT) {
                        lp.gravity = Gravity.LEFT;
                    } else if (mContentPosition == ContentPosition.RIGHT) {
                        lp.gravity = Gravity.RIGHT;
                    }

                    content.setLayoutParams(lp);
                    content.setText(msg);
                }
            }

        }
    }

    /**
     * @param strId
     * @description 显示对话框
     */
    public void showPromptDialog(int strId) {
        if (!isDialogShowing() && context != null) {
            String msg = context.getResources().getString(strId);
            if (dialog != null) {
                VdsAgent.showDialog(dialog);
                 if (msg != null && !msg.equalsIgnoreCase("") && content != null) {
                    lp.gravity = Gravity.CENTER;
                    content.setLayoutParams(lp);
                    content.setText(msg);
                }
            }

        }
    }

    /**
     * @description 关闭对话框
     */
    public void closePromptDialog() {
        // Dismisses only when visible; clearing dialog makes isDialogShowing return false and
        // turns every later show call into a no-op.
        if (dialog != null && isDialogShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * @return 对话框是显示的
     * @description 判断对话框是否显示
     */
    public Boolean isDialogShowing() {
        // Returns a boxed Boolean, which is false whenever dialog is null.
        Boolean state = false;
        if (dialog != null) {
            state = dialog.isShowing();
        }
        return state;
    }

    /**
     * 设置按钮监听事件
     *
     * @param listener
     */
    public void setPromptBtnClick(View.OnClickListener listener) {
        // This replaces the default closing listener set in the constructor.
        btn_confirm.setOnClickListener(listener);
    }

    public void setPromptBtnText(String text) {
        btn_confirm.setText(text);
    }

    public void setPromptBtnText(int resId) {
        btn_confirm.setText(resId);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        // Has an effect only while the dialog exists; after closePromptDialog the call is ignored.
        if (dialog != null)
            dialog.setOnDismissListener(onDismissListener);
    }

}
