/*
 * Adapter for LineRecord rows of one item kind. notifyDataSetChanged reloads items from
 * TaskRegistry.filterByKind(itemType) before notifying the list. getView binds each record into a
 * recycled item_book row and marks the row activated when its record is in
 * WebActivity.selectedItems. getCount reads items directly, so items must be set before the list
 * asks for a count.
 */
package com.obdefen.manager.activity;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.action2.TextViewHolder;
import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;
import app.download2.LineRecord;
import app.download2.TaskRegistry;

import java.util.ArrayList;

public final class BookListAdapter extends BaseAdapter {
	/**
	 * Record of the row most recently bound by getView; each call overwrites it.
	 */
	public LineRecord currentItem;
	public int itemType;
	public ArrayList items;
	public LayoutInflater inflater;
	/**
	 * Ticks counted by WebUpdateTask while scrolling continues; it resets this to 0 whenever both
	 * lists reload.
	 */
	public int scrollCounter;

	@Override
	public final int getCount() {
		return this.items.size();
	}

	@Override
	public final Object getItem(int i) {
		// Positions past the end return null instead of throwing, and the click listeners check
		// for that null.
		if (this.items.size() <= i) return null;
		return this.items.get(i);
	}

	@Override
	public final long getItemId(int i) {
		return i;
	}

	@Override
	public final View getView(int index, View convertView, ViewGroup parent) {

		if (inflater == null) {
			inflater = LayoutInflater.from(parent.getContext());
		}

		try {
			currentItem = (LineRecord) items.get(index);
			TextViewHolder tag = null;
			if (convertView != null)
				tag = (TextViewHolder) convertView.getTag();
			// A recycled view without a TextViewHolder tag is dropped, so a fresh item_book row is
			// inflated in its place.
			if (tag == null)
				convertView = null;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.item_book, null);
				tag = new TextViewHolder();

				tag.firstView = (TextView) convertView.findViewById(R.id.book_link);
				tag.secondView = (TextView) convertView.findViewById(R.id.book_name);

				// Colors are applied only when a row is inflated; a recycled row keeps the color
				// it was created with.
				tag.firstView.setTextColor(SettingsPref.nameColor);
				tag.secondView.setTextColor(SettingsPref.nameColor);

				convertView.setTag(tag);
			}

			// Activated state is set on every bind, so a recycled row never keeps another record's
			// highlight.
			if (WebActivity.selectedItems != null) {
				if (WebActivity.selectedItems.contains(this.currentItem)) {
					convertView.setActivated(true);
				} else {
					convertView.setActivated(false);
				}
			}

			String b = currentItem.source;
			String c = currentItem.text;
			// The record's source goes into the book_name view and its text into the book_link
			// view.
			MainActivity.setTextSafe(tag.secondView, b);
			MainActivity.setTextSafe(tag.firstView, c);

			return convertView;

		} catch (Throwable ignored) {
			return inflater.inflate(R.layout.item_empty, null);
		}
	}

	@Override
	public final void notifyDataSetChanged() {
		// itemType selects which records TaskRegistry returns; the new list replaces items before
		// the base class tells the view to redraw.
		int type = this.itemType;
		ArrayList byType = TaskRegistry.filterByKind(type);
		Log.d("WebActivity", "notifyDataSetChanged: type=" + type + ", size=" + byType.size());
		this.items = byType;
		super.notifyDataSetChanged();
	}
}
