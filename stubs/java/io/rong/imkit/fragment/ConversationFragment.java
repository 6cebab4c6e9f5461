// Stand-in for the RongCloud IM kit's chat view (io.rong.imkit.fragment): no messaging, it shows which conversation it holds.
package io.rong.imkit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ConversationFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		view.setText(getActivity().getIntent().getData().getQueryParameter("targetId"));
		return view;
	}
}
