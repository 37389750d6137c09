// Stand-in for the Google map fragment (a renderer that needs Play services): it shows a plain
// placeholder and holds one GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View placeholder = new View(inflater.getContext());
		placeholder.setBackgroundColor(Color.rgb(179, 229, 252));
		return placeholder;
	}

	/**
	 * Never null, unlike the real getMap before its map is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
