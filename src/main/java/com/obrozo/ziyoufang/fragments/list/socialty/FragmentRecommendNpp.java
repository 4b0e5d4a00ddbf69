/*
 * Shows the hot feed as a grid with a large header card. On refresh the first returned item fills
 * the header instead of a grid cell. The header's views are updated through a Handler message, and
 * the pending message is removed when the runnables are destroyed. Tapping a thumbnail, in a cell
 * or in the header, opens ActivityPlayNpp with that item's bean.
 */
package com.obrozo.ziyoufang.fragments.list.socialty;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.list.NppFragment;
import com.obrozo.ziyoufang.niupp.play.ActivityPlayNpp;
import com.obrozo.ziyoufang.utils.beans.NppBean;
import com.obrozo.ziyoufang.utils.display.ControlLimit;
import com.obrozo.ziyoufang.utils.listUtils.NppItemButtonClickListener;
import com.obrozo.ziyoufang.utils.time.TimeUtils;
import com.obrozo.ziyoufang.view.HeaderGridView;

import org.json.JSONObject;

/**
 * 推荐
 */
public class FragmentRecommendNpp extends NppFragment {

	/**
	 * Bean keys that are paired by position with the view ids in to; for example, "thumbSmall"
	 * goes to R.id.thumb.
	 */
	private String[] from = { "thumbSmall", "nickname", "uploadTime",
			"audioLength", "playNum", "title" };
	private int[] to = { R.id.thumb, R.id.user_name, R.id.upload_time,
			R.id.audio_length, R.id.play_num, R.id.title };

	private View headerView;
	private SimpleDraweeView headerThumb;
	private TextView headerUserName;
	private TextView headerAudioLength;
	private TextView headerUploadTime;
	private TextView headerTitle;
	private TextView headerPlayNum;

	/**
	 * Set by the first item of each refresh and read by the header views and the header
	 * thumbnail's click.
	 */
	private NppBean headerData;

	@Override
	protected int getLimit() {
		return 10;
	}

	@Override
	protected String[] getFrom() {
		return from;
	}

	@Override
	protected int[] getTo() {
		return to;
	}

	@Override
	protected int[] getButtonPosition() {
		return new int[] { 0 };
	}

	@Override
	protected NppItemButtonClickListener getItemButtonClickListener() {
		return itemButtonClickListener;
	}

	@Override
	protected void findOtherView(View view) {

		// Inflated without a parent here; setOtherView attaches it to the grid as its header.
		headerView = LayoutInflater.from(parentActivity).inflate(
				R.layout.list_item_recommend_header, null);

		headerThumb = (SimpleDraweeView) headerView
				.findViewById(R.id.big_thumb);
		headerAudioLength = (TextView) headerView.findViewById(R.id.big_time);
		headerTitle = (TextView) headerView.findViewById(R.id.big_title);
		headerUploadTime = (TextView) headerView
				.findViewById(R.id.big_upload_time);
		headerUserName = (TextView) headerView.findViewById(R.id.big_user_name);
		headerPlayNum = (TextView) headerView.findViewById(R.id.big_play_num);

	}

	@Override
	protected void setOtherView(View view) {

		((HeaderGridView) listView).addHeaderView(headerView, null, false);

		headerThumb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(parentActivity,
						ActivityPlayNpp.class);
				intent.putExtra(NppBean.getBeanKey(), headerData);
				parentActivity.startActivity(intent);
			}
		});

	}

	@Override
	protected NppBean handleDataInPosition(int i, JSONObject jo, boolean refresh) {

		NppBean bean;
		// Only the first item of a refresh goes to the header and returns null in its place. For
		// example, a refresh of 10 items gives the header plus 9 cells, while a later page of 10
		// gives 10 cells.
		if (refresh && i == 0) {

			headerData = new NppBean(jo);
			setHeaderViews();
			bean = null;

		} else {
			bean = new NppBean(jo);
		}

		return bean;
	}

	private NppItemButtonClickListener itemButtonClickListener = new NppItemButtonClickListener() {

		@Override
		public void onClick(View v, NppBean data, int position) {

			// Taps that come too quickly are ignored, and then interruptButtonClick may consume
			// the tap before the default handling.
			if (ControlLimit.controlTooFast()) {
				return;
			}

			if (null != interruptButtonClick
					&& interruptButtonClick.onInterruptClick(v, data, position)) {
				return;
			}

			switch (v.getId()) {
			case R.id.thumb:

				// Records the row and its nppId in the base fields before the player opens.
				actionIndex = position;
				actionNppId = data.getNppId();

				Intent intent = new Intent(parentActivity,
						ActivityPlayNpp.class);
				intent.putExtra(NppBean.getBeanKey(), data);
				parentActivity.startActivity(intent);

				break;
			}
		}
	};

	@Override
	protected int itemResourceId() {
		return R.layout.list_item_recommend_npp;
	}

	@Override
	public String getFragmentName() {
		return getString(R.string.recommendation);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_recommend_npp;
	}

	@Override
	protected boolean updateDataOnResume() {
		return false;
	}

	@Override
	protected String getDataUrl() {
		return "npp/hot";
	}

	@Override
	protected void destroyRunnable() {
		super.destroyRunnable();
		// Drops a pending header update so that it does not run after the fragment's runnables are
		// torn down.
		uiHandler.removeMessages(0);
	}

	private void setAudioLength() {

		int len = headerData.getAudioLength();
		String time;
		// The format depends on the length: 300 is a multiple of 100 and uses the ":" format,
		// while 305 uses the default format.
		if (len % 100 == 0) {
			time = TimeUtils.format(len, ":");
		} else {
			time = TimeUtils.format(len);
		}

		headerAudioLength.setText(time);

	}

	private void setHeaderViews() {

		if (headerData != null) {
			// The views are set by uiHandler on the thread the fragment was created on, not on the
			// thread that is parsing the data.
			uiHandler.sendEmptyMessage(0);
		}

	}

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				if (null != headerData) {

					// If there is no thumbnail, the image that was already shown stays.
					String thumb = headerData.optThumb(1);

					if (null != thumb) {
						headerThumb.setImageURI(Uri.parse(thumb));
					}

					setAudioLength();

					headerTitle.setText(headerData.getTitle());
					headerUploadTime.setText(TimeUtils
							.changeMS2Time(headerData.getUploadTime()));
					headerUserName
							.setText(headerData.getUser().getNickname());
					headerPlayNum.setText("" + headerData.getPlayNum());
				}
				break;
			}
		}
	};

}
