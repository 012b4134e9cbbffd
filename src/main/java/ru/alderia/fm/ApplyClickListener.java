/*
 * Click listener that captures, at construction, a dialog's inputs, toggle, limits, step, band,
 * flag, state and the dialog itself. On click it forwards all of them, plus the clicked view, to a
 * static MainActivity method. It holds no logic of its own. The fields are public and final, so
 * the values are fixed when the listener is built, and the constructor's argument order must match
 * what that method expects.
 */
package ru.alderia.fm;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

public final class ApplyClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final EditText input;
    public final int minValue;
    public final int maxValue;
    public final int step;
    public final Switch toggle;
    public final EditText secondInput;
    public final int band;
    public final boolean flag;
    public final RadioState state;
    public final AlertDialog dialog;

    public ApplyClickListener(MainActivity activity, int index, EditText input, int minValue, int maxValue, int step, Switch toggle, EditText secondInput, int band, boolean flag, RadioState state, AlertDialog dialog) {
        this.activity = activity;
        this.index = index;
        this.input = input;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        this.toggle = toggle;
        this.secondInput = secondInput;
        this.band = band;
        this.flag = flag;
        this.state = state;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$Lv36X5Ucs9Ml19Uwdg8BrOF_j1U(this.activity, this.index, this.input, this.minValue, this.maxValue, this.step, this.toggle, this.secondInput, this.band, this.flag, this.state, this.dialog, view);
    }
}
