/*
 * Static helpers behind the delete-or-rename menu for a presentation or folder item. edit reads
 * the id and name from the bean and shows a chooser. The delete choice leads to deleteOnline,
 * after a confirmation step for folders. The rename choice leads to showEdit, whose OK button
 * calls editOnline. Each request shows a cancellable progress dialog. On success it reports to
 * OnEditListener (onRemove or onEdit) with the caller's position; on failure it passes the
 * ErrorInfo to OnAlertListener.
 */
package com.obrozo.ziyoufang.utils.control;

import android.app.Activity;
import android.view.View;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.CommonString;
import com.obrozo.ziyoufang.utils.NetString;
import com.obrozo.ziyoufang.utils.beans.BaseBeans;
import com.obrozo.ziyoufang.utils.beans.PptBean;
import com.obrozo.ziyoufang.utils.beans.PptFolderBean;
import com.obrozo.ziyoufang.utils.dialog.DialogEdit;
import com.obrozo.ziyoufang.utils.dialog.DialogProgress;
import com.obrozo.ziyoufang.utils.dialog.DialogSuperChoose;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;

import java.util.HashMap;

public class PptEditUtil implements NetString, CommonString {

	/**
	 * position is never read here; it is passed through so the listener can update the matching
	 * adapter row. Example: a PptFolderBean with directory id 7 gives id "7" and folder true, and
	 * the first chooser text is alert_delete_ppt formatted with the folder name.
	 */
	public static void edit(final Activity activity, final BaseBeans beans,
			final int position, final OnEditListener onEditListener,
			final OnAlertListener onAlertListener) {
		String id = null;
		String name = null;
		boolean folder = false;

		if (beans instanceof PptBean) {
			id = "" + ((PptBean) beans).getPptId();
			name = ((PptBean) beans).getFilename();
			folder = false;
		} else if (beans instanceof PptFolderBean) {
			id = "" + ((PptFolderBean) beans).getDirectoryId();
			name = ((PptFolderBean) beans).getDirectoryName();
			folder = true;
		}
		// Beans of other types leave id null, and an id of "-1" is also rejected; both return
		// without showing any dialog.
		if (id == null || (id != null && id.equals("-1"))) {
			return;
		}
		// Final copies so that the anonymous listeners below can capture them.
		final String finalId = id;
		final boolean finalFolder = folder;
		DialogSuperChoose.OnChooseListener onChooseListener = new DialogSuperChoose.OnChooseListener() {

			public void onChoose(int index) {
				// Index 0 leads to deletion and any other index to renaming. For a folder the user
				// is asked whether its presentations go too: "yes" sends deletePpt=1 and "no"
				// sends 0.
				if (index == 0) {
					if (finalFolder) {
						ActivityUITool.appearNppDialog(activity, null,
								getString(activity, R.string.whether_delete_ppt_in_folder),
								getString(activity, R.string.yes),
								getString(activity, R.string.no), true,
								new View.OnClickListener() {
									
									public void onClick(View v) {
										deleteOnline(activity,
												onEditListener,
												onAlertListener, finalId, true,
												true, position);
									}
								}, new View.OnClickListener() {
									
									public void onClick(View v) {
										deleteOnline(activity,
												onEditListener,
												onAlertListener, finalId, true,
												false, position);
									}
								});
					} else {
						deleteOnline(activity, onEditListener,
								onAlertListener, finalId, false, false, position);
					}
				} else {
					showEdit(activity, onEditListener, onAlertListener,
							beans, position);
				}
			}
		};
		showChoose(activity, onChooseListener,
				String.format(getString(activity, R.string.alert_delete_ppt), name),
				getString(activity, R.string.edit));
	}

	/**
	 * The texts are handed to the builder in the order given, so edit's delete prompt comes first
	 * and its edit text second.
	 */
	private static void showChoose(Activity activity,
			DialogSuperChoose.OnChooseListener onChooseListener, String... text) {
		DialogSuperChoose choose = new DialogSuperChoose.Builder(activity)
				.withButtonTexts(text).withOnChooseListener(onChooseListener)
				.build();
		choose.show();
	}

	/**
	 * A folder posts directoryId and deletePpt to ppt/directory/delete; a presentation posts pptId
	 * to ppt/delete. The response body is ignored, so any success calls onRemove with the original
	 * position. The request starts before the progress dialog appears, whose cancel stops it
	 * through the returned handle.
	 */
	private static void deleteOnline(final Activity activity,
			final OnEditListener onEditListener,
			final OnAlertListener alertListener, String id, boolean folder,
			boolean deletePpt, final int position) {
		String url;
		final HashMap<String, String> paramPairs = new HashMap<String, String>();
		if (folder) {
			url = "ppt/directory/delete";
			paramPairs.put("directoryId", id);
			paramPairs.put("deletePpt", deletePpt ? "1" : "0");
		} else {
			url = "ppt/delete";
			paramPairs.put("pptId", id);
		}
		
		final Runnable runnable = NIUHttpRequest.post("https://api.presenter.example/api/" + url, paramPairs,
				new NIUHttpRequest.RequestListener() {
					
					public void requestSuccess(Object json) {
						if (onEditListener != null) {
							onEditListener.onRemove(position);
						}
						ActivityUITool.disappearProgress();
					}
					
					public void requestFail(ErrorInfo errorInfo) {
						if (alertListener != null) {
							alertListener.onAlert(errorInfo);
						}
						ActivityUITool.disappearProgress();
					}
				});
		ActivityUITool.appearProgressDialogCancleWith(activity, 5000, new DialogProgress.OnCancelClickListener() {
			
			
			public void onClick(View v) {
				NIUHttpRequest.stop(runnable);
			}
		});
	}

	/**
	 * The title and prefilled text depend on the bean type; other types leave both null. OK
	 * dismisses the dialog and sends the typed text unchecked, so an empty name is posted as well.
	 */
	private static void showEdit(final Activity activity,
			final OnEditListener onEditListener,
			final OnAlertListener alertListener, final BaseBeans beans,
			final int position) {
		String title = null;
		String filename = null;
		if (beans instanceof PptBean) {
			title = getString(activity, R.string.edit_ppt_name);
			filename = ((PptBean) beans).getFilename();
		} else if (beans instanceof PptFolderBean) {
			title = getString(activity, R.string.edit_folder_name);
			filename = ((PptFolderBean) beans).getDirectoryName();
		}

		final DialogEdit edit = new DialogEdit(activity, filename);
		edit.setTitle(title);
		edit.setOnButtonClickListener(new DialogEdit.onEditButtonClickListener() {

			public void ok(String text) {
				edit.dismiss();
				editOnline(activity, onEditListener, alertListener, beans,
						text, position);
			}

			public void cancel() {
				edit.dismiss();
			}
		});
		edit.show();
	}

	/**
	 * A folder posts directoryId and name to ppt/updateDirectoryName; a presentation posts pptId
	 * and filename to ppt/updateFilename. On success onEdit receives the text that was sent, not
	 * anything from the reply.
	 */
	private static void editOnline(Activity activity,
			final OnEditListener onEditListener,
			final OnAlertListener alertListener, BaseBeans beans, final String text,
			final int position) {
		String url = null;
		HashMap<String, String> param = new HashMap<String, String>();
		if (beans instanceof PptFolderBean) {
			param.put("directoryId",
					"" + ((PptFolderBean) beans).getDirectoryId());
			param.put("name", text);
			url = "ppt/updateDirectoryName";
		} else if (beans instanceof PptBean) {
			param.put("pptId", "" + ((PptBean) beans).getPptId());
			param.put("filename", text);
			url = "ppt/updateFilename";
		}
		final Runnable runnable = NIUHttpRequest.post("https://api.presenter.example/api/" + url, param, new NIUHttpRequest.RequestListener() {

			
			public void requestSuccess(Object json) {
				if (onEditListener != null) {
					onEditListener.onEdit(text, position);
				}
				ActivityUITool.disappearProgress();
				
			}

			
			public void requestFail(ErrorInfo errorInfo) {
				if (alertListener != null) {
					alertListener.onAlert(errorInfo);
				}
				ActivityUITool.disappearProgress();
			}
		});
		ActivityUITool.appearProgressDialogCancleWith(activity, 5000, new DialogProgress.OnCancelClickListener() {
			
			
			public void onClick(View v) {
				NIUHttpRequest.stop(runnable);
			}
		});
	}
	
	/**
	 * Returns null when activity is null instead of throwing.
	 */
	private static String getString(Activity activity, int res){
		if (activity != null) {
			return activity.getString(res);
		}
		return null;
	}
}
