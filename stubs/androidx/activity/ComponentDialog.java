// Stand-in for androidx.activity's ComponentDialog (no registry here serves it): a plain Dialog.
package androidx.activity;

import android.app.Dialog;
import android.content.Context;

public class ComponentDialog extends Dialog {
    public ComponentDialog(Context context) {
        super(context);
    }
}
