/*
 * Takes all its behavior from WXCallBackActivity and adds no members of its own.
 */
package com.zalrevio.ydgcxt.wxapi;

import com.zalrevio.ydgcxt.WXCallBackActivity;

public class WXEntryActivity extends WXCallBackActivity {

}
