/*
 * Callback receiving the clicked row view and its layout position.
 */
package adapter2;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int index);
}
