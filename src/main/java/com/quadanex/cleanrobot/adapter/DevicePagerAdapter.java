/*
 * Shows one centred image per device in a ViewPager. An ImageView is created for a page when the
 * pager asks for it and removed when the pager drops it. The view itself is the page key, so
 * isViewFromObject compares by identity.
 */
package com.quadanex.cleanrobot.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadanex.cleanrobot.bean.Device;

import java.util.ArrayList;

public class DevicePagerAdapter extends PagerAdapter {

    private Activity activity;
	private ArrayList<Device> devices;
	
	public DevicePagerAdapter(Activity activity,
                              ArrayList<Device> devices) {
        this.activity = activity;
		this.devices = devices;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = null;
        // An empty list or a position past its end yields no page.
        if (devices.size() <= 0 || position >= devices.size()) {
            return null;
        }
        imageView = new ImageView(activity);
		imageView.setImageResource(devices.get(position).getImageRes());
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The page must be attached to the container here, because destroyItem later removes this
        // same view from it.
        container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        ((ViewPager) container).removeView(view);
	}
}
