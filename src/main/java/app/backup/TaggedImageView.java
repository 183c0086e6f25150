/*
 * An ImageView that carries a caller-supplied long in its public tag field.
 */
package app.backup;

import android.content.Context;
import android.widget.ImageView;

public class TaggedImageView extends ImageView {
    public long tag;
    public TaggedImageView(Context context, long tag) {
        super(context);
        this.tag = tag;
    }


}
