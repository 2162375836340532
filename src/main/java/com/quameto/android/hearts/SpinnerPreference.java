/*
 * A preference row with a Spinner in its widget area for picking one of a fixed list of labels.
 * The stored value is the entry-values string at the chosen position, or the position as a decimal
 * string when no values array is set; onSetInitialValue maps the stored string back to a position.
 * onBindViewHolder builds the spinner, adapter and listeners on every bind, and a drop-down pick
 * persists the choice, then tells an optional listener the old and new positions and the key.
 */
package com.quameto.android.hearts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

class SpinnerPreference extends Preference {
    private String[] mEntries = new String[0];
    private String[] mEntryValues;
    private Spinner spinner;
    private int mSelection = 0;
    private final LayoutInflater mLayoutInflater;

    public SpinnerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    private SpinnerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    private SpinnerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(R.layout.preference_spinner);
        init(context, attrs);
        mLayoutInflater = LayoutInflater.from(getContext());
    }

    private void init(Context context, AttributeSet attrs) {
        // Index 0 is the labels array and index 1 the stored values; either may be absent, leaving
        // labels empty and values null.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SpinnerPreference);
        final int entryId = styledAttrs.getResourceId(0, 0);
        if (entryId != 0) {
            mEntries = context.getResources().getStringArray(entryId);
        }
        final int entryValuesId = styledAttrs.getResourceId(1, 0);
        if (entryValuesId != 0) {
            mEntryValues = context.getResources().getStringArray(entryValuesId);
        }
        styledAttrs.recycle();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default arrives as a string, matching what is persisted.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        // With values {"easy","hard"} and stored "hard", the loop picks position 1; without a
        // values array, stored "1" parses to 1. A value with no match keeps the previous
        // selection.
        String value = restoreValue ? getPersistedString(null) : (String) defaultValue;
        if (mEntryValues == null) {
            mSelection = Integer.parseInt(value);
        } else {
            //noinspection ForLoopReplaceableByForEach
            for (int i = 0; i < mEntryValues.length; ++i) {
                if (TextUtils.equals(mEntryValues[i], value)) {
                    mSelection = i;
                    break;
                }
            }
        }
    }

    public void setSelection(int newPosition) {
        mSelection = newPosition;
        // Needs the row to have been bound, since spinner is assigned in onBindViewHolder; false
        // skips the selection animation.
        spinner.setSelection(newPosition, false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final String spKey = getKey();
        // Layout tweaks are best effort: if a view is missing or of another type, the error is
        // swallowed and the default layout stays.
        try {
            TextView title = (TextView) holder.findViewById(android.R.id.title);
            title.setSingleLine(false);
            RelativeLayout titleLayout = (RelativeLayout) title.getParent();

            // Zero widths with weights 1.1 and 1.0 give the title about 52% of the row and the
            // spinner frame the rest.
            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.1f);
            titleLayout.setLayoutParams(titleLayoutParams);

            LinearLayout widgetFrame = (LinearLayout) holder.findViewById(android.R.id.widget_frame);

            LinearLayout.LayoutParams widgetFrameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            widgetFrame.setLayoutParams(widgetFrameParams);
            widgetFrame.setPadding(0, widgetFrame.getPaddingTop(), 0, widgetFrame.getPaddingBottom());
        } catch (Throwable ignore) {
        }
        spinner = (Spinner) holder.findViewById(R.id.spinner);
        // Tapping anywhere on the row opens the spinner's drop-down.
        holder.itemView.setOnClickListener(v -> {
            try {
                spinner.performClick();
            } catch (Exception e) {
                // ignore
            }
        });
        // The label list is fixed, so observer registration does nothing and item IDs are just
        // positions.
        spinner.setAdapter(new SpinnerAdapter() {
            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public int getCount() {
                return mEntries.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Clamps the position into the labels' range before indexing.
                if (position > mEntries.length - 1) {
                    position = mEntries.length - 1;
                }
                if (position < 0) {
                    position = 0;
                }
                TextView tv = (TextView) mLayoutInflater.inflate(R.layout.collapsed_spinner, null);
                tv.setText(mEntries[position]);
                return tv;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            @SuppressLint("PrivateResource")
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Drop-down rows reuse convertView when given and inflate the support dropdown
                // item otherwise.
                if (convertView == null) {
                    convertView = createDropDownView(parent);
                }
                bindDropDownView(position, convertView);
                convertView.setOnClickListener(v -> {
                    // Captured before setSelection, because the selection listener overwrites
                    // mSelection with the new position.
                    final int oldSelection = mSelection;
                    spinner.setSelection(position);
                    final View rootView = parent.getRootView();
                    // A synthetic back key press and release on the root view dismisses the open
                    // drop-down.
                    rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    if (listener != null) {
                        // Posted so the listener runs after the current click handling ends.
                        v.post(() -> listener.onOptionSelected(oldSelection, position, spKey));
                    }
                });
                return convertView;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        });
        spinner.setSelection(mSelection, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                mSelection = position;
                // Stores the values-array string for the position, or the position itself;
                // position 2 with no values array stores "2".
                persistString(mEntryValues != null ? mEntryValues[position] : Integer.toString(position));
            }

            public void onNothingSelected(AdapterView parent) {
            }
        });
    }

    private View createDropDownView(ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
    }

    private void bindDropDownView(int position, View convertView) {
        TextView tv = convertView.findViewById(android.R.id.text1);
        tv.setText(mEntries[position]);
    }

    public void setOnItemClickListener(OnOptionSelectedListener l) {
        listener = l;
    }

    private OnOptionSelectedListener listener;

    interface OnOptionSelectedListener {
        void onOptionSelected(int oldPosition, int newPosition, String settingsKey);
    }
}
