/*
 * Shows a fixed placeholder page by inflating fragment_top_dummy1, with no behaviour beyond the
 * default fragment lifecycle.
 */
package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.valvario.rbcapp.R;

public class TopDummyFragment1 extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout_* attributes on the XML root element are not applied.
        return inflater.inflate(R.layout.fragment_top_dummy1, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
