/*
 * Shows a full-width, top-anchored filter dialog whose tag chips are built from the "tags"
 * argument, with the chip equal to the "filter" argument preselected. Tapping a chip makes it the
 * single selection and copies its text into selectedFilter. Confirm pushes selectedFilter into the
 * host activity's filterText and rebuilds taskList from the dataList entries carrying that label.
 * Reset clears the selection and restores taskList to a copy of dataList. The caller must assign
 * mainActivity; while it is null, both buttons only dismiss.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dorridor.gysdk.R;
import com.dorridor.gysdk.ui.activity.MainActivityHolder;
import com.dorridor.gysdk.ui.component.flow.GYFlowLayout;

import java.util.ArrayList;

public class FilterDialogFragment extends DialogFragment {

    /**
     * Host wrapper whose activity holds filterText, dataList, taskList and refreshList; nothing in
     * this class assigns it.
     */
    public MainActivityHolder mainActivity;
    public ImageView closeView;
    public GYFlowLayout tagLayout;
    public Button resetButton;
    public Button submitButton;

    /**
     * selectedFilter mirrors the text of selectedTag, or becomes "" once a chip click or reset
     * clears the selection.
     */
    public String selectedFilter;
    public TextView selectedTag;
    public ArrayList<String> tags;

    @Override
    public final void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate, before the dialog exists, so the theme applies to the dialog that is
        // built afterwards.
        setStyle(STYLE_NORMAL, R.style.BaseDialogTheme);

        // 获取传递的参数
        Bundle arguments = getArguments();
        // onCreateView iterates tags without a null check, so the arguments must carry a "tags"
        // list.
        if (arguments != null) {
            selectedFilter = arguments.getString("filter"); // 获取传递的 filter 参数
            tags = arguments.getStringArrayList("tags"); // 获取传递的 tags 参数
        }
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.gy_dialog_task_filter, container, false);

        closeView = view.findViewById(R.id.iv_close);
        tagLayout = view.findViewById(R.id.fl_tags);
        resetButton = view.findViewById(R.id.btn_reset);
        submitButton = view.findViewById(R.id.btn_submit);

        // 依赖 tags 参数动态生成标签视图
        for (final String tag : tags) {
            // Each tag gets its own inflated item, and its TextView is the view that is selected
            // and clicked.
            final View childView = LayoutInflater.from(getContext()).inflate(R.layout.gy_item_tag_select, null);
            final TextView tagView = childView.findViewById(R.id.tv_name);
            tagView.setText(tag);

            // TextUtils.equals tolerates a null filter. If tags holds duplicates equal to the
            // filter, each of them shows as selected but selectedTag keeps only the last one.
            if (TextUtils.equals(selectedFilter, tag)) {
                tagView.setSelected(true);
                selectedTag = tagView;
            }

            // The lambda captures this chip's TextView, so onTagClick knows which chip was tapped.
            tagView.setOnClickListener(v -> onTagClick(tagView, v));
            tagLayout.addView(childView); // 将生成的标签添加到布局中
        }

        closeView.setOnClickListener(v -> dismiss());
        resetButton.setOnClickListener(this::onResetClick);
        submitButton.setOnClickListener(this::onConfirmClick);
        setCancelable(true);
        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The dialog's window exists by onStart, so it is resized here to full width and wrapped
        // height and pinned to the top edge.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.horizontalMargin = 0f;
                window.setAttributes(params);
                window.setGravity(Gravity.TOP);
            }
        }
    }

    /**
     * When the host's filterText already equals selectedFilter, nothing is recomputed and the
     * dialog just dismisses.
     */
    public final void onConfirmClick(View v) {
        if (mainActivity != null) {
            String filter = selectedFilter;
            Log.d("GYMainActivity", "onConfirmClick: filter=" + filter);
            if (!TextUtils.equals(mainActivity.activity.filterText, filter)) {
                mainActivity.activity.filterText = filter;
                if (mainActivity.activity.taskList != null) {
                    mainActivity.activity.taskList.clear();
                }

                // A null or "" filter counts as empty here.
                if (TextUtils.isEmpty(mainActivity.activity.filterText)) {
                    // An empty filter makes taskList a fresh copy of dataList, as reset does.
                    mainActivity.activity.taskList = new ArrayList<>(mainActivity.activity.dataList);
                    mainActivity.activity.refreshList();
                } else {
                    for (int i = 0; i < mainActivity.activity.dataList.size(); i++) {
                        Log.d("GYMainActivity", "onConfirmClick: for " + i);
                        // Example: with filter "X", an entry whose labelSet is {"X","Y"} is kept,
                        // and one with {"Y"} is dropped.
                        if (mainActivity.activity.dataList.get(i).labelSet().contains(mainActivity.activity.filterText)) {
                            Log.d("GYMainActivity", "onConfirmClick: >> " + mainActivity.activity.dataList.get(i).getTaskName());
                            mainActivity.activity.taskList.add(mainActivity.activity.dataList.get(i));
                        }
                    }
                    mainActivity.activity.refreshList();
                }
            }
        }
        dismiss();
    }

    /**
     * When no chip is selected, selectedFilter keeps its old value, but the host is still reset to
     * the unfiltered list.
     */
    public final void onResetClick(View v) {
        if (selectedTag != null) {
            selectedTag.setSelected(false);
            selectedTag = null;
            // selectedTag was nulled on the line before, so this always yields "".
            selectedFilter = selectedTag == null ? "" : selectedTag.getText().toString();
        }

        if (mainActivity != null) {
            mainActivity.activity.filterText = "";
            if (mainActivity.activity.taskList != null) {
                mainActivity.activity.taskList.clear();
            }
            mainActivity.activity.taskList = new ArrayList<>(mainActivity.activity.dataList);
            mainActivity.activity.refreshList();
        }
        dismiss();
    }

    /**
     * Tapping the chip that is already selected returns early, so chips can't be deselected by
     * tapping; only reset clears the selection.
     */
    public final void onTagClick(final TextView tagView, final View v) {
        if (selectedTag == tagView) {
            return;
        }
        if (selectedTag != null) {
            selectedTag.setSelected(false);
            selectedTag = null;
        }
        if (tagView != null) {
            tagView.setSelected(true);
            selectedTag = tagView;
        }
        selectedFilter = selectedTag == null ? "" : selectedTag.getText().toString();
    }
}
