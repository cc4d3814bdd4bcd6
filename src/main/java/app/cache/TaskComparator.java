/*
 * Orders tasks so that tasks in progress come first, sorted by newest checkout time, with missing
 * checkout times last. All other tasks are ordered by priority and inventoryRatio, highest first.
 */
package app.cache;

import com.dorridor.gysdk.api.bean.TaskData;

import java.util.Comparator;

/**
 * 任务排序策略
 */
public final class TaskComparator implements Comparator<TaskData> {
    @Override
    public int compare(TaskData task1, TaskData task2) {
        if (task1.isOnDoing() != task2.isOnDoing()) {
            return task1.isOnDoing() ? -1 : 1;
        } else if (task1.isOnDoing()) {
            if (task1.getCheckoutTime() == null && task2.getCheckoutTime() == null) {
                return 0;
            } else if (task1.getCheckoutTime() == null) {
                return 1;
            } else if (task2.getCheckoutTime() == null) {
                return -1;
            } else {
                return task2.getCheckoutTime().compareTo(task1.getCheckoutTime());
            }
        } else {
            // When both ratios are nonzero with the same sign, priority decides and the ratio
            // breaks ties; otherwise the ratio decides first. For ratios 3 and 0 the product is 0,
            // so 0 - 3 = -3 puts the ratio-3 task first, whatever the priorities.
            if (task1.inventoryRatio() * task2.inventoryRatio() > 0) {
                int result = task2.priority() - task1.priority();
                if (result == 0) {
                    return task2.inventoryRatio() - task1.inventoryRatio();
                }
                return result;
            } else {
                int result = task2.inventoryRatio() - task1.inventoryRatio();
                if (result == 0) {
                    return task2.priority() - task1.priority();
                }
                return result;
            }
        }
    }
}
