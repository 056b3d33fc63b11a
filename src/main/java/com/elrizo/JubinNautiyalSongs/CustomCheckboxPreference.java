package com.elrizo.JubinNautiyalSongs;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckBoxPreference whose title text may span
 * more than one line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Ensures that the Preference title can have more than one line.
     *
     * @param holder The PreferenceViewHolder to update.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // super binds the view first, and the title setting below is applied over it.
        super.onBindViewHolder(holder);

        TextView titleView =
                (TextView)holder.findViewById(android.R.id.title);
        // Layouts without an android.R.id.title view are left unchanged.
        if (titleView != null) {
            // This runs on every bind, so a reused holder gets multi-line titles as well.
            titleView.setSingleLine(false);
        }

    }


}
