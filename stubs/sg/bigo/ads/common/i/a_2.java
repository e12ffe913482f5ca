// Stand-in for a class of the ad SDK (an ad service, not rebuilt here): a plain view.
package sg.bigo.ads.common.i;

import android.content.Context;
import android.view.View;

public class a_2 extends View {
    public a_2(Context context) {
        super(context);
    }
}
