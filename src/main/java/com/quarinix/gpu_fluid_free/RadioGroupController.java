package com.quarinix.gpu_fluid_free;

import android.view.View;
import android.widget.RadioButton;

import java.util.ArrayList;

/**
 * Makes radio buttons that sit in different rows act as one group: a click checks only the
 * clicked button, then goes on to the external listener.
 */
public class RadioGroupController implements View.OnClickListener {

	private ArrayList<RadioButton> buttons = new ArrayList<>();
	private View.OnClickListener externalListener;

	public void addButton(RadioButton button) {
		buttons.add(button);
		button.setOnClickListener(this);
	}

	public void setExternalListener(View.OnClickListener listener) {
		externalListener = listener;
	}

	@Override
	public void onClick(View v) {
		for (RadioButton button : buttons) {
			button.setChecked(button == v);
		}
		if (externalListener != null) {
			externalListener.onClick(v);
		}
	}
}
