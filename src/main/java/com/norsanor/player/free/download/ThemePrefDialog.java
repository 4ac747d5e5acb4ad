/*
 * Builds the settings dialog for the theme mode, the light status bar option and the accent
 * colour. It starts from the current ThemeColors mode and the "PP" preferences, and uses the
 * changed flag to record edits. Tapping the accent row opens a ColorChooserDialog through
 * SettingsActivity.instance. The picked colour returns through onColorSelection and
 * onColorIndexSelection, which set accentIndex. On Save, and only if something changed, the
 * choices are written to "PP", the theme is reloaded and the music activity is restarted.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.CircleView;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import in.jalnerex.theme.ThemeColors;

public class ThemePrefDialog extends MaterialDialog.Builder implements View.OnClickListener,
        ColorChooserDialog.ColorCallback, MaterialDialog.SingleButtonCallback
{
    RadioGroup themeGroup;
    CheckBox lightStatusBarCheckBox;
    CircleView accentCircle;
    /**
     * Field initialisers run after super(context), so getContext() already returns the dialog's
     * context here.
     */
    int[] accentColors = ThemeColors.getAccentColors(getContext());
    /**
     * Set by any user edit; Save does nothing while it stays false.
     */
    boolean changed;
    /**
     * Position in accentColors and ThemeColors.accentIndices, or -1 when no accent is known or
     * chosen yet.
     */
    int accentIndex = -1;

    public ThemePrefDialog(Context context)
    {
        super(context);
        title(R.string.theme);
        negativeText(R.string.cancel);
        positiveText(R.string.save);

        // Fills the builder's customView field, which the findViewById lookups below depend on.
        customView(R.layout.dialog_theme_pref, true);
        themeGroup = customView.findViewById(R.id.rg_theme);
        lightStatusBarCheckBox = customView.findViewById(R.id.cb_useLightStatusBar);
        accentCircle = customView.findViewById(R.id.cv_accent);

        customView.findViewById(R.id.ll_accent).setOnClickListener(this);

        // Both run before the listeners are attached, so filling in the current state does not set
        // changed.
        selectCurrentTheme();
        updateLightStatusBarCheckBox();

        themeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                updateLightStatusBarCheckBox();
                changed = true;
            }
        });

        lightStatusBarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                changed = true;
            }
        });

        // The circle starts with a fixed palette entry and only shows the chosen accent after a
        // pick.
        accentCircle.setBackgroundColor(ThemeColors.colors[3]);
        // Routes the Save and Cancel buttons to onClick(MaterialDialog, DialogAction), which acts
        // only on Save.
        onPositive(this);

        SharedPreferences pref = getContext().getSharedPreferences("PP", Context.MODE_PRIVATE);
        // The stored value is looked up in accentIndices to find its position. For example, if it
        // equals accentIndices[2], accentIndex becomes 2. If nothing matches, accentIndex stays
        // -1.
        int currentIdx = pref.getInt("k_si_acc", 0);
        for (int i = 0; i < ThemeColors.accentIndices.length; i++)
            if (currentIdx == ThemeColors.accentIndices[i])
            {
                accentIndex = i;
                break;
            }
    }

    private void selectCurrentTheme()
    {
        // A mode other than the three listed leaves no radio button checked.
        int theme = ThemeColors.themeMode;
        if (theme == ThemeColors.MODE_LIGHT)
            themeGroup.check(R.id.rb_lightTheme);
        else if (theme == ThemeColors.MODE_DARK)
            themeGroup.check(R.id.rb_darkTheme);
        else if (theme == ThemeColors.MODE_AMOLED)
            themeGroup.check(R.id.rb_blackTheme);
    }

    // The light status bar option is only offered for the light theme on API 23+
    private void updateLightStatusBarCheckBox()
    {
        SharedPreferences pref = getContext().getSharedPreferences("PP", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && themeGroup.getCheckedRadioButtonId() == R.id.rb_lightTheme)
        {
            lightStatusBarCheckBox.setVisibility(View.VISIBLE);
            // The box is reset from the stored value, default true, each time it is shown, so a
            // tick the user has not saved is lost when the theme is switched away and back.
            lightStatusBarCheckBox.setChecked(pref.getBoolean("kb_lstusbr", true));
        }
        else lightStatusBarCheckBox.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ll_accent:
            {
                // The chooser reports to the activity showing it, which hands the choice on to
                // this dialog through colorCallback.
                SettingsActivity.instance.colorCallback = this;
                // Preselects the stored accent's colour, or 0 when accentIndex is -1.
                new ColorChooserDialog.Builder(SettingsActivity.instance,
                        R.string.accent_color)
                        .preselect(accentIndex < 0 ? 0 : accentColors[accentIndex])
                        .allowUserColorInput(false)
                        .allowUserColorInputAlpha(false)
                        .customColors(accentColors, null)
                        .doneButton(R.string.done)
                        .cancelButton(R.string.cancel)
                        .show(SettingsActivity.instance);
                break;
            }
        }
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which)
    {
        if (which == DialogAction.POSITIVE)
        {
            if (changed)
            {
                // The write runs 150 ms after the tap on the main thread and reads the widgets as
                // they are at that moment.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int checkedId = themeGroup.getCheckedRadioButtonId();
                        SharedPreferences.Editor editor = MyApplication.getAppContext().getSharedPreferences("PP", Context.MODE_PRIVATE).edit();

                        // If no radio button is checked, "THMR_BT" is left untouched. The mode is
                        // stored as a string.
                        if (checkedId == R.id.rb_lightTheme)
                            editor.putString("THMR_BT", String.valueOf(ThemeColors.MODE_LIGHT));
                        else if (checkedId == R.id.rb_darkTheme)
                            editor.putString("THMR_BT", String.valueOf(ThemeColors.MODE_DARK));
                        else if (checkedId == R.id.rb_blackTheme)
                            editor.putString("THMR_BT", String.valueOf(ThemeColors.MODE_AMOLED));

                        // Stored even when the box is hidden, so it keeps whatever state it last
                        // had.
                        editor.putBoolean("kb_lstusbr", lightStatusBarCheckBox.isChecked());
                        // The accent is written only when one was matched at start or picked, and
                        // it is stored as the accentIndices entry rather than the colour.
                        if (accentIndex >= 0)
                            editor.putInt("k_si_acc", ThemeColors.accentIndices[accentIndex]);

                        editor.apply();
                        // Reloads ThemeColors from the new preferences before the restart, so the
                        // restarted activity sees the new theme.
                        ThemeColors.loadTheme(MyApplication.getAppContext());
                        SettingsFragment.restartMusicActivity(MyApplication.getAppContext());
                    }
                }, 150);
            }
        }
    }

    @Override
    public void onColorSelection(ColorChooserDialog dialog, int color)
    {
        // The chooser reports the colour picked on Done; the accent is kept as its index into
        // accentColors. A colour not in the list changes nothing.
        for (int i = 0; i < accentColors.length; i++)
            if (accentColors[i] == color)
            {
                onColorIndexSelection(dialog, i);
                break;
            }
    }

    @Override
    public void onColorChooserDismissed(ColorChooserDialog dialog)
    {
    }

    public void onColorIndexSelection(ColorChooserDialog dialog, int index)
    {
        // Any failure is printed and not rethrown. accentIndex is assigned before the array
        // lookup.
        try
        {
            accentIndex = index;
            int color = accentColors[index];
            accentCircle.setBackgroundColor(color);
            changed = true;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
}
