/*
 * Receives a NodeHelper task code and an optional result object.
 */
package com.evdalio.ebook.view;

import com.evdalio.ebook.xiaomi.TASK_CODE;

public interface TaskListener {
    public void onTaskResult(TASK_CODE taskcode, Object obj);
}
