package org.solveto.notif.ui.activities;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.solveto.notif.R;
import org.solveto.notif.manager.SnoozeManager;
import org.solveto.notif.manager.Settings2;
import org.solveto.notif.model.SnoozeOption;

/**
 * Shows the saved snooze options in comparator order plus one trailing "add" row, and writes every
 * edit back to Settings2 straight away.
 */
public class SnoozeOptionAdapter extends RecyclerView.Adapter<SnoozeOptionAdapter.SnoozeOptionViewHolder> {


	//Wrapper object used to add options
	public static final SnoozeOption ADD_OPTION = new SnoozeOption(SnoozeOption.Anchor.FROM_NOW, -1);


	Context context;
	Settings2 preferences;
	LayoutInflater inflater;
	List<SnoozeOption> options;
	List<SnoozeOption> quickOptions;                //Options marked for quick select

	private SnoozeOptionListener listener;



	public SnoozeOptionAdapter (Context c, SnoozeOptionListener listener) {
		context = c;
		this.listener = listener;
		inflater = LayoutInflater.from(context);
		preferences = Settings2.getInstance(context);
		quickOptions = preferences.getSnoozeQuickSelect();
		options = preferences.getSnoozeOptions();
		// Sorted here and after every edit, so adapter positions always match the comparator order
		// the notify calls below rely on.
		sortOptions(options);
	}



	@Override
	public SnoozeOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent, viewType);
	}
	public SnoozeOptionViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.snooze_option_list_item, parent, false);
		return new SnoozeOptionViewHolder(view, listener);
	}


	@Override
	public void onBindViewHolder(SnoozeOptionViewHolder holder, int position) {
		bindItem(holder, position);
	}
	public void bindItem(SnoozeOptionViewHolder holder, int position) {
		// Only the last position, options.size(), reaches this branch, since getItemCount adds one
		// extra row.
		if (position >= options.size()) {
			holder.bind(ADD_OPTION);
		} else {
			holder.bind(options.get(position));
		}
	}



	@Override
	public int getItemCount() {
		//We need one more item for the "Add new option" button
		return options.size() + 1;
	}


	//Replace an option with a new one, or add the new one
	public void replaceOption(SnoozeOption newOption, SnoozeOption previousOption) {
		if (newOption.equals(previousOption))
			//Nothing to change
			return;

		if (ADD_OPTION.equals(previousOption)) {
			//Add new option
			options.add(newOption);
			//Reorder the items
			sortOptions(options);

			// Position of the new option after sorting; the row before it is refreshed as well as
			// the insert being announced.
			int add = options.indexOf(newOption);
			notifyItemChanged(add - 1);
			notifyItemInserted(add);
			preferences.setSnoozeOptions(options);

			// At most two quick options; a new option fills a free slot automatically but never
			// evicts an existing one.
			if (quickOptions.size() < 2) {
				//If we don't already have 2, add this to quick options
				quickOptions.add(newOption);
				preferences.setSnoozeQuickSelect(quickOptions);
			}

		} else {
			//Replace the previous item
			int index = options.indexOf(previousOption);
			// A previous option that is not in the list is handled as a plain insert at the new
			// option's sorted position.
			if (index != -1) {
				options.remove(index);
			}
			options.add(newOption);
			//Reorder the items
			sortOptions(options);

			// oldIndex is the position before removal and newIndex the position after sorting, so
			// the move is reported between them.
			int oldIndex = index;
			int newIndex = options.indexOf(newOption);

			if (oldIndex != -1) {
				notifyItemChanged(oldIndex);
				notifyItemChanged(newIndex);
				notifyItemMoved(oldIndex, newIndex);
			} else {
				notifyItemChanged(newIndex);
				notifyItemInserted(newIndex);
			}

			preferences.setSnoozeOptions(options);

			index = quickOptions.indexOf(previousOption);
			if (index != -1) {
				//If we had this in quick options, add the new option to that too
				quickOptions.remove(previousOption);
				// The new option goes to the end, so it becomes the newest quick option and the
				// last one addQuickOption evicts.
				quickOptions.add(newOption);
				preferences.setSnoozeQuickSelect(quickOptions);
			}
		}
	}


	//Delete an option
	public void removeOption(SnoozeOption option) {
		// The option must be in the list; it leaves the quick options too.
		int index = options.indexOf(option);
		options.remove(index);

		notifyItemRemoved(index);

		preferences.setSnoozeOptions(options);
		if (quickOptions.remove(option)) {
			preferences.setSnoozeQuickSelect(quickOptions);
		}
	}


	//Mark an option as a quick option, replacing a current quick option if needed
	public void addQuickOption(SnoozeOption option) {
		//Check if we'll exceed the max number of quick options
		if (quickOptions.size() >= 2) {
			//Remove the current item from the options, and refresh its view
			SnoozeOption removed = quickOptions.remove(0);
			// Index 0 is the oldest quick option, so with two selected the earlier one is dropped
			// and its row refreshed to hide its marker.
			notifyItemChanged(options.indexOf(removed));
		}

		//Add the option
		quickOptions.add(option);
		notifyItemChanged(options.indexOf(option));

		preferences.setSnoozeQuickSelect(quickOptions);
	}


	//Reorder options using the option comparator
	private void sortOptions(List<SnoozeOption> options) {
		Collections.sort(options, new SnoozeOption.SnoozeOptionComparator());
	}



	public interface SnoozeOptionListener {
		void onOptionClicked(SnoozeOption option);
		void onQuickSelectToggled(SnoozeOption option);
		void onOptionLongClicked(SnoozeOption option);
	}

	/**
	 * Inner class so bind can read the adapter's quickOptions, preferences and context.
	 */
	public class SnoozeOptionViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener {

		//UI
		TextView label;
		View quickSelectContainer;
		ImageView quickSelectIcon;
		View labelIconContainer;
		ImageView labelIcon;

		//The option this view displays
		private SnoozeOption option;

		private SnoozeOptionListener listener;

		public SnoozeOptionViewHolder(View root, SnoozeOptionListener listener) {
			super(root);
			this.listener = listener;

			label = (TextView) root.findViewById(R.id.label);
			quickSelectContainer = root.findViewById(R.id.quick_select_icon_container);
			quickSelectIcon = (ImageView) root.findViewById(R.id.quick_select_icon);
			labelIconContainer = root.findViewById(R.id.label_icon_container);
			labelIcon = (ImageView) root.findViewById(R.id.label_icon);

			root.setOnClickListener(this);
			// Only the icon container toggles quick select; onClick tells it apart from a tap on
			// the rest of the row.
			labelIconContainer.setOnClickListener(this);
			root.setOnLongClickListener(this);

			applyTheme();
		}


		//Display an option
		public void bind(SnoozeOption option) {
			this.option = option;

			if (ADD_OPTION.equals(option)) {
				label.setText(R.string.activity_snooze_adv_add_new_snooze_option);
				//Hide icon
				labelIconContainer.setVisibility(View.INVISIBLE);

			} else {
				//Display snooze interval
				String formattedOption = SnoozeManager.formatOption(context, option);
				label.setText(formattedOption);

				//Show icon
				labelIconContainer.setVisibility(View.VISIBLE);
			}

			// INVISIBLE rather than GONE keeps the marker's space, so labels stay aligned across
			// rows.
			if (quickOptions.contains(option)) {
				quickSelectContainer.setVisibility(View.VISIBLE);
			} else {
				quickSelectContainer.setVisibility(View.INVISIBLE);
			}
		}


		void applyTheme() {
			int textColor = preferences.getAppTextColor();

			label.setTextColor(textColor);
			quickSelectIcon.setColorFilter(textColor);
			labelIcon.setColorFilter(textColor);
		}


		@Override
		public void onClick(View view) {
			if (view == labelIconContainer) {
				listener.onQuickSelectToggled(option);
			} else {
				listener.onOptionClicked(option);
			}
		}

		@Override
		public boolean onLongClick(View view) {
			// Returning false on the add row leaves the long press unconsumed.
			if (ADD_OPTION.equals(option)) {
				return false;
			} else {
				listener.onOptionLongClicked(option);
				return true;
			}
		}
	}
}
