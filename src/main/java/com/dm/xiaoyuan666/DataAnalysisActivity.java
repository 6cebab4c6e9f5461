/*
 * Shows visitor or trade statistics in one container, switched by a two-button radio group, with a
 * back button that finishes. The visitor fragment is added when the screen is created. The trades
 * fragment is added the first time its button is checked, and after that switching only hides one
 * fragment and shows the other. The checked button gets the top color and the other turns white.
 */
package com.dm.xiaoyuan666;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dm.xiaoyuan666.fragment.TradesFragment;
import com.dm.xiaoyuan666.fragment.VisitorFragment;

public class DataAnalysisActivity extends FragmentActivity{
	
	private Button bt_back;
	private RadioButton data_btn1,data_btn2;
	private RadioGroup data_rg;
    private Fragment[] mFragments;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_data_analysis);
		initView();
		addListener();
	};
	
	private void initView() {
		mFragments = new Fragment[2];
		fragmentManager = getSupportFragmentManager();
		mFragments[0] = new VisitorFragment();
	    mFragments[1] = new TradesFragment();
		fragmentTransaction = fragmentManager.beginTransaction();
		// Only the visitor fragment is added here, so the trades fragment is not created in the
		// container until its button is chosen.
		fragmentTransaction.add(R.id.data_fragment, mFragments[0]).commit();
		bt_back = (Button) findViewById(R.id.bt_back);
		data_rg = (RadioGroup) findViewById(R.id.data_rg);
		data_btn1 = (RadioButton) findViewById(R.id.data_btn1);
		data_btn2 = (RadioButton) findViewById(R.id.data_btn2);
	}
	
	private void addListener() {
		bt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		data_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A new transaction is begun on each change because a committed transaction cannot
				// be committed again.
				fragmentTransaction = fragmentManager.beginTransaction();
				switch (checkedId) {
				case R.id.data_btn1:
					data_btn1.setTextColor(getResources().getColor(R.color.top_color));
				    data_btn2.setTextColor(getResources().getColor(R.color.white));
					if (!mFragments[0].isAdded()) {
						fragmentTransaction.hide(mFragments[1])
								.add(R.id.data_fragment, mFragments[0]).commit();
					} else {
						fragmentTransaction.hide(mFragments[1])
								.show(mFragments[0]).commit();
					}
					break;
				case R.id.data_btn2:
					data_btn1.setTextColor(getResources().getColor(R.color.white));
				    data_btn2.setTextColor(getResources().getColor(R.color.top_color));
					// On the first switch the trades fragment is added and the visitor one is
					// hidden. Both then stay attached, so later switches only hide and show and
					// each keeps its state.
					if (!mFragments[1].isAdded()) {
						fragmentTransaction.hide(mFragments[0])
								.add(R.id.data_fragment, mFragments[1]).commit();
					} else {
						fragmentTransaction.hide(mFragments[0])
								.show(mFragments[1]).commit();
					}
					break;
				}
			}
		});
	}

}
