/*
 * Shows a selectable list of files found on the device and returns the absolute paths the user
 * ticked. onCreate fills the list at once from the cached list held by MySoftDataManager, if it
 * has any, and starts a background thread that runs getSpecificFiles. When that finishes it sends
 * a local broadcast. The receiver copies the cached list in again, carries over earlier selections
 * by matching absolute paths, and posts GET_FILE_LIST_SUCCESS so the handler shows the list and
 * updates the header button. The confirm button puts the selected file rows' paths into the result
 * and finishes.
 */
package com.zalrevio.ydgcxt.file;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.ydgcxt.BaseActivity;
import com.zalrevio.ydgcxt.util.FileUtil;
import com.zalrevio.ydgcxt.util.ListUtil;
import com.zalrevio.ydgcxt.util.LogUtil;
import com.zalrevio.ydgcxt.util.MySoftDataManager;
import com.zalrevio.ydgcxt.view.HeadView;

import java.io.File;
import java.util.ArrayList;

/**
 * 手机上文件选择界面
 */

public class FileChooseActivity extends BaseActivity {
	private static final String TAG = "FileChooseActivity";

	private RecyclerView fileList;
	private HeadView fileChooseHeadView;
	private View contentView;
	private View progressView;
	private FileChooseAdapter fileChooseAdapter;
	private TextView btn_confirm;

	/**
	 * The same list object the adapter reads; it is cleared and refilled in place, never
	 * reassigned, so the adapter always sees the current rows.
	 */
	private ArrayList<FileChooseBean> fileDatas = new ArrayList<FileChooseBean>();

	private final int GET_FILE_LIST_SUCCESS = 1;
	private static final String GET_FILE_ACTION = "com.ydgcxt.GET_FILE_ACTION";
	BroadcastReceiver mReceiver;

	/**
	 * Bound to the looper of the thread that builds the activity, so GET_FILE_LIST_SUCCESS is
	 * handled there; the isFinishing check skips view work once the activity is closing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_FILE_LIST_SUCCESS:
				LogUtil.i(TAG, "GET_FILE_LIST_SUCCESS...");
				if (!isFinishing()) {
					contentView.setVisibility(View.VISIBLE);
					progressView.setVisibility(View.INVISIBLE);
					fileChooseAdapter.notifyDataSetChanged();
					refreshRightBtn();
				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Fixed receive folders under external storage that scanTencentDir hands to MediaScanner
	 * before the file search runs again.
	 */
	private static final String QQ_RECEIVE_PATH = Environment
			.getExternalStorageDirectory() + "/tencent/QQfile_recv";
	private static final String WX_RECEIVE_PATH = Environment
			.getExternalStorageDirectory() + "/tencent/MicroMsg/Download";
	/**
	 * Shared by every caller of getSpecificFiles; while it is true a second call returns at once
	 * and sends no broadcast.
	 */
	private static boolean isRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtils.layout(this, "activity_file_choose"));
		initView();
		// A non-empty cached list is shown straight away with every selection cleared; otherwise
		// only the progress view shows until the broadcast arrives.
		if (MySoftDataManager.getInstance().getFileDatas() != null
				&& MySoftDataManager.getInstance().getFileDatas().size() > 0) {
			for (FileChooseBean f : MySoftDataManager.getInstance()
					.getFileDatas()) {
				f.setSelect(false);
			}
			fileDatas.addAll(MySoftDataManager.getInstance().getFileDatas());
			contentView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.INVISIBLE);
			// Posted so the adapter refresh and header button update also happen for the cached
			// list, not only after a search.
			handler.sendEmptyMessage(GET_FILE_LIST_SUCCESS);
		} else {
			progressView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.INVISIBLE);
		}

		/*
		 * 获取文件的广播接收器
		 */
		IntentFilter filter = new IntentFilter();
		filter.addAction(GET_FILE_ACTION);
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(GET_FILE_ACTION)) {
					LogUtil.i(TAG, "GET_FILE_ACTION FINISHED...");

					// Copies the cached list, then gives each file row the selection of a file row
					// in the current list with the same absolute path; for example, if /a.pdf was
					// ticked before the search finished, it stays ticked. Unmatched rows keep the
					// flag their bean already has.
					ArrayList<FileChooseBean> temps = new ArrayList<>();
					temps.addAll(MySoftDataManager.getInstance().getFileDatas());
					for (FileChooseBean cs : temps) {
						for (FileChooseBean ds : fileDatas) {
							if (cs.getGroupType() == FileChooseAdapter.GroupType.FILE
									.value()
									&& ds.getGroupType() == FileChooseAdapter.GroupType.FILE
											.value()
									&& cs.getFile().getAbsolutePath()
											.equals(ds.getFile().getAbsolutePath())) {
								cs.setSelect(ds.isSelect());
							}
						}
					}

					// Refilled in place because the adapter holds this list object.
					fileDatas.clear();
					fileDatas.addAll(temps);
					handler.sendEmptyMessage(GET_FILE_LIST_SUCCESS);
				}
			}
		};
		// Registered before the search thread starts, so the broadcast that thread sends cannot
		// arrive before the receiver exists; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				filter);

		// The search runs off the main thread; getSpecificFiles ends by sending GET_FILE_ACTION to
		// the receiver above.
		new Thread(new Runnable() {

			@Override
			public void run() {
				getSpecificFiles(FileChooseActivity.this);
			}
		}).start();
	}

	/**
	 * 扫描腾讯文件夹
	 */
	public static void scanTencentDir(final Context context) {
		// Scans both receive folders on a new thread, then runs getSpecificFiles from the
		// completion callback, so the search runs after the media store has seen those files; when
		// the folders hold no files the callback fires at once.
		new Thread(new Runnable() {

			@Override
			public void run() {
				MediaScanner scanner = new MediaScanner(context);
				File[] files = { new File(QQ_RECEIVE_PATH),
						new File(WX_RECEIVE_PATH) };
				scanner.scanFile(files, new MediaScanner.OnScanCompletedListener() {

					@Override
					public void onScanCompleted() {
						getSpecificFiles(context);
					}
				});
			}
		}).start();
	}

	/**
	 * 更新右上角按钮状态
	 */
	private void refreshRightBtn() {
		// Hides the button for an empty list; otherwise it offers select-all as soon as any row is
		// unselected, and unselect-all only when every row, category rows included, is selected.
		if (!fileDatas.isEmpty()) {
			fileChooseHeadView.setRightVisibility(View.VISIBLE);
			for (int i = 0; i < fileDatas.size(); i++) {
				FileChooseBean bean = fileDatas.get(i);
				if (!bean.isSelect()) {
					fileChooseHeadView.setRightBtnText(ResourceUtils.string(
							this, "all_select"));
					return;
				}
			}
			fileChooseHeadView.setRightBtnText(ResourceUtils.string(this,
					"all_unselect"));
		} else {
			fileChooseHeadView.setRightVisibility(View.INVISIBLE);
		}
	}

	private void initView() {
		contentView = findViewById(ResourceUtils.id(this, "content"));
		progressView = findViewById(ResourceUtils.id(this, "refresh_progress"));
		// headView
		fileChooseHeadView = (HeadView) findViewById(ResourceUtils.id(
				"fileChooseHeadView"));
		fileChooseHeadView.setTitle(ResourceUtils.string(this, "file_upload"));
		fileChooseHeadView.setRightVisibility(View.INVISIBLE);
		fileChooseHeadView.setRightOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The button's current text decides the action: while it reads the select-all
				// string every row is marked selected, otherwise every row is cleared, and the
				// text then flips to the opposite action.
				if (getString(ResourceUtils.string(FileChooseActivity.this, "all_select"))
						.equals(fileChooseHeadView.getRightBtnText())) {// 全选
					for (int i = 0; i < fileDatas.size(); i++) {
						FileChooseBean bean = fileDatas.get(i);
						bean.setSelect(true);
					}
					fileChooseAdapter.notifyDataSetChanged();
					fileChooseHeadView.setRightBtnText(ResourceUtils.string(
							FileChooseActivity.this, "all_unselect"));
				} else {// 全不选
					for (int i = 0; i < fileDatas.size(); i++) {
						FileChooseBean bean = fileDatas.get(i);
						bean.setSelect(false);
					}
					fileChooseAdapter.notifyDataSetChanged();
					fileChooseHeadView.setRightBtnText(ResourceUtils.string(
							FileChooseActivity.this, "all_select"));
				}
			}
		});

		btn_confirm = (TextView) findViewById(ResourceUtils.id(this,
				"btn_confirm"));
		btn_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Bundle bundle = new Bundle();
				ArrayList<String> list = new ArrayList<String>();
				// Collects only selected file rows, so category rows marked by select-all are left
				// out; the paths go back under the key paths inside a bundle stored as the result
				// extra.
				for (int i = 0; i < fileDatas.size(); i++) {
					FileChooseBean bean = fileDatas.get(i);
					if (bean.isSelect()
							&& bean.getGroupType() == FileChooseAdapter.GroupType.FILE
									.value()) {
						list.add(bean.getFile().getAbsolutePath());
					}
				}
				bundle.putStringArrayList("paths", list);
				setResult(RESULT_OK,
						new Intent().putExtra("result", bundle));
				finish();
			}
		});
		fileList = (RecyclerView) findViewById(ResourceUtils.id(this,
				"fileList"));
		fileList.setLayoutManager(new LinearLayoutManager(this));
		fileChooseAdapter = new FileChooseAdapter(this, fileDatas);
		fileChooseAdapter
				.setOnItemClickListener(new FileChooseAdapter.OnItemClickListener() {

					@Override
					public void onItemClick(FileChooseAdapter.MyViewHolder holder, int position) {
						// Only file rows change their flag; the tapped row's mark is redrawn
						// through its holder instead of a full refresh, then the header button
						// text is worked out again.
						if (ListUtil.isNotOutOfBounds(fileDatas, position)) {
							FileChooseBean bean = fileDatas.get(position);
							if (bean.getGroupType() == FileChooseAdapter.GroupType.FILE.value()) {
								bean.setSelect(!bean.isSelect());
							}
							if (bean.isSelect()) {
								holder.select.setBackgroundResource(ResourceUtils
										.drawable(FileChooseActivity.this,
												"icon_file_choose_press"));
							} else {
								holder.select.setBackgroundResource(ResourceUtils
										.drawable(FileChooseActivity.this,
												"icon_file_choose_normal"));
							}
							refreshRightBtn();
						}

					}
				});

		fileList.setAdapter(fileChooseAdapter);
	}

	/**
	 * Static and synchronized on the class, so calls from onCreate's thread and from
	 * scanTencentDir run one at a time. A broadcast follows each search that actually ran.
	 */
	public synchronized static void getSpecificFiles(Context context) {
		LogUtil.i(TAG, "isRunning=" + isRunning);
		if (isRunning) {
			return;
		}
		isRunning = true;
		FileUtil.getSpecificTypeOfFile(context);
		isRunning = false;

		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent(GET_FILE_ACTION));
	}

	/**
	 * Maps a file extension, ignoring case, to one of the keys cad, xls, pdf, ppt, txt, doc or zip
	 * that setFileTypeIcon checks; for example DOCX gives doc. An empty, null or unknown extension
	 * such as mp3 falls back to txt.
	 */
	public static String mapFileType(String extensionName) {
		if (!TextUtils.isEmpty(extensionName)) {
			if (extensionName.equalsIgnoreCase("dwt")
					|| extensionName.equalsIgnoreCase("dwg")
					|| extensionName.equalsIgnoreCase("dws")
					|| extensionName.equalsIgnoreCase("dxf")) {
				return "cad";
			}
			if (extensionName.equalsIgnoreCase("xls")
					|| extensionName.equalsIgnoreCase("xlsx")) {
				return "xls";
			}
			if (extensionName.equalsIgnoreCase("pdf")) {
				return "pdf";
			}
			if (extensionName.equalsIgnoreCase("ppt")
					|| extensionName.equalsIgnoreCase("pptx")
					|| extensionName.equalsIgnoreCase("pps")
					|| extensionName.equalsIgnoreCase("ppsx")) {
				return "ppt";
			}
			if (extensionName.equalsIgnoreCase("txt")) {
				return "txt";
			}
			if (extensionName.equalsIgnoreCase("doc")
					|| extensionName.equalsIgnoreCase("docx")) {
				return "doc";
			}
			if (extensionName.equalsIgnoreCase("zip")
					|| extensionName.equalsIgnoreCase("rar")) {
				return "zip";
			}
		}
		return "txt";
	}

	@Override
	protected void onDestroy() {
		// Unregisters the local receiver so later search broadcasts no longer reach this finished
		// activity.
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mReceiver);
		}
		super.onDestroy();
	}

}
