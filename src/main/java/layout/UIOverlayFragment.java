/*
 * A fragment showing one image button whose picture and visibility callers change, possibly from
 * other threads. setBtnImage stores the chosen drawable and, when the fragment has an activity,
 * posts the swap to the UI thread. onCreateView applies any stored choice to a newly inflated
 * view. setActiveBtn looks the image up again in the activity it is given and posts a visibility
 * change.
 */
package layout;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soldalix.activities.R;

public class UIOverlayFragment extends Fragment {
    private ImageView btnImage;
    // The image last asked for by setBtnImage; onCreateView applies it when the view comes later.
    private int btnImageResource;

    public UIOverlayFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_uioverlay, container, false);

        this.btnImage = view.findViewById(R.id.imageView);
        // 0 means setBtnImage has not been called, so the layout's own image is kept.
        if(btnImageResource != 0) {
            btnImage.setImageResource(btnImageResource);
        }

         return view;
    }

    public void setBtnImage(boolean isMagicWindowSelected) {
        // While the fragment has no activity, only the choice is kept. The change is posted to the
        // UI thread, so callers may be on any thread.
        btnImageResource = isMagicWindowSelected ? R.drawable.button_cardboard : R.drawable.button_magicwindow;
        Activity activity = this.getActivity();
        if(activity != null) {
            if(isMagicWindowSelected) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs later on the UI thread and uses btnImage as it is then, which
                        // setActiveBtn may have replaced.
                        btnImage.setImageResource(R.drawable.button_cardboard);
                    }
                });
            }
            else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnImage.setImageResource(R.drawable.button_magicwindow);
                    }
                });
            }
        }
    }

    public void setActiveBtn(boolean activate, Activity activity) {
        if(activity != null) {
            // Replaces the field with the view found in the given activity, so later posts from
            // setBtnImage also use this view.
            btnImage = activity.findViewById(R.id.imageView);

            if(activate) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each branch passes through GONE before its final state; VISIBLE shows
                        // the button, while INVISIBLE hides it but keeps its space in the layout.
                        btnImage.setVisibility(View.GONE);
                        btnImage.setVisibility(View.VISIBLE);
                    }
                });
            }
            else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnImage.setVisibility(View.GONE);
                        btnImage.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }
}
