/*
 * Transparent dialog in which tapping the main layout opens the prize delivery screen from the
 * given context and closes the dialog, while the close button only closes it.
 */
package com.ralnevio.lucky.ui.weight;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralnevio.lucky.R;
import com.ralnevio.lucky.ui.activity.PrizeDeliveryActivity;

public class BingoDialog extends Dialog{

	public BingoDialog(Context context) {
		super(context,R.style.transparentDialog);
		
		this.setContentView(R.layout.bingo_layout);
		
		View layout = findViewById(R.id.bingo_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent i =new Intent(context,PrizeDeliveryActivity.class);
				 context.startActivity(i);
				 // The dialog closes after the new screen is started.
				 BingoDialog.this.dismiss();
			}
		});
		View close= findViewById(R.id.bingo_layout_close);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BingoDialog.this.dismiss();
			}
		});
	}

}
