/*
 * Base of the screens hosted by Main. A subclass names its layout and binds its views, and it may
 * add a device list and a menu list that a button toggles between shown and gone. The
 * viewDestroyed flag follows the view's life: it is false from onViewCreated and true from
 * onDestroyView. The task field holds at most one background job, which cancelTask stops and
 * forgets. Navigation goes through Main, and account data comes from AppContext.
 */
package com.tallazo.security.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.doyotechnology.firedetect.R;
import com.tallazo.security.activity.Main;
import com.tallazo.security.app.AppContext;
import com.tallazo.security.model.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of Main: inflates getLayoutId(), binds it in initViews once the fragment holds the
 * view, and calls setupLayout once it is laid out. Screens with a device list or a menu list set
 * them up with setupDeviceList and setupMenuList.
 */
public abstract class BaseFragment extends Fragment
{
	/**
	 * The screen's single background job, or null when there is none. Assigning a new task without
	 * calling cancelTask leaves the old one running.
	 */
	protected AsyncTask<?, ?, ?> task = null;
	/**
	 * Cleared again in onViewCreated, so a fragment whose view is rebuilt reads false once more.
	 */
	protected boolean viewDestroyed = false;
	/**
	 * Null until setupDeviceList runs; until then showDeviceList does nothing.
	 */
	protected ListView deviceListView = null;
	protected DeviceAdapter deviceAdapter = null;
	/**
	 * Null until setupMenuList runs; until then showMenu does nothing.
	 */
	protected ListView menuListView = null;
	protected MenuAdapter menuAdapter = null;

	protected abstract int getLayoutId();

	protected abstract void initViews(ViewGroup layout);

	protected void setupLayout(ViewGroup layout)
	{
	}

	/**
	 * The side-menu entry of this screen, 0 for none.
	 */
	public int getMenuId()
	{
		return 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		viewDestroyed = false;
		// The cast requires the root of every subclass layout to be a ViewGroup.
		final ViewGroup layout = (ViewGroup) view;
		initViews(layout);
		// Views have no size yet at this point, so work that needs measured views waits for the
		// first layout pass.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// The listener is removed first, so setupLayout runs once per created view rather
				// than on every later layout pass.
				layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				setupLayout(layout);
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		viewDestroyed = true;
		super.onDestroyView();
	}

	protected void setupDeviceList(ViewGroup layout)
	{
		// The layout must contain device_list and select_security_area_text, or findViewById
		// returns null and the calls below throw.
		deviceListView = layout.findViewById(R.id.device_list);
		deviceAdapter = new DeviceAdapter();
		deviceListView.setAdapter(deviceAdapter);
		layout.findViewById(R.id.select_security_area_text).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the area text hides the list while it is visible and shows it otherwise.
				showDeviceList(deviceListView.getVisibility() != View.VISIBLE);
			}
		});
	}

	protected void setupMenuList(ViewGroup layout)
	{
		menuListView = layout.findViewById(R.id.menu_list);
		menuAdapter = new MenuAdapter();
		menuListView.setAdapter(menuAdapter);
		layout.findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The menu button toggles the list in the same way: visible becomes gone, anything
				// else becomes visible.
				showMenu(menuListView.getVisibility() != View.VISIBLE);
			}
		});
	}

	protected void showDeviceList(boolean shown)
	{
		if (deviceListView != null)
			deviceListView.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	protected void showMenu(boolean shown)
	{
		if (menuListView != null)
			menuListView.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	protected void cancelTask()
	{
		// cancel(true) allows the task's thread to be interrupted. The field is cleared either
		// way, so a second call does nothing.
		if (task != null)
			task.cancel(true);
		task = null;
	}

	protected Main getMainActivity()
	{
		// Returns null while the fragment is detached. The cast requires the host activity to be
		// Main.
		return (Main) getActivity();
	}

	protected Fragment switchFragment(Class<?> classType)
	{
		Main main = getMainActivity();
		// When detached, nothing is switched and null is returned.
		return main == null ? null : main.switchFragment(classType);
	}

	protected void launchActivity(Intent intent)
	{
		startActivity(intent);
	}

	protected int getClientId()
	{
		// Reads the clientId that DeviceProtocol.loadPermission stored on the user.
		return AppContext.getUserInfo().clientId;
	}

	/**
	 * The account's devices, the selected one marked.
	 */
	public class DeviceAdapter extends BaseAdapter
	{
		/**
		 * A copy taken at each refresh, so the rows change only when refresh is called.
		 */
		private final List<Device> devices = new ArrayList<>();
		/**
		 * Holds a deviceIndex, not a position. While it is null, no row is activated.
		 */
		private String selectedIndex = null;

		public void refresh()
		{
			devices.clear();
			devices.addAll(AppContext.getDevices());
			Device current = AppContext.getCurrentDevice();
			// With no current device, the previous selection is kept.
			if (current != null)
				selectedIndex = current.deviceIndex;
			notifyDataSetChanged();
		}

		public void selectDevice(Device device)
		{
			// Nothing is notified here, so the highlight moves only at the next redraw or refresh.
			selectedIndex = device.deviceIndex;
		}

		@Override
		public int getCount()
		{
			return devices.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Positions past the end return null instead of throwing.
			return position < devices.size() ? devices.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView view = (TextView) (convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_text, parent, false));
			Device device = devices.get(position);
			view.setText(device.name);
			// The activated state marks the selected device's row, matched by deviceIndex.
			view.setActivated(device.deviceIndex.equals(selectedIndex));
			return view;
		}
	}

	/**
	 * Menu items, each a text with the id given to addItem.
	 */
	public class MenuAdapter extends BaseAdapter
	{
		/**
		 * One menu row. It starts enabled until setItemEnabled turns it off.
		 */
		private class Item
		{
			int textId;
			long id;
			boolean enabled = true;
		}

		private final List<Item> items = new ArrayList<>();

		public void clear()
		{
			items.clear();
		}

		public void addItem(int textId, long id)
		{
			Item item = new Item();
			item.textId = textId;
			item.id = id;
			items.add(item);
		}

		public void setItemEnabled(long id, boolean enabled)
		{
			for (Item item : items)
			{
				// Every item with this id changes, so duplicate ids move together. An unknown id
				// changes nothing but still notifies the list.
				if (item.id == id)
					item.enabled = enabled;
			}
			notifyDataSetChanged();
		}

		@Override
		public boolean isEnabled(int position)
		{
			// ListView also consults this method, so disabled rows do not react to taps.
			return items.get(position).enabled;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row id is the id given to addItem, not the position, so click listeners receive
			// that id.
			return items.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView view = (TextView) (convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_text, parent, false));
			view.setText(items.get(position).textId);
			// Disabled rows are also drawn in their disabled state.
			view.setEnabled(isEnabled(position));
			return view;
		}
	}
}
