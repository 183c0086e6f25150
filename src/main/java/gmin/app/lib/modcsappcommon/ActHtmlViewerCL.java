/*
 * Activity that loads the whole file named by the "fp" extra into memory and shows it in a
 * WebView, with the style from the "thx" extra applied before the layout is inflated. A file whose
 * name does not end in .html is HTML-escaped and wrapped in pre tags, so its raw text shows
 * exactly as written.
 */
package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

import gmin.app.p2proadinfo.free.R;

import res.ThemeApplier;

// Shows a text, HTML, GPX or KML file (extra "fp") in the theme of extra "thx"
public class ActHtmlViewerCL extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default -1 covers a missing extra; ThemeApplier applies only ids above zero, so the
        // activity then keeps its default theme.
        ThemeApplier.applyTheme(this, getIntent().getIntExtra("thx", -1));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.html_viewer_act);

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String filePath = getIntent().getStringExtra("fp");
        if (filePath == null) return;
        File file = new File(filePath);
        ((TextView) findViewById(R.id.file_path_tv)).setText(file.getName());
        String text;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from the file length; the loop stops when it is full or read
            // reports an end, and n counts the bytes actually read.
            byte[] data = new byte[(int) file.length()];
            int n = 0, r;
            while (n < data.length && (r = in.read(data, n, data.length - n)) > 0) n += r;
            text = new String(data, 0, n, "UTF-8");
        } catch (Exception e) {
            // A read error is not fatal: the exception's message becomes the displayed text.
            text = e.getMessage();
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) {}
        }
        // The check ignores case, so ".HTML" also renders as markup, while ".htm", ".gpx" and
        // ".kml" files are shown escaped.
        if (!filePath.toLowerCase().endsWith(".html")) {
            text = "<pre>" + TextUtils.htmlEncode(text) + "</pre>";
        }
        ((WebView) findViewById(R.id.web_view)).loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
    }
}
