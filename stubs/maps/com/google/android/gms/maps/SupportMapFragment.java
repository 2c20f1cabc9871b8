// Stand-in for Google Maps' SupportMapFragment (no map renderer is rebuilt here):
// a plain view whose GoogleMap keeps what the app sets on it.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
        return view;
    }

    public GoogleMap getMap() {
        if (mMap == null && getView() != null)
            mMap = new GoogleMap(getView());
        return mMap;
    }
}
