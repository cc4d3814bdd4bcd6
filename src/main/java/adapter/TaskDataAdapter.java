/*
 * Binds each TaskData into a task card row: the name, the reward amount with a smaller plus sign
 * and unit, the app icon, a colored status badge, an optional relative completion time, and either
 * tag chips or a rejection reason. The constructor copies the given list into the inherited items,
 * and mode decides whether completion times appear (only mode 1). Badge colors come from the
 * shared ThemeManager singleton, so they follow its dark-mode flag and primary colors at bind
 * time. The badge text color is picked from the luminance of the computed status color.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.dorridor.gysdk.R;
import com.dorridor.gysdk.api.bean.TaskData;
import com.dorridor.gysdk.ui.component.flow.GYFlowLayout;

import adapter2.ItemAdapter;
import adapter2.ItemViewHolder;

import app.util.DateFormats;
import app.util.ScreenMetrics;
import app.util.ThemeManager;

import taskstep.TagTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.glide.transformations.BlurTransformation;

public final class TaskDataAdapter extends ItemAdapter {
    public int mode = 0;

    public TaskDataAdapter(List<TaskData> list, int mode) {
        super(R.layout.gy_item_task_data);
        // Clears the inherited items first and accepts a null list, which leaves the adapter
        // empty.
        this.items.clear();
        if (list != null) {
            this.items.addAll(list);
        }
        this.mode = mode;
    }

    @Override
    public final void bindItem(ItemViewHolder itemViewHolder, Object item, int position) {
        int statusColor;
        TaskData taskData = (TaskData) item;
        Log.d("TaskDataListAdapter ->", "onBindData: position=" + position + "data=" + taskData);
        Context context = itemViewHolder.itemView.getContext();
        ThemeManager themeManager = ThemeManager.getInstance();
        // Sets the card background on every bind, so recycled rows pick up the current theme.
        itemViewHolder.itemView.setBackgroundColor(themeManager.cardBackground);

        String taskName = taskData.getTaskName();
        // For type 0 with info present, the shown name becomes a fixed prefix plus the info
        // content instead of the task name.
        if (taskData.intType() == 0 && taskData.getInfo() != null) {
            StringBuilder searchText = new StringBuilder();
            searchText.append("\u641c\u7d22\uff1a");
            searchText.append(taskData.getInfo().getContent());
            taskName = searchText.toString();
        }
        TextView taskNameView = itemViewHolder.itemView.findViewById(R.id.tv_task_name);
        if (taskNameView != null) {
            taskNameView.setText(taskName);
        }

        StringBuilder priceText = new StringBuilder();
        priceText.append("+ ");
        priceText.append(String.valueOf(taskData.getCurrencyCount()));
        priceText.append(taskData.getCurrencyUnit());
        SpannableString spannableString = new SpannableString(priceText.toString());
        // This span shrinks only the leading "+".
        spannableString.setSpan(new RelativeSizeSpan(0.8f),  0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second span shrinks the trailing unit: for a count of 12 and a two-character unit
        // the text has six characters and the span covers indices 4 to 6; an empty unit gives a
        // zero-length span.
        spannableString.setSpan(new RelativeSizeSpan(0.6f), priceText.toString().length() - taskData.getCurrencyUnit().length(), priceText.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView priceView = itemViewHolder.itemView.findViewById(R.id.tv_price);
        if (priceView != null) {
            priceView.setText(spannableString);
        }

        ImageView imageView = itemViewHolder.itemView.findViewById(R.id.iv_icon);
        RequestBuilder load = Glide.with(context).load(taskData.getAppIcon());
        // Type 0 tasks with status 0 get their icon blurred with radius 25; all other rows load
        // the icon unchanged.
        if (taskData.intType() == 0 && taskData.getTaskStatus() == 0) {
            load.apply(RequestOptions.bitmapTransform(new BlurTransformation(25)));
        }
        load.into(imageView);

        TextView statusView = itemViewHolder.itemView.findViewById(R.id.tv_status);

        // 根据任务状态设置颜色
        switch (taskData.getTaskStatus()) {
            case 0:
                // Status 0 with a remaining count uses the primary color; the gradient replaces it
                // on screen, but it still drives the text contrast below.
                if (taskData.getTaskResidueCount() > 0) {
                    // 使用主题主色
                    statusColor = themeManager.currentPrimary;
                } else {
                    // 使用中性色
                    statusColor = themeManager.isDarkMode ? 
                            Color.parseColor("#616161") : // 深色模式 - 中灰色
                            Color.parseColor("#9E9E9E");  // 亮色模式 - 中灰色
                }
                break;
            case 1:
                // 使用与主色不同的对比色
                float[] hsv = new float[3];
                Color.colorToHSV(themeManager.currentPrimary, hsv);
                
                // 色相偏移150度生成对比色
                float hue = (hsv[0] + 150) % 360;
                if (hue < 20 || hue > 200) hue = 35; // 色相超出范围时使用橙色
                
                float sat = 0.9f;
                float val = themeManager.isDarkMode ? 1.0f : 0.95f; // 深色模式下保持亮度
                
                statusColor = Color.HSVToColor(new float[]{hue, sat, val});
                break;
            case 2:
                // 使用主色的半透明变体
                statusColor = Color.argb(
                        80, // 半透明
                        Color.red(themeManager.currentPrimary),
                        Color.green(themeManager.currentPrimary),
                        Color.blue(themeManager.currentPrimary)
                );
                break;
            case 3:
                statusColor = themeManager.isDarkMode ? 
                        Color.parseColor("#69F0AE") : // 深色模式 - 亮绿色
                        Color.parseColor("#4CAF50");  // 亮色模式 - 标准绿色
                break;
            case 4:
                statusColor = themeManager.isDarkMode ? 
                        Color.parseColor("#FF5252") : // 深色模式 - 亮红色
                        Color.parseColor("#F44336");  // 亮色模式 - 标准红色
                break;
            default:
                // Any status outside 0 to 4 falls back to the theme's secondary text color.
                statusColor = themeManager.secondaryText;
                break;
        }

        // 状态标签背景：圆角矩形
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // Converts 10 dp to pixels through the density and truncates, so a density of 2.75 gives
        // 27 pixels.
        gradientDrawable.setCornerRadius((int) (10 * ScreenMetrics.getInstance().getDisplayMetrics(context).density));
        
        // 检查是否使用渐变效果
        if (taskData.getTaskStatus() == 0 && taskData.getTaskResidueCount() > 0) {
            // 有剩余数量时使用主色渐变
            int primaryColor = themeManager.currentPrimary;
            int primaryDarkColor = themeManager.currentPrimaryVariant;
            
            // Draws primary to its variant top to bottom, which is GradientDrawable's default
            // orientation.
            gradientDrawable.setColors(new int[]{primaryColor, primaryDarkColor});
            gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        } else {
            // 使用纯色背景
            gradientDrawable.setColor(statusColor);
        }
        
        // 设置背景
        statusView.setBackground(gradientDrawable);
        
        // 设置文本
        statusView.setText(taskData.statusToStr());
        
        // 根据背景亮度选择文本颜色
        double luminance = (0.299 * Color.red(statusColor) + 0.587 * Color.green(statusColor) + 0.114 * Color.blue(statusColor)) / 255;
        // Brightness runs from 0 to 1, and the text turns black only above 0.5: light-mode green
        // #4CAF50 gives (22.7+102.7+9.1)/255 ≈ 0.53, so its text is black.
        statusView.setTextColor(1.0 - luminance < 0.5 ? Color.BLACK : Color.WHITE);
        
        // 处理完成时间显示
        TextView completeTimeView = itemViewHolder.itemView.findViewById(R.id.tv_complete_time);
        // Completion time shows only in mode 1 with a date; every other row hides the view,
        // because recycled rows may have shown it.
        if (this.mode == 1 && taskData.completeDateTime() != null) {
            completeTimeView.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder("完成时间：");
            Date completeDate = taskData.completeDateTime();
            String timeText;
            if (completeDate == null) {
                timeText = "";
            } else {
                // 按时间差显示相对时间
                Date now = new Date();
                // Difference from now in whole seconds; a completion date in the future gives a
                // negative value and falls back to the full date format.
                long seconds = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - completeDate.getTime());
                if (seconds < 0L) {
                    timeText = DateFormats.dateFormat.format(completeDate);
                } else if (seconds < 30L) {
                    timeText = "刚刚";
                } else if (seconds < 60L) {
                    timeText = seconds + "秒前";
                } else if (seconds < 3600L) {
                    // Buckets truncate: 90 seconds shows 1 minute, 5000 seconds shows 1 hour, and
                    // 100000 seconds falls into the yesterday label; from 2 to 6 days the day
                    // count is shown.
                    timeText = TimeUnit.SECONDS.toMinutes(seconds) + "分钟前";
                } else if (seconds < 86400L) {
                    timeText = TimeUnit.SECONDS.toHours(seconds) + "小时前";
                } else if (seconds < 172800L) {
                    timeText = "昨天";
                } else if (seconds < 604800L) {
                    timeText = TimeUnit.SECONDS.toDays(seconds) + "天前";
                } else {
                    // Beyond a week, dates in the same calendar year as now use the short format
                    // and older ones use the full format.
                    DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
                    if (yearFormat.format(now).equals(yearFormat.format(completeDate))) {
                        timeText = DateFormats.shortDateFormat.format(completeDate);
                    } else {
                        timeText = DateFormats.dateFormat.format(completeDate);
                    }
                }
            }
            sb.append(timeText);
            completeTimeView.setText(sb.toString());
        } else {
            completeTimeView.setVisibility(View.GONE);
        }
        
        // 处理标签和拒绝原因显示
        GYFlowLayout flowLayout = itemViewHolder.itemView.findViewById(R.id.fl_tags);
        TextView reasonView = itemViewHolder.itemView.findViewById(R.id.tv_reason);
        // An empty or null rejection reason shows the tag chips instead, so each bind leaves
        // exactly one of the two views visible.
        if (TextUtils.isEmpty(taskData.getRejectedReason())) {
            reasonView.setVisibility(View.GONE);
            flowLayout.setVisibility(View.VISIBLE);
            // Clears chips left from a recycled row before adding one chip per label.
            flowLayout.removeAllViews();
            for (String labelText : taskData.labelSet()) {
                TagTextView tagView = new TagTextView(context);
                tagView.setText(labelText);
                flowLayout.addView(tagView);
            }
            return;
        }
        flowLayout.setVisibility(View.GONE);
        reasonView.setVisibility(View.VISIBLE);
        reasonView.setText(taskData.getRejectedReason());
    }
}
