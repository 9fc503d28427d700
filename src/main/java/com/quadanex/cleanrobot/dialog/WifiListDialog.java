/*
 * Presents a non-cancelable dialog listing network names through a WifiListAdapter, with positive
 * and negative buttons. build must run before the setters, show or refresh, since it creates the
 * dialog, views and adapter. The adapter shares the caller's name list, so after changing that
 * list the caller calls refresh to redraw it.
 */
package com.quadanex.cleanrobot.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.WifiListAdapter;
import com.quadanex.cleanrobot.util.InputValidator;

import java.util.List;

public class WifiListDialog {
	private WifiListAdapter adapter;
	private LinearLayout bgLayout;
	private Button negativeButton, positiveButton;
	private Dialog dialog;
	private Activity activity;
	private ListView listView;
	private List<String> wifiNames;

	public WifiListDialog(Activity activity, List<String> wifiNames) {
		this.activity = activity;
		this.wifiNames = wifiNames;
	}

	public WifiListDialog build() {
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_tip_wifilist, null);
		bgLayout = (LinearLayout) view.findViewById(R.id.dialog_wifi_list_layout);
		listView = (ListView) view.findViewById(R.id.dialog_wifi_list_view);
		negativeButton = (Button) view.findViewById(R.id.dialog_negative_button);
		positiveButton = (Button) view.findViewById(R.id.dialog_positive_button);

		dialog = new Dialog(activity, R.style.AlertDialogStyle);
		dialog.setContentView(view);
		// Back and outside touches do nothing; the item click and negative button handlers are the
		// paths that close it here.
		dialog.setCancelable(false);

		adapter = new WifiListAdapter(activity, wifiNames);
		listView.setAdapter(adapter);

		int dialogWidth = activity.getResources().getDimensionPixelOffset(R.dimen.dialog_width);
		bgLayout.setLayoutParams(new FrameLayout.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT));
		return this;
	}

	public WifiListDialog setOnItemClickListener(final OnItemClickListener listener) {
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog closes before the caller's listener sees the chosen position.
				if (activity != null && !activity.isFinishing()) {
					dialog.dismiss();
				}
				if (listener != null) {
					listener.onItemClick(parent, view, position, id);
				}
			}
		});
		return this;
	}

	public WifiListDialog setPositiveListener(final View.OnClickListener listener) {
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No dismiss here: the dialog stays open after a positive click.
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		return this;
	}

	public WifiListDialog setNegativeListener(final View.OnClickListener listener) {
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes first, then tells the caller.
				if (activity != null && !activity.isFinishing()) {
					dialog.dismiss();
				}
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		return this;
	}

	public void refresh() {
		// Redraws rows from the shared list; needed after the owner adds or removes names.
		adapter.notifyDataSetChanged();
	}

	public void show() {
		if (activity != null && !activity.isFinishing()) {
			// Before Android P it always shows; from P on, only when InputValidator.isTopActivity
			// returns true for this activity's simple class name, with no cancelable bypass since
			// this dialog is never cancelable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || InputValidator.isTopActivity(activity.getClass().getSimpleName(), activity)) {
				dialog.show();
			}
		}
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

}
