/*
 * A Dialog themed with GYDialogTheme whose window is stretched to fill the screen in both
 * directions.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.dorridor.gysdk.R;

public final class FullWidthDialog extends Dialog {

    public FullWidthDialog(@NonNull final Context context) {
        super(context, R.style.GYDialogTheme);
    }

    @Override
    public final void show() {
        super.show();
        // Runs after super.show(), so the size is reapplied on every show.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }
}
