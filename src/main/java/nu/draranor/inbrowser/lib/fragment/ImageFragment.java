/*
 * Shows an image read from a content URI, titled with a given name. newInstance puts both values
 * in the arguments, and onCreateView reads them back, decodes the stream and sets the bitmap.
 */
package nu.draranor.inbrowser.lib.fragment;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.util.FragmentUtils;

/**
 * Shows one downloaded image, with its name in a toolbar that leads back.
 */
public class ImageFragment extends Fragment {
    private static final String ARG_NAME = "name";
    private static final String ARG_URI = "uri";

    /**
     * Use this rather than the constructor: the name and URI must be in the arguments, which the
     * system keeps when it recreates the fragment.
     */
    public static ImageFragment newInstance(String name, Uri uri) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_NAME, name);
        arguments.putParcelable(ARG_URI, uri);
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        Toolbar toolbar = view.findViewById(R.id.viewer_toolbar);
        toolbar.setTitle(getArguments().getString(ARG_NAME));
        FragmentUtils.showBackArrow(toolbar, getActivity());
        // The image is decoded on the main thread while the view is built. A read failure is only
        // logged and leaves the image view empty.
        try (InputStream in = getContext().getContentResolver().openInputStream((Uri) getArguments().getParcelable(ARG_URI))) {
            ((ImageView) view.findViewById(R.id.image_view)).setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            Log.w("ImageFragment", "Cannot read the image", e);
        }
        return view;
    }
}
