/*
 * Shows one full-size drawable whose resource id comes from the "image" argument, and also reads a
 * "url" argument.
 */
package tv.evtaro.android.mobile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eu.friendstv.android.mobile.R;

public class MainImageFragment extends Fragment {
    public static final String KEY_IMAGE = "image";
    public static final String KEY_URL = "url";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_image, container, false);
        // getInt returns 0 when the key is absent.
        int image = getArguments().getInt(KEY_IMAGE);
        getArguments().getString(KEY_URL);
        ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
        imageView.setImageResource(image);
        return view;
    }
}
