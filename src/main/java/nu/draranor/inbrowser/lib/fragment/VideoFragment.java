/*
 * Plays the video at a URL passed through newInstance's arguments, in a VideoView with a
 * MediaController, starting as soon as the view is created.
 */
package nu.draranor.inbrowser.lib.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import nu.draranor.inbrowser.beta.R;

/**
 * Plays a video from its URL in a VideoView with the standard controls.
 */
public class VideoFragment extends Fragment {
    private static final String ARG_URL = "url";

    public static VideoFragment newInstance(String url) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_URL, url);
        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        VideoView videoView = view.findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(getContext()));
        // Uri.parse does not validate the string; a URL the player cannot open is found only when
        // playback is attempted.
        videoView.setVideoURI(Uri.parse(getArguments().getString(ARG_URL)));
        // Playback is requested straight away, with no user action.
        videoView.start();
        return view;
    }
}
