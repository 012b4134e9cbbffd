/*
 * Click listener that captures, at construction, the frequency dialog's tile slot, inputs,
 * favourite switch, limits, step, band, tile flag, state and the dialog itself. On click it
 * forwards all of them, plus the clicked view, to MainActivity.applyFrequency. It holds no logic
 * of its own. The fields are public and final, so the values are fixed when the listener is built,
 * and the constructor's argument order must match what that method expects.
 */
package ru.alderia.fm;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

public final class ApplyClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int slot;
    public final EditText input;
    public final int minValue;
    public final int maxValue;
    public final int step;
    public final Switch favorite;
    public final EditText nameInput;
    public final int band;
    public final boolean toTile;
    public final RadioState state;
    public final AlertDialog dialog;

    public ApplyClickListener(MainActivity activity, int slot, EditText input, int minValue, int maxValue, int step, Switch favorite, EditText nameInput, int band, boolean toTile, RadioState state, AlertDialog dialog) {
        this.activity = activity;
        this.slot = slot;
        this.input = input;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        this.favorite = favorite;
        this.nameInput = nameInput;
        this.band = band;
        this.toTile = toTile;
        this.state = state;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.applyFrequency(this.activity, this.slot, this.input, this.minValue, this.maxValue, this.step, this.favorite, this.nameInput, this.band, this.toTile, this.state, this.dialog, view);
    }
}
