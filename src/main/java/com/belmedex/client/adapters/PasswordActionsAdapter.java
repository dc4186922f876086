/*
 * Builds the list of actions offered for a password entry. Adding to the password manager is
 * always present, while opening the URL, copying the login and copying the password appear only
 * when the matching constructor argument is non-null and non-empty. Each row shows one string
 * resource in the platform single-line list item, and the row id is the action key, so a click
 * handler can switch on getItemId.
 */
package com.belmedex.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmedex.client.R;

import java.util.ArrayList;

public class PasswordActionsAdapter extends BaseAdapter {
	
	/**
	 * The four action keys are consecutive values 160 to 163 and serve as row ids through
	 * getItemId.
	 */
	public static final int ACTION_ADD_TO_PASSWD_MANAGER = 160;
	public static final int ACTION_OPEN_URL = 161;
	public static final int ACTION_COPY_LOGIN = 162;
	public static final int ACTION_COPY_PASSWD = 163;
	
	private ArrayList<Item> mItems = new ArrayList<Item>();
	private Context mContext;
	
	public static class Item {
		public int key;
		public int labelId;
		
		public Item (int key, int labelId) {
			this.key = key;
			this.labelId = labelId ;
		}
	}
	
	/**
	 * The order of additions fixes the row order. For example, with an empty url and a non-empty
	 * login and password, the rows are add, copy login, copy password, so position 1 maps to
	 * ACTION_COPY_LOGIN.
	 */
	public PasswordActionsAdapter(Context context, String message, String url, String login, String password) {
		mContext = context;
		mItems.add(new Item(ACTION_ADD_TO_PASSWD_MANAGER, R.string.add_to_password_manager));
		if (url != null && url.length() > 0)
			mItems.add(new Item(ACTION_OPEN_URL, R.string.menu_passwordmngr_openlink));
		if (login != null && login.length() > 0)
			mItems.add(new Item(ACTION_COPY_LOGIN, R.string.menu_passwordmngr_copylogin));
		if (password != null && password.length() > 0)
			mItems.add(new Item(ACTION_COPY_PASSWD, R.string.menu_passwordmngr_copypass));
	}


	public int getCount() {
		return mItems.size();
	}

	public Item getItem(int pos) {
		return mItems.get(pos);
	}

	/**
	 * Returns the action key, not the position, so callers must not use the id as an index.
	 */
	public long getItemId(int pos) {
		return getItem(pos).key;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		// A recycled row already holds text1, so only its label is reset.
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
		Item item = getItem(pos);
		if (item != null) {
	        TextView label  = (TextView)convertView.findViewById(android.R.id.text1);
	        label.setText(item.labelId);
		}	  
        return convertView;		
	}

	

}
