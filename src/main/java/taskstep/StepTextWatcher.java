/*
 * Saves a step's typed text to TaskCache once input pauses for 500 ms. Each edit cancels the
 * pending save and schedules a new one, so only the last edit in a burst is written. Stripped text
 * equal to the last saved value schedules nothing.
 */
package taskstep;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;

import app.cache.TaskCache;

public final class StepTextWatcher implements TextWatcher {

    public final TaskStepItemView item;

    public StepTextWatcher(TaskStepItemView item) {
        this.item = item;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        final String text = editable.toString().strip();
        Log.d("GYTaskStepItem", "afterTextChanged: " + text);
        // Returning here leaves any save that is already scheduled in place.
        if (TextUtils.equals(text, item.gatherText)) return;
        item.handler.removeCallbacks(item.inputRunnable);
        // Debounce: save the entered text only after input pauses
        item.inputRunnable = () -> {
            Log.d("GYTaskStepItem", "afterTextChanged -> inputRunnable: save...");
            // The editable is read again when the save runs, while gatherText receives the text
            // captured when the save was scheduled.
            item.step.setGatherText(editable.toString().strip());
            TaskCache.getInstance().saveOrUpdate(item.getContext(), item.taskData.getTaskId(), item.step);
            item.gatherText = text;
        };
        item.handler.postDelayed(item.inputRunnable, 500);
    }
}
