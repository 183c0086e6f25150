/*
 * Shows one photo file whose path comes in the "ifp" intent extra, with a theme chosen by the
 * "thx" extra. onCreate sets the theme and layout and shows the file name. onStart shows a
 * progress view and, 100 ms later, loads the image through the static loadPhoto helper, which
 * hides that view whether loading succeeds or fails.
 */
package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Callback;

import gmin.app.p2proadinfo.free.R;
import res.ThemeApplier;

public class PhotoView2ActCL extends Activity {

    // For load image pass inner activity object
    Activity activity = this;

    /**
     * Stays null when the "ifp" extra is missing or empty; onStart still passes it to loadPhoto.
     */
    private String filePath = null;

    /**
     * Picasso scales the file to the view's measured size and skips the memory cache for both
     * lookup and storage, so each call decodes the file again.
     */
    public static void loadPhoto(final Context context, String photoPath,
                                 ImageView imageView,
                                 final View photoProgress) { // photoProgress - spinner progressbar

        Picasso.with(context).load("file:///" + photoPath).fit()
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        photoProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        photoProgress.setVisibility(View.GONE);
                    }

                });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeApplier.applyTheme(activity, getIntent().getIntExtra("thx", -1));

        // requestWindowFeature must come before setContentView; Android throws if a feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_view_activity);

        findViewById(R.id.hidden_view).setVisibility(View.GONE);

        if(getIntent().hasExtra("ifp")
                && getIntent().getStringExtra("ifp") != null
                && !getIntent().getStringExtra("ifp").isEmpty()) {

            filePath = getIntent().getStringExtra("ifp");

            // The name is shown only for a readable file that is not a directory; otherwise the
            // label keeps its layout text.
            File photoFile = new File(filePath);

            // Set photo file name
            if(photoFile.canRead() && !photoFile.isDirectory())
                ((TextView)findViewById(R.id.photo_file_name)).setText(photoFile.getName());

        }

        // Quit button listener
        findViewById(R.id.quit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * onStart runs each time the activity becomes visible, so the photo is loaded again after
     * every return to the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();

        findViewById(R.id.photo_progress).setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After the load starts, the view gets a maximum zoom of 10; the cast requires
                // photo_image in the layout to be a ZoomImageViewCL.
                PhotoView2ActCL.loadPhoto(
                        activity,
                        filePath,
                        ((ImageView)findViewById(R.id.photo_image)),
                        findViewById(R.id.photo_progress));

                ((ZoomImageViewCL)activity.findViewById(R.id.photo_image)).setMaxZoom(10.0f);
            }
        }, 100);

    }

}
